package com.aldetro.drastic;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Shows why a permission is needed in a non-cancelable dialog; OK then asks for it.
 */
class PermissionRationaleRunnable implements Runnable {
    final DraSticActivity activity;
    final DraSticActivity context;
    final DraSticActivity.PermissionRequest request;

    PermissionRationaleRunnable(DraSticActivity activity, DraSticActivity context, DraSticActivity.PermissionRequest request) {
        this.activity = activity;
        this.context = context;
        this.request = request;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(request.rationale).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                activity.requestPermissions(request.permissions, request.requestCode);
            }
        });
        builder.create().show();
    }
}
