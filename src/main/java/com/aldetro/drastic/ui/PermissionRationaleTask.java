/*
 * Builds and shows a non-cancellable dialog explaining the accounts permission. DriveActivity
 * posts it to the UI thread after an earlier denial; the task keeps the requested permissions, and
 * its OK button gets a RationaleOkListener built around this task.
 */
package com.aldetro.drastic.ui;

import android.app.AlertDialog;

import nds.tszyjddgj.R;

// shows why the accounts permission is needed
class PermissionRationaleTask implements Runnable {
    final DriveActivity driveActivity;
    final DriveActivity context;
    final String[] permissions;

    PermissionRationaleTask(DriveActivity driveActivity, DriveActivity context, String[] permissions) {
        this.driveActivity = driveActivity;
        this.context = context;
        this.permissions = permissions;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(driveActivity.getString(R.string.str_perm_acct_rationale)).setCancelable(false).setPositiveButton("OK", new RationaleOkListener(this));
        builder.create().show();
    }
}
