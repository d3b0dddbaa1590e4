package com.aldetro.drastic.ui;

import android.content.DialogInterface;

/**
 * OK on the microphone rationale: asks for the permission with request code 1.
 */
class MicRationaleOkListener implements DialogInterface.OnClickListener {
    final MicRationaleRunnable rationale;

    MicRationaleOkListener(MicRationaleRunnable rationale) {
        this.rationale = rationale;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // requestPermissions needs API 23. The answer reaches the activity's
        // onRequestPermissionsResult with code 1.
        rationale.activity.requestPermissions(rationale.permissions, 1);
    }
}
