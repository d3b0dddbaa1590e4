/*
 * Busy screen that looks up a storage path on a worker thread. If RomSelector.findStoragePath
 * returns a path that exists, its absolute form is stored in EmuSettings.basePath. The activity
 * then finishes itself whatever the outcome.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import com.aldetro.drastic.data.EmuSettings;

import java.io.File;

import nds.tszyjddgj.R;

public class RomScanActivity extends Activity {
	
	private void scanForRom() {
		Thread workThread = new Thread(new Runnable() {
			public void run() {
				try {
					String path = RomSelector.findStoragePath();
					if (path != null) {
						File romDir = new File(path);
						if (romDir.exists()) {
							EmuSettings.basePath = romDir.getAbsolutePath();
						}
					}
				} catch (Exception ex) {
					// IGNORE
				}

				// Reached after success, after a missing path or after an exception, so the busy
				// screen closes in every case.
				finish();
			}
		});
		workThread.start();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.busy_activity);
		
		((TextView)findViewById(R.id.tw_busymsg)).setTypeface(FontHelper.getTypeface(getApplicationContext()));
		((TextView)findViewById(R.id.tw_busymsg)).setText(getResources().getString(R.string.str_menu_romscan));
		
		scanForRom();
	}
}
