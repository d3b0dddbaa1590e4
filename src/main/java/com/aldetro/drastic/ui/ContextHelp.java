/*
 * Shows one help text, chosen by the string resource id passed in the CONTEXTHELPID extra, in a
 * full-screen view that closes on a tap or any key.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import nds.tszyjddgj.R;

public class ContextHelp extends Activity implements OnClickListener {

	@Override
	public void onClick(View v) {
		this.finish();		
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = this.getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.context_help);
		TextView text = (TextView) findViewById(R.id.ui_helphint);
		text.setTypeface(FontHelper.getTypeface(this.getApplicationContext()));
		text = (TextView) findViewById(R.id.ui_helpbox);
		text.setTypeface(FontHelper.getTypeface(this.getApplicationContext()));
		// The launching intent must carry extras with this int, which is used directly as a string
		// resource id.
		int helpID = this.getIntent().getExtras().getInt("CONTEXTHELPID");
		String contextHelpText = this.getResources().getString(helpID);
		text.setText(contextHelpText);
		
		// Only taps on the help box close the screen; the whole view is not a click target.
		this.findViewById(R.id.help_box).setOnClickListener(this);
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		this.finish();
		return true;
	}
}
