/*
 * Robolectric tests that drive the main menu through its child screens: the new-game path through
 * scanning, icon caching, the ROM picker and the emulator launch; the picker's folder and recent
 * lists; Continue from a saved state; and adding and switching users. setUp writes a ROM into a
 * temporary folder, grants storage and microphone permissions and marks the shortcut notice as
 * shown. The helpers open and back stand in for the platform: open checks the next activity
 * started for result and builds it, and back waits for it to finish and hands its result to the
 * menu. Engine-side effects are read from static fields of ShadowDraSticJNI.
 */
package com.aldetro.drastic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aldetro.drastic.data.EmuSettings;
import com.aldetro.drastic.stub.ShadowDraSticJNI;
import com.aldetro.drastic.ui.AddUser;
import com.aldetro.drastic.ui.IconCacheActivity;
import com.aldetro.drastic.ui.IconCacheActivityTest;
import com.aldetro.drastic.ui.RomScanActivity;
import com.aldetro.drastic.ui.RomSelector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;

import nds.tszyjddgj.R;

@RunWith(RobolectricTestRunner.class)
public class DraSticActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private File rom;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
		prefs().putBoolean("_First_ShortcutInfoShown", true).commit();
		rom = new File(tmp.newFolder("roms"), "Game.nds");
		IconCacheActivityTest.writeRom(rom, "Game");
	}

	private SharedPreferences.Editor prefs() {
		// Preferences committed here before start() are what the menu finds when it is created;
		// commit writes them at once.
		return app.getSharedPreferences("_Dra$t1c_Pref$_", 0).edit();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View find(View root, String text) {
		ArrayList<View> found = new ArrayList<>();
		// findViewsWithText matches substrings without regard to case, so the exact comparison
		// below keeps a search for "Game" from returning "New Game". Each match is cast to
		// TextView.
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) if (((TextView) v).getText().toString().equals(text)) return v;
		throw new AssertionError("no " + text);
	}

	private static void click(Activity a, String text) {
		find(a.getWindow().getDecorView(), text).performClick();
		idle();
	}

	private static <T extends Activity> T open(Activity from, Class<T> cls, int request) {
		ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(cls.getName(), next.intent.getComponent().getClassName());
		assertEquals(request, next.requestCode);
		// setup() takes the child through create, start and resume with the same intent the menu
		// sent.
		return Robolectric.buildActivity(cls, next.intent).setup().get();
	}

	private static void back(Activity to, Activity done) throws InterruptedException {
		// Polls up to 1000 times at 10 ms, about ten seconds, so a child that finishes
		// asynchronously still gets there.
		for (int i = 0; i < 1000 && !done.isFinishing(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.isFinishing());
		// The child's own intent is passed back, so the menu sees the request it made along with
		// the child's result code and data.
		shadowOf(to).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		idle();
	}

	private ActivityController<DraSticActivity> start() {
		ActivityController<DraSticActivity> c = Robolectric.buildActivity(DraSticActivity.class).setup();
		idle();
		return c;
	}

	@Test
	public void newGameScansCachesIconsPicksTheRomAndStartsIt() throws Exception {
		// The base path points at the roms folder, so the scan finds Game.nds.
		prefs().putString("_BasePath", rom.getParent()).commit();
		DraSticActivity menu = start().get();
		click(menu, "New Game");
		// The expected order is scan (17), icon cache (19), then picker (2); open fails on any
		// other class or code.
		back(menu, open(menu, RomScanActivity.class, 17));
		back(menu, open(menu, IconCacheActivity.class, 19));
		assertEquals(1344, new File(EmuSettings.systemPath, "icon_cache/Game.ico").length());

		RomSelector selector = open(menu, RomSelector.class, 2);
		ListView list = selector.findViewById(R.id.romlist);
		View row = find(list, "Game");
		list.performItemClick(row, list.getPositionForView(row), 0);
		// Lets delayed work from the item click run before the new-game button is pressed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		selector.findViewById(R.id.rom_newgame).performClick();
		back(menu, selector);

		ShadowActivity.IntentForResult emu = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(DraSticEmuActivity.class.getName(), emu.intent.getComponent().getClassName());
		assertEquals(rom.getAbsolutePath(), emu.intent.getStringExtra("GAMEPATH"));
		// A new game carries -1 as load slot, whereas Continue below carries the saved slot.
		assertEquals(-1, emu.intent.getIntExtra("LOADSLOT", 0));
	}

	@Test
	public void pickerKeepsTheOpenedFolderStartsARecentGameAndKeepsTheAppIcon() throws Exception {
		// A second ROM in a subfolder checks that the picker keeps the folder it opened.
		File other = new File(tmp.newFolder("roms", "sub"), "Other.nds");
		IconCacheActivityTest.writeRom(other, "Other");
		try (RandomAccessFile f = new RandomAccessFile(other, "rw")) { f.setLength(0x200); } // no banner, so no icon
		// The last and recent paths name Game, so the recent list holds it.
		prefs().putString("_BasePath", rom.getParent()).putString("_LastGamePath", rom.getPath())
				.putString("_RecentGamePaths", rom.getPath()).commit();
		DraSticActivity menu = start().get();
		click(menu, "New Game");
		// Unlike the first test, no scan screen is expected here; the menu goes straight to the
		// icon cache.
		back(menu, open(menu, IconCacheActivity.class, 19));
		RomSelector selector = open(menu, RomSelector.class, 2);
		ListView list = selector.findViewById(R.id.romlist);
		pick(list, "sub");
		selector.findViewById(R.id.btn_rom_recent).performClick();
		// Switching to the recent list and back must keep "sub" open, or Other would not be found.
		selector.findViewById(R.id.btn_rom_all).performClick();
		pick(list, "Other");
		selector.findViewById(R.id.rom_shortcut).performClick();
		// Making a shortcut for the icon-less ROM must leave the launcher bitmap usable; a
		// recycled bitmap fails here.
		assertFalse(((BitmapDrawable) selector.getDrawable(R.drawable.ic_launcher)).getBitmap().isRecycled());

		selector.findViewById(R.id.btn_settings_back_romdetail).performClick();
		selector.findViewById(R.id.btn_rom_recent).performClick();
		pick(list, "Game");
		selector.findViewById(R.id.rom_newgame).performClick();
		back(menu, selector);
		assertEquals(rom.getAbsolutePath(), shadowOf(menu).getNextStartedActivityForResult().intent.getStringExtra("GAMEPATH"));
	}

	private static void pick(ListView list, String name) {
		// Idles 300 ms before the lookup so the list is filled, and after the click so its
		// handling runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		View row = find(list, name);
		list.performItemClick(row, list.getPositionForView(row), 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	@Test
	public void continueResumesTheSlotTheGameSaved() throws Exception {
		// Only the last game path is set and no state exists yet, so Continue starts disabled.
		prefs().putString("_LastGamePath", rom.getPath()).commit();
		ActivityController<DraSticActivity> c = start();
		DraSticActivity menu = c.get();
		View cont = find(menu.getWindow().getDecorView(), "Continue");
		assertFalse(cont.isEnabled());

		// Loads the ROM into the engine directly and saves slot 3, waiting up to five seconds for
		// the save to finish.
		assertTrue(DraSticJNI.insertGame(rom.getPath(), -1, false, -1));
		DraSticJNI.saveState(3, false);
		for (int i = 0; i < 500 && DraSticJNI.isSaving(); i++) Thread.sleep(10);
		try (RandomAccessFile state = new RandomAccessFile(stateFile(3), "rw")) {
			state.seek(44);
			// Writes 4321 little-endian, as the header fields are, at offset 44, the field the
			// final check reads back as play time.
			state.writeInt(Integer.reverseBytes(4321));
		}
		// Losing and regaining focus makes the menu check Continue again, now that a state exists.
		c.windowFocusChanged(false).windowFocusChanged(true);
		assertTrue(cont.isEnabled());
		click(menu, "Continue");
		ShadowActivity.IntentForResult emu = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(DraSticEmuActivity.class.getName(), emu.intent.getComponent().getClassName());
		assertEquals(rom.getPath(), emu.intent.getStringExtra("GAMEPATH"));
		assertEquals(3, emu.intent.getIntExtra("LOADSLOT", -1));

		// The game starts from that state: a save made at once keeps its play time.
		ShadowDraSticJNI.romPath = null;
		// romPath was reset just above, so the loop below waits until the emulator has started the
		// game.
		ActivityController<DraSticEmuActivity> game = Robolectric.buildActivity(DraSticEmuActivity.class, emu.intent).setup();
		try {
			idle();
			for (int i = 0; i < 500 && ShadowDraSticJNI.romPath == null; i++) Thread.sleep(10);
			// The engine lets go of its screens only once the start, the load included, is done.
			DraSticJNI.getScreenBuffers(new int[49152], new int[49152]);
			// Saving at once must keep the loaded play time: at least 4321, since play may have
			// moved on.
			DraSticJNI.saveState(4, false);
			for (int i = 0; i < 500 && DraSticJNI.isSaving(); i++) Thread.sleep(10);
			try (RandomAccessFile state = new RandomAccessFile(stateFile(4), "r")) {
				state.seek(44);
				assertTrue(Integer.reverseBytes(state.readInt()) >= 4321);
			}
		} finally {
			// In finally so the emulator is finished and torn down even when an assertion fails.
			game.get().finish();
			game.pause().stop().destroy();
		}
	}

	private static File stateFile(int slot) {
		// Save states live under the current config directory, named after the ROM's base name and
		// the slot.
		return new File(EmuSettings.getConfigDir(), "savestates/Game_" + slot + ".dss");
	}

	@Test
	public void aUserIsAddedAndSwitchedToWithOwnSettings() throws Exception {
		DraSticActivity menu = start().get();
		click(menu, "User");
		// Item 0 of the user dialog opens AddUser with request 20.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AddUser add = open(menu, AddUser.class, 20);
		((EditText) add.findViewById(R.id.add_user_name)).setText("anna");
		add.findViewById(R.id.btn_add_user_ok).performClick();
		back(menu, add);

		click(menu, "User");
		// Item 2 is the new user here; item 1, used at the end, goes back to the default user.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		idle();
		String userDir = new File(EmuSettings.systemPath, "users/anna").getAbsolutePath();
		assertEquals("anna", EmuSettings.currentUser);
		assertEquals(userDir, EmuSettings.getConfigDir());
		assertEquals(userDir, ShadowDraSticJNI.userDirectory);
		assertTrue(((TextView) menu.findViewById(R.id.tw_user)).getText().toString().endsWith(" anna"));
		// The new user starts with sound on; turning it off and saving must affect only that user,
		// as the default user's check at the end shows.
		assertTrue(EmuSettings.soundEnabled);
		EmuSettings.soundEnabled = false;
		EmuSettings.saveSettings(app);

		click(menu, "User");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertNull(EmuSettings.currentUser);
		assertTrue(EmuSettings.soundEnabled);
		assertEquals(EmuSettings.systemPath, EmuSettings.getConfigDir());
		assertEquals(EmuSettings.systemPath, ShadowDraSticJNI.userDirectory);
	}
}
