/*
 * Robolectric tests for SystemMigrationActivity, which on start shows a dialog and then copies the
 * system folder to DraStic on external storage. The first test answers No and then Yes: each time
 * the files must reach the destination and the stored systemPath must become it, while only Yes
 * empties the source folder. The second starts from a folder that does not exist and expects a
 * failure toast and an unchanged systemPath.
 */
package com.aldetro.drastic.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;

import com.aldetro.drastic.data.EmuSettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import nds.tszyjddgj.R;

@RunWith(RobolectricTestRunner.class)
public class SystemMigrationActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void copiesAndOnYesMovesTheFolder() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		EmuSettings.saveCurrentUser(context, null);
		EmuSettings.loadSettings(context);
		// The destination is on external storage, so it is marked mounted first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dest = new File(Environment.getExternalStorageDirectory(), "DraStic");

		// Both passes share dest; the Yes pass overwrites the No pass's copy, as its "state true"
		// content shows.
		for (boolean yes : new boolean[] {false, true}) {
			File src = tmp.newFolder();
			new File(src, "savestates/old").mkdirs();
			new File(src, "config").mkdirs();
			Files.write(new File(src, "config/a.cfg").toPath(), "config".getBytes());
			Files.write(new File(src, "savestates/old/b_1.dss").toPath(), ("state " + yes).getBytes());
			EmuSettings.systemPath = src.getPath();

			SystemMigrationActivity activity = Robolectric.buildActivity(SystemMigrationActivity.class).setup().get();
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			dialog.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
			// The copy completes asynchronously, so the loop sleeps and drains the main looper,
			// for up to about ten seconds, until the activity finishes.
			for (int i = 0; i < 1000 && !activity.isFinishing(); i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertTrue(activity.isFinishing());
			assertEquals("config", new String(Files.readAllBytes(new File(dest, "config/a.cfg").toPath())));
			assertEquals("state " + yes, new String(Files.readAllBytes(new File(dest, "savestates/old/b_1.dss").toPath())));
			// No leaves config and savestates in the source; Yes moves them, leaving the folder
			// empty but present.
			assertEquals(yes ? 0 : 2, src.list().length);
			assertTrue(src.exists());
			// Reloading proves the new systemPath was saved, not just set in memory.
			EmuSettings.loadSettings(context);
			assertEquals(dest.getAbsolutePath(), EmuSettings.systemPath);
		}
	}

	@Test
	public void aMissingFolderFailsAndFinishes() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		EmuSettings.systemPath = new File(tmp.getRoot(), "gone").getPath();

		SystemMigrationActivity activity = Robolectric.buildActivity(SystemMigrationActivity.class).setup().get();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(activity.isFinishing());
		assertEquals(context.getString(R.string.str_cpy_fail), ShadowToast.getTextOfLatestToast());
		assertEquals(new File(tmp.getRoot(), "gone").getPath(), EmuSettings.systemPath);
	}
}
