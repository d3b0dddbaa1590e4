/*
 * Shows the editor's start menu as a dialog; CustomizerTV posts this runnable to the UI thread
 * with the option labels it built, and taps go to a listener that is given this object.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.app.AlertDialog;

import nds.tszyjddgj.R;

class StartMenuDialog implements Runnable {
	
	final CustomizerTV customizer;
	
	final Activity activity;
	final String[] items;
	/**
	 * False when no default layout is saved for the mode, so the list lacks that option and any
	 * later option moves down one place.
	 */
	final boolean hasSaved;

	StartMenuDialog(CustomizerTV customizer, Activity activity, String[] items, boolean hasSaved) {
		this.customizer = customizer;
		this.activity = activity;
		this.items = items;
		this.hasSaved = hasSaved;
	}
	
	@Override
	public void run() {
		// Create builder
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		builder.setTitle(activity.getResources().getString(R.string.str_editor_tv_start_msg)).setItems(items, new StartMenuClickListener(this));
		
		// Create and show dialog
		builder.create().show();
	}
	
}
