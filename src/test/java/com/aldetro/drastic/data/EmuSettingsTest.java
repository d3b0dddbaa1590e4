/*
 * Exercises EmuSettings' static state against a temporary system folder: settings per user,
 * per-game configs and the flag word they send to the native shadow, layout files with their
 * fallback from game to default, and the active key map. Every test shares the same static fields,
 * so setUp returns to the global user before anything else. Tests that change currentUser set it
 * back to null before they end.
 */
package com.aldetro.drastic.data;

import static org.junit.Assert.*;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.aldetro.drastic.stub.ShadowDraSticJNI;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EmuSettingsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Context context;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Saving a null user and reloading starts each test from the global user's settings,
		// whatever the previous test left behind.
		EmuSettings.saveCurrentUser(context, null);
		EmuSettings.loadSettings(context);
		EmuSettings.systemPath = tmp.getRoot().getAbsolutePath();
		EmuSettings.configPathOverride = null;
		// Layout files go into a config subfolder (see the user-folder test below), so it is
		// created up front.
		new File(EmuSettings.systemPath, "config").mkdirs();
	}

	@Test
	public void settingsAreSavedAndLoadedPerUser() {
		EmuSettings.frameskipValue = 2;
		EmuSettings.firmwareNick = "Tester";
		EmuSettings.saveSettings(context);

		// From here on, saves go to anna's settings, so the global frameskip of 2 stays as it was.
		EmuSettings.saveCurrentUser(context, "anna");
		EmuSettings.loadSettings(context);
		assertEquals("anna", EmuSettings.currentUser);
		EmuSettings.frameskipValue = 7;
		EmuSettings.saveSettings(context);

		EmuSettings.saveCurrentUser(context, null);
		EmuSettings.loadSettings(context);
		assertEquals(2, EmuSettings.frameskipValue);
		assertEquals("Tester", EmuSettings.firmwareNick);
		// Reloading settings leaves the systemPath set in setUp in place.
		assertEquals(tmp.getRoot().getAbsolutePath(), EmuSettings.systemPath);

		EmuSettings.saveCurrentUser(context, "anna");
		EmuSettings.loadSettings(context);
		assertEquals(7, EmuSettings.frameskipValue);
		EmuSettings.saveCurrentUser(context, null);
	}

	@Test
	public void gamePathLoadsPerGameConfigAndSendsFlags() {
		EmuSettings.threaded3D = false;
		// Global threaded3D is off and the per-game values are reset, so a game with no saved
		// config leaves bit 0x10000000 clear in the flags that setGamePath passes to the native
		// shadow.
		EmuSettings.resetPerGameConfig();
		EmuSettings.setGamePath("/roms/Game.nds", context);
		assertFalse(EmuSettings.perGameSaved);
		assertEquals(0, ShadowDraSticJNI.configFlags & 0x10000000L);

		EmuSettings.perGameThreaded3D = true;
		EmuSettings.savePerGameConfig(context);
		// Loading another game that has no config resets the per-game values instead of keeping
		// the previous game's.
		EmuSettings.setGamePath("/roms/Other.nds", context);
		assertFalse(EmuSettings.perGameThreaded3D);

		EmuSettings.setGamePath("/roms/Game.nds", context);
		assertTrue(EmuSettings.perGameSaved);
		assertTrue(EmuSettings.perGameThreaded3D);
		// The flags sent on load equal a fresh buildFlags(), and the saved perGameThreaded3D now
		// sets bit 0x10000000.
		assertEquals(EmuSettings.buildFlags(), ShadowDraSticJNI.configFlags);
		assertEquals(0x10000000L, ShadowDraSticJNI.configFlags & 0x10000000L);
		assertEquals("/roms/Game.nds", EmuSettings.getRecentGamePaths()[0]);

		EmuSettings.clearGameConfig(context);
		EmuSettings.setGamePath("/roms/Game.nds", context);
		assertFalse(EmuSettings.perGameSaved);
	}

	@Test
	public void flagsPackFieldsIntoTheirBits() {
		EmuSettings.perGameFrameskipValue = 4;
		EmuSettings.perGameFrameskipType = 0;
		EmuSettings.perGameAudioLatency = 3;
		EmuSettings.ffwdSpeed = 2;
		EmuSettings.threadCount = 2;
		EmuSettings.autoFireSpeed = 5;
		EmuSettings.perGameSlot2Type = 9;
		long flags = EmuSettings.buildFlags();
		// With these five values the low 20 bits must read 0x22304. Auto-fire speed sits in bits
		// 32 to 34 and the slot-2 type in bits 43 to 46.
		assertEquals(0x22304L, flags & 0xFFFFFL);
		assertEquals(5L, (flags >>> 32) & 7);
		assertEquals(9L, (flags >>> 43) & 0xF);
		EmuSettings.soundEnabled = true;
		// The mask covers bit 31 and bits 49 to 63: turning sound on sets bit 31 and leaves all of
		// those high bits clear.
		assertEquals(0x80000000L, EmuSettings.buildFlags() & 0xFFFE000080000000L);
		EmuSettings.soundEnabled = false;
		assertEquals(0L, EmuSettings.buildFlags() & 0x80000000L);
	}

	private static ScreenLayout screens(int x) {
		ScreenLayout s = new ScreenLayout();
		s.primary.x = x;
		s.secondary.height = 192;
		s.hasSecondary = true;
		return s;
	}

	@Test
	public void layoutFileRoundTripsAndFallsBackToDefault() {
		EmuSettings.lastGamePath = "/roms/Game.nds";
		ButtonLayout buttons = new ButtonLayout();
		buttons.dpad.x = 11;
		buttons.customButton3.height = 77;
		buttons.customButton1.enabled = false;
		buttons.showX = true;
		LayoutExtras extras = new LayoutExtras();
		extras.backgroundName = "bg.png";

		// Saved with forGame false, so only the default file exists. Loading with forGame true
		// still succeeds by falling back to it.
		EmuSettings.saveLayoutConfig(1, screens(5), buttons, false, extras);
		assertTrue(EmuSettings.hasLayoutConfig(1, false));
		assertFalse(EmuSettings.hasLayoutConfig(1, true));

		ScreenLayout s = new ScreenLayout();
		ButtonLayout b = new ButtonLayout();
		LayoutExtras e = new LayoutExtras();
		assertTrue(EmuSettings.loadLayoutConfig(1, s, b, true, e));
		assertEquals(5, s.primary.x);
		assertEquals(192, s.secondary.height);
		assertTrue(s.hasSecondary);
		assertEquals(11, b.dpad.x);
		assertEquals(77, b.customButton3.height);
		assertFalse(b.customButton1.enabled);
		assertTrue(b.showX);
		assertEquals("bg.png", e.backgroundName);

		// A game file saved with null extras loads back with a null background name, overwriting
		// the earlier value in e.
		EmuSettings.saveLayoutConfig(1, screens(9), buttons, true, null);
		assertTrue(EmuSettings.hasLayoutConfig(1, true));
		assertTrue(EmuSettings.loadLayoutConfig(1, s, b, true, e));
		assertEquals(9, s.primary.x);
		assertNull(e.backgroundName);

		// Deleting removes only the game's file, so the default with x 5 loads again. Layout 2 was
		// never saved and reports false.
		EmuSettings.deleteLayoutConfig(1);
		assertFalse(EmuSettings.hasLayoutConfig(1, true));
		assertTrue(EmuSettings.loadLayoutConfig(1, s, b, true, e));
		assertEquals(5, s.primary.x);
		assertFalse(EmuSettings.loadLayoutConfig(2, s, b, true, e));
	}

	@Test
	public void layoutFilesOfAUserLiveInTheUserFolder() throws Exception {
		File userDir = tmp.newFolder("users", "anna");
		new File(userDir, "config").mkdirs();
		EmuSettings.currentUser = "anna";
		EmuSettings.configPathOverride = userDir.getAbsolutePath();
		EmuSettings.lastGamePath = "/roms/Game.nds";
		EmuSettings.saveLayoutConfig(0, screens(3), new ButtonLayout(), true, null);
		// While a user is set, the game's file is named after the layout number and the ROM name
		// without its extension, inside the user folder's config.
		assertTrue(new File(userDir, "config/LC_0_Game.dat").exists());
		assertTrue(EmuSettings.hasLayoutConfig(0, true));
		EmuSettings.deleteLayoutConfig(0);
		assertFalse(new File(userDir, "config/LC_0_Game.dat").exists());
		EmuSettings.currentUser = null;
	}

	@Test
	public void keyMappingIsSetClearedAndNamed() {
		EmuSettings.setKeyMapId(1);
		EmuSettings.setKeyMapping(3, 96, "Pad One");
		assertEquals(96, EmuSettings.activeKeyMap[3]);
		assertEquals("Pad One", EmuSettings.getKeyMapDevice(1));
		EmuSettings.clearKeyMapping(3);
		assertEquals(-1, EmuSettings.activeKeyMap[3]);

		int[] map = new int[29];
		java.util.Arrays.fill(map, 7);
		// Copies map entries from index 4 up to, but not including, 12. Index 12 and the cleared
		// index 3 stay at -1, and a null device name reads back as <unknown device>.
		EmuSettings.addKeyMapping(map, null, 4, 12);
		assertEquals(-1, EmuSettings.activeKeyMap[3]);
		assertEquals(7, EmuSettings.activeKeyMap[4]);
		assertEquals(-1, EmuSettings.activeKeyMap[12]);
		assertEquals("<unknown device>", EmuSettings.getKeyMapDevice(1));
		assertFalse(EmuSettings.isKeyMapDeviceConnected());

		// An id of 5 is refused: keyMapId becomes -1 and the active map is cleared.
		EmuSettings.setKeyMapId(5);
		assertEquals(-1, EmuSettings.keyMapId);
		assertEquals(-1, EmuSettings.activeKeyMap[4]);
	}
}
