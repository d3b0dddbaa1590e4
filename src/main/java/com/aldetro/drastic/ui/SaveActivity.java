/*
 * Busy screen shown during a save: a worker thread polls DraSticJNI.isSaving and finishes the
 * activity once it reports false.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import com.aldetro.drastic.DraSticJNI;

import nds.tszyjddgj.R;

public class SaveActivity extends Activity {
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.busy_activity);

        ((TextView)findViewById(R.id.tw_busymsg)).setTypeface(FontHelper.getTypeface(getApplicationContext()));
        ((TextView)findViewById(R.id.tw_busymsg)).setText(getResources().getString(R.string.str_menu_saving_busy));
        
        Thread workThread = new Thread(new Runnable() {
			public void run() {
				// Checks every 50 ms, and an interrupt only cuts one sleep short. If no save is
				// running, the activity finishes at once.
				while (DraSticJNI.isSaving()) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException ignore) {
					}
				}
				
				finish();
			}
        });
        workThread.start();
    }
}
