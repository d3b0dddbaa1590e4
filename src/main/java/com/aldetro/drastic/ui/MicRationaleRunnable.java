/*
 * Shows a non-cancelable dialog explaining why microphone permission is needed; the dialog is
 * built on activity and takes its message from settings. Its only button, OK, gets a
 * MicRationaleOkListener holding this runnable, which carries the requested permissions.
 */
package com.aldetro.drastic.ui;

import android.app.AlertDialog;

import nds.tszyjddgj.R;

class MicRationaleRunnable implements Runnable {

    final String[] permissions;
    final Settings activity;
    final Settings settings;
    
    MicRationaleRunnable(Settings settings, Settings context, String[] permissions) {
    	this.settings = settings;
    	activity = context;
        this.permissions = permissions;
    }
    
	@Override
	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(settings.getString(R.string.str_perm_mic_rationale))
				.setCancelable(false)
				.setPositiveButton("OK", new MicRationaleOkListener(this));
		builder.create().show();
	}
    
}
