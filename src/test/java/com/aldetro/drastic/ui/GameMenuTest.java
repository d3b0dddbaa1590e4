/*
 * Exercises the in-game menu activity against ShadowDraSticJNI, with a game inserted and a ROM
 * written by IconCacheActivityTest.writeRom. The open helper clicks a menu entry and returns the
 * activity it started for a result, after checking that activity's class and request code. The
 * tests then play that activity's part by building it or by feeding a result back to the menu, and
 * check the menu's result code or the engine state. These checks cover saving a state, resetting
 * the engine, changing the game and exiting, including an exit while a save is still running.
 */
package com.aldetro.drastic.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.data.EmuSettings;
import com.aldetro.drastic.stub.ShadowDraSticJNI;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import nds.tszyjddgj.R;

@RunWith(RobolectricTestRunner.class)
public class GameMenuTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private File rom;
	private GameMenu menu;

	@Before
	public void setUp() throws Exception {
		// State files and settings go under the temporary folder, with no config path override and
		// settings marked as already initialised.
		EmuSettings.systemPath = tmp.getRoot().getPath();
		EmuSettings.configPathOverride = null;
		EmuSettings.initialized = true;
		rom = tmp.newFile("game.nds");
		IconCacheActivityTest.writeRom(rom, "Game");
		EmuSettings.setGamePath(rom.getPath(), app);
		// The game must be inserted before the menu is built, since the menu acts on the running
		// game.
		assertTrue(DraSticJNI.insertGame(rom.getPath(), -1, false, -1));
		menu = Robolectric.buildActivity(GameMenu.class).setup().get();
	}

	/** Clicks a menu entry; the screen it opens for a result, of the given class and request. */
	private ShadowActivity.IntentForResult open(int id, Class<?> screen, int request) {
		menu.findViewById(id).performClick();
		// Idling lets work the click posted run before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult next = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(screen.getName(), next.intent.getComponent().getClassName());
		assertEquals(request, next.requestCode);
		return next;
	}

	private void assertResult(int code) {
		assertTrue(menu.isFinishing());
		assertEquals(code, shadowOf(menu).getResultCode());
	}

	/**
	 * The slot is saved straight away, with no overwrite confirmation and no first-save warning.
	 */
	@Test
	public void saveStateSavesIntoTheSlotPicked() throws Exception {
		EmuSettings.overwriteNeedsConfirm = false;
		EmuSettings.firstSavestateWarningShown = true;
		Intent intent = open(R.id.btn_gm_savestate, StateMenu.class, 3).intent;
		assertEquals(1, intent.getIntExtra("SAVEMENUTYPE", -1));
		// The state screen is built from the exact intent the menu sent.
		StateMenu states = Robolectric.buildActivity(StateMenu.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = states.findViewById(R.id.state_list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Saving runs in the background, so the test polls for up to five seconds before checking
		// the file.
		for (int i = 0; i < 500 && DraSticJNI.isSaving(); i++) Thread.sleep(10);
		assertTrue(new File(tmp.getRoot(), "savestates/game_0.dss").exists());
	}

	@Test
	public void resetAsksThenResetsTheEngine() {
		// The reset counter is static, so the test compares against its value before the click.
		int resets = ShadowDraSticJNI.resets;
		menu.findViewById(R.id.btn_gm_reset).performClick();
		// The click only asks; the engine is reset when the dialog is confirmed.
		assertEquals(resets, ShadowDraSticJNI.resets);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(resets + 1, ShadowDraSticJNI.resets);
		assertResult(4103);
	}

	@Test
	public void changeGameInsertsThePickedRomAndRefusesAMissingOne() throws Exception {
		ShadowActivity.IntentForResult picker = open(R.id.btn_gm_changegame, RomSelector.class, 2);
		// A path to a missing file is refused with a toast, and the menu stays open.
		shadowOf(menu).receiveResult(picker.intent, 4101, new Intent().putExtra("GAMEPATH", tmp.getRoot() + "/gone.nds"));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(menu.isFinishing());
		assertEquals(app.getString(R.string.str_err_romgeneral), ShadowToast.getTextOfLatestToast());

		File other = tmp.newFile("other.nds");
		IconCacheActivityTest.writeRom(other, "Other");
		// A real ROM is inserted into the engine and becomes the last game path before the menu
		// finishes.
		shadowOf(menu).receiveResult(picker.intent, 4101, new Intent().putExtra("GAMEPATH", other.getPath()));
		assertEquals(other.getPath(), ShadowDraSticJNI.romPath);
		assertEquals(other.getPath(), EmuSettings.lastGamePath);
		assertResult(4102);
	}

	@Test
	public void exitEndsTheGameOnceNoStateIsBeingSaved() {
		menu.findViewById(R.id.btn_gm_exit).performClick();
		assertResult(4105);

		menu = Robolectric.buildActivity(GameMenu.class).setup().get();
		// Holding saveLock keeps the save started below in progress until it is released.
		ShadowDraSticJNI.saveLock.lock();
		try {
			DraSticJNI.saveState(5, false);
			// With a save running, exit opens SaveActivity with request 21 instead of finishing.
			ShadowActivity.IntentForResult busy = open(R.id.btn_gm_exit, SaveActivity.class, 21);
			assertFalse(menu.isFinishing());
			shadowOf(menu).receiveResult(busy.intent, 0, null);
		} finally {
			// Releasing in finally frees the save even if an assertion fails, so later tests are
			// not blocked.
			ShadowDraSticJNI.saveLock.unlock();
		}
		// Once SaveActivity returns, with any result, the menu ends the game.
		assertResult(4105);
	}
}
