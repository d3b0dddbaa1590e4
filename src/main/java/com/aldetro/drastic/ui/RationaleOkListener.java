package com.aldetro.drastic.ui;

import android.content.DialogInterface;

// OK on the accounts permission rationale asks for the permission again
class RationaleOkListener implements DialogInterface.OnClickListener {
    final PermissionRationaleTask task;

    RationaleOkListener(PermissionRationaleTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Request code 2 is matched in DriveActivity.onRequestPermissionsResult.
        task.context.requestPermissions(task.permissions, 2);
    }
}
