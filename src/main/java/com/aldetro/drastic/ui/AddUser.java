package com.aldetro.drastic.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.aldetro.drastic.data.EmuSettings;

import java.io.File;

import nds.tszyjddgj.R;

/**
 * Asks for the name of a new user and creates its folder <systemPath>/users/<name>. An empty name
 * and the name of an existing user are refused with a message, and the
 * screen stays open. The main menu reloads its user list when this screen closes (request 20).
 */
public class AddUser extends Activity implements OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.add_user);
		FontHelper.applyTypeface(FontHelper.getTypeface(getApplicationContext()), findViewById(R.id.add_user_root));
		findViewById(R.id.btn_add_user_ok).setOnClickListener(this);
		findViewById(R.id.btn_add_user_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_add_user_cancel) {
			finish();
			return;
		}
		// The name is trimmed, so a name of only spaces counts as empty.
		String name = ((EditText) findViewById(R.id.add_user_name)).getText().toString().trim();
		File userDir = new File(EmuSettings.systemPath + "/users/" + name);
		int error;
		// The checks run in this order. Each failure shows its message and leaves the screen open
		// for another try.
		if (name.length() == 0) {
			error = R.string.str_add_user_empty;
		} else if (userDir.exists()) {
			error = R.string.str_add_user_exists;
		} else if (!userDir.mkdirs()) {
			error = R.string.str_add_user_failed;
		} else {
			// RESULT_OK is set only once the folder exists. Cancel finishes with no result set.
			setResult(RESULT_OK);
			finish();
			return;
		}
		Toast.makeText(getApplicationContext(), getResources().getString(error), Toast.LENGTH_LONG).show();
	}
}
