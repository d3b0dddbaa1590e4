package com.aldetro.drastic;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Shows a message in a non-cancelable dialog; when exit is set, OK closes the activity.
 */
class MessageRunnable implements Runnable {
    final DraSticActivity activity;
    final DraSticActivity context;
    final String message;
    final boolean exit;

    MessageRunnable(DraSticActivity activity, DraSticActivity context, String message, boolean exit) {
        this.activity = activity;
        this.context = context;
        this.message = message;
        this.exit = exit;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message).setCancelable(false).setNeutralButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (exit) {
                    activity.finish();
                }
            }
        });
        builder.create().show();
    }
}
