/*
 * Robolectric tests that open Settings with the game menu's button, click through its pages, close
 * it and pass its result back to the menu. setUp saves a null current user, reloads settings,
 * moves systemPath to a temporary folder and selects GameA before building GameMenu. Checks read
 * ShadowDraSticJNI.configFlags and reload EmuSettings, so a change must both reach the engine and
 * be stored.
 */
package com.aldetro.drastic.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;

import nds.tszyjddgj.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Bits of configFlags the tests expect: THREADED follows threaded 3D and SOUND the sound
	 * switch, while the low four bits carry the frameskip value.
	 */
	private static final long THREADED = 0x10000000L, SOUND = 0x80000000L;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private String gameA, gameB;
	private GameMenu menu;
	private Intent request;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		EmuSettings.saveCurrentUser(app, null);
		EmuSettings.loadSettings(app);
		// Set after loadSettings, which assigns systemPath itself, so this folder is the one the
		// tests use.
		EmuSettings.systemPath = tmp.getRoot().getAbsolutePath();
		EmuSettings.configPathOverride = null;
		gameA = tmp.getRoot() + "/roms/GameA.nds";
		gameB = tmp.getRoot() + "/roms/GameB.nds";
		EmuSettings.setGamePath(gameA, app);
		menu = Robolectric.buildActivity(GameMenu.class).setup().get();
	}

	// Opens Settings from the game menu as its button does, and returns it started.
	private Settings open() {
		menu.findViewById(R.id.btn_gm_settings).performClick();
		// Keeps the intent GameMenu started for a result; Settings is built from it and close
		// returns the result against it.
		request = shadowOf(menu).getNextStartedActivityForResult().intent;
		ActivityController<Settings> c = Robolectric.buildActivity(Settings.class, request);
		shadowOf(c.get()).setCallingActivity(menu.getComponentName());
		return c.setup().get();
	}

	private void click(Settings s, int id) {
		s.findViewById(id).performClick();
		// Runs the delayed work the click posted, 300 ms of main-looper time, before the next
		// step.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	// Back from the main page, the window goes, and the game menu gets the result.
	private void close(Settings s) {
		click(s, R.id.btn_settings_back);
		assertTrue(s.isFinishing());
		// Sends the loss of window focus by hand, as a closing window would get it on a device.
		s.onWindowFocusChanged(false);
		shadowOf(menu).receiveResult(request, shadowOf(s).getResultCode(), null);
	}

	@Test
	public void changedSettingIsSavedAndReachesTheEngine() {
		Settings s = open();
		click(s, R.id.btn_set_audio);
		click(s, R.id.cb_sound);
		click(s, R.id.btn_settings_back_audio);
		click(s, R.id.btn_set_video);
		SeekBar bar = s.findViewById(R.id.sb_fs_value);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3, true);
		click(s, R.id.btn_settings_back_video);
		close(s);

		assertEquals(0, ShadowDraSticJNI.configFlags & SOUND);
		assertEquals(3, ShadowDraSticJNI.configFlags & 0xF);
		// Changes the in-memory values first, so the reload proves both came from what Settings
		// stored.
		EmuSettings.soundEnabled = true;
		EmuSettings.frameskipValue = 0;
		EmuSettings.loadSettings(app);
		assertFalse(EmuSettings.soundEnabled);
		assertEquals(3, EmuSettings.frameskipValue);
	}

	@Test
	public void perGameOverrideAppliesOnlyToItsGame() {
		Settings s = open();
		click(s, R.id.btn_settings_more);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener()
				.onMenuItemClick(popup.getMenu().findItem(R.id.menu_set_goto_game));
		click(s, R.id.btn_set_video_game);
		click(s, R.id.btn_set_ext_threaded_game);
		click(s, R.id.btn_settings_back_video_game);
		click(s, R.id.btn_settings_back_game);
		close(s);

		assertNotEquals(0, ShadowDraSticJNI.configFlags & THREADED);
		assertFalse(EmuSettings.threaded3D);
		// Changing game reapplies settings: GameB falls back to the global value, and GameA brings
		// its override back.
		EmuSettings.setGamePath(gameB, app);
		assertEquals(0, ShadowDraSticJNI.configFlags & THREADED);
		EmuSettings.setGamePath(gameA, app);
		assertNotEquals(0, ShadowDraSticJNI.configFlags & THREADED);
	}

	@Test
	@Config(qualifiers = "television")
	public void defaultLayoutPickedOnTvKeepsItsName() {
		// The UiModeManager shadow is set to television too, and the menu is rebuilt, so both
		// screens see a TV.
		shadowOf(app.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		menu = Robolectric.buildActivity(GameMenu.class).setup().get();
		Settings s = open();
		click(s, R.id.set_select_defaultlayout);
		// Chooses the sixth entry; reopening Settings then shows the label keeps that entry's
		// name.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
		close(s);
		TextView label = open().findViewById(R.id.set_selection_defaultlayout);
		assertEquals("Turned left", label.getText().toString());
	}
}
