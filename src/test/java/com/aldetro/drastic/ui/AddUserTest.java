/*
 * Drives the AddUser screen by typing a name and pressing OK. It then checks the users folder
 * under a temporary systemPath, the latest toast, and whether the screen finished.
 */
package com.aldetro.drastic.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.aldetro.drastic.data.EmuSettings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import nds.tszyjddgj.R;

@RunWith(RobolectricTestRunner.class)
public class AddUserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private AddUser activity;

	@Before
	public void setUp() {
		EmuSettings.systemPath = tmp.getRoot().getAbsolutePath();
		activity = Robolectric.buildActivity(AddUser.class).setup().get();
	}

	/**
	 * Each call types a name and presses OK, so one activity can be tried with several names in
	 * turn.
	 */
	private void enter(String name) {
		((EditText) activity.findViewById(R.id.add_user_name)).setText(name);
		activity.findViewById(R.id.btn_add_user_ok).performClick();
	}

	@Test
	public void createsTheUserFolder() {
		enter("anna");
		assertTrue(new File(tmp.getRoot(), "users/anna").isDirectory());
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void refusesAnExistingOrEmptyName() {
		new File(tmp.getRoot(), "users/bob").mkdirs();
		enter("bob");
		assertEquals(activity.getString(R.string.str_add_user_exists), ShadowToast.getTextOfLatestToast());
		// A name of only spaces counts as empty. Neither refusal finishes the screen or creates a
		// folder beside bob's.
		enter("  ");
		assertEquals(activity.getString(R.string.str_add_user_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertEquals(1, new File(tmp.getRoot(), "users").list().length);
	}
}
