/*
 * Runs the save state screen in its load (0), save (1) and manage (2) modes against
 * ShadowDraSticJNI. setUp inserts a game from a 512-byte header, so states for it go to
 * savestates/game_<slot>.dss under the temporary folder. Saving is asynchronous, so the tests poll
 * DraSticJNI.isSaving before reading files. They check the saved snapshot's pixels, the date shown
 * in a row, and the confirmation dialogs. They also check that damaged or mismatched states are
 * refused, that manage mode copies and deletes, and that SaveActivity waits for a save held by
 * ShadowDraSticJNI.saveLock.
 */
package com.aldetro.drastic.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

import nds.tszyjddgj.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveStatesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private String rom;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		EmuSettings.systemPath = tmp.getRoot().getAbsolutePath();
		EmuSettings.configPathOverride = null;
		// With confirmations off and the first warning already shown, a row click saves or loads
		// at once; single tests turn the confirmations back on.
		EmuSettings.overwriteNeedsConfirm = false;
		EmuSettings.loadNeedsConfirm = false;
		EmuSettings.firstSavestateWarningShown = true;
		// Only the first 16 bytes, title and game code, are filled in.
		byte[] header = new byte[512];
		System.arraycopy("TESTGAME    ATSE".getBytes("US-ASCII"), 0, header, 0, 16);
		File romFile = tmp.newFile("game.nds");
		Files.write(romFile.toPath(), header);
		rom = romFile.getPath();
		EmuSettings.lastGamePath = rom;
		assertTrue(DraSticJNI.insertGame(rom, -1, false, -1));
	}

	private File state(int slot) {
		// Slot numbers start at 0, while row labels start at "Slot 1", so "Slot 1" is the file for
		// slot 0.
		return new File(tmp.getRoot(), "savestates/game_" + slot + ".dss");
	}

	private static void awaitSaved() throws InterruptedException {
		// Polls up to 500 times 10 ms, about five seconds.
		for (int i = 0; i < 500 && DraSticJNI.isSaving(); i++) {
			Thread.sleep(10);
		}
		assertFalse(DraSticJNI.isSaving());
	}

	private void save(int slot) throws InterruptedException {
		DraSticJNI.saveState(slot, false);
		awaitSaved();
	}

	private StateMenu open(int type) {
		Intent intent = new Intent(app, StateMenu.class).putExtra("SAVEMENUTYPE", type).putExtra("GAMEPATH", rom);
		StateMenu menu = Robolectric.buildActivity(StateMenu.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return menu;
	}

	/** The list row whose slot label is given. */
	private static int row(StateMenu menu, String label) {
		ListView list = menu.findViewById(R.id.state_list);
		// Only laid-out rows are searched, so a label beyond the visible rows would fail the
		// lookup.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (text(list.getChildAt(i), R.id.save_slot).equals(label)) {
				return i;
			}
		}
		throw new AssertionError("no row " + label);
	}

	private static String text(android.view.View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static void click(StateMenu menu, int position) {
		ListView list = menu.findViewById(R.id.state_list);
		list.performItemClick(list.getChildAt(position), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void answerYes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int topPixel(File state) {
		// One buffer for each snapshot, 49152 ints each; only the first pixel of the top one is
		// compared.
		int[] top = new int[49152];
		DraSticJNI.getSnapshots16Direct(state.getPath(), top, new int[49152]);
		return top[0];
	}

	@Test
	public void stateSavedFromTheSaveScreenIsOfferedInTheLoadScreen() throws Exception {
		// The state's top snapshot is taken from this buffer, so every pixel of it is red.
		Arrays.fill(ShadowDraSticJNI.topScreen, 0xFFFF0000);
		StateMenu menu = open(1);
		click(menu, row(menu, "Slot 1"));
		awaitSaved();
		assertTrue(state(0).exists());

		menu = open(0);
		android.view.View row = ((ListView) menu.findViewById(R.id.state_list)).getChildAt(row(menu, "Slot 1"));
		// The row shows the file's modification time in this format.
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(state(0).lastModified()));
		assertEquals(date, text(row, R.id.save_date));
		Bitmap top = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.save_img_top)).getDrawable()).getBitmap();
		assertEquals(0xFFFF0000, top.getPixel(10, 10));
		click(menu, row(menu, "Slot 1"));
		assertTrue(menu.isFinishing());
		assertEquals(4102, shadowOf(menu).getResultCode());
		// Loading "Slot 1" returns slot 0.
		assertEquals(0, shadowOf(menu).getResultIntent().getIntExtra("LOADSLOT", -1));
	}

	@Test
	public void overwriteAndLoadAskFirstWhenTheSettingsSaySo() throws Exception {
		Arrays.fill(ShadowDraSticJNI.topScreen, 0xFFFF0000);
		// Slot 2, shown as "Slot 3", is saved red before confirmation is turned on.
		save(2);
		EmuSettings.overwriteNeedsConfirm = true;
		Arrays.fill(ShadowDraSticJNI.topScreen, 0xFF0000FF);
		StateMenu menu = open(1);
		click(menu, row(menu, "Slot 3"));
		awaitSaved();
		// The click only asks, so the file still has the red snapshot.
		assertEquals(0xFFFF0000, topPixel(state(2)));
		answerYes();
		awaitSaved();
		// After the confirmation the slot is saved again, this time with the blue snapshot.
		assertEquals(0xFF0000FF, topPixel(state(2)));

		EmuSettings.loadNeedsConfirm = true;
		menu = open(0);
		click(menu, row(menu, "Slot 3"));
		// With load confirmation on, the click asks first and the screen stays open until the
		// answer.
		assertFalse(menu.isFinishing());
		answerYes();
		assertTrue(menu.isFinishing());
		assertEquals(2, shadowOf(menu).getResultIntent().getIntExtra("LOADSLOT", -1));
	}

	@Test
	public void statesOfOtherBiosOrCutShortAreNotOffered() throws Exception {
		save(1);
		save(2);
		try (RandomAccessFile otherBios = new RandomAccessFile(state(1), "rw")) {
			// Slot 1 is the row labelled "Slot 2".
			otherBios.seek(36);
			otherBios.write(0x21); // length and play time follow; BIOS bits clear
		}
		try (RandomAccessFile cut = new RandomAccessFile(state(2), "rw")) {
			// Slot 2, shown as "Slot 3", loses its last 100 bytes.
			cut.setLength(cut.length() - 100);
		}
		StateMenu menu = open(0);
		android.view.View cutRow = ((ListView) menu.findViewById(R.id.state_list)).getChildAt(row(menu, "Slot 3"));
		assertEquals(app.getString(R.string.str_sm_state_corrupted), text(cutRow, R.id.save_info));
		click(menu, row(menu, "Slot 3"));
		// A corrupted row ignores the click.
		assertFalse(menu.isFinishing());
		click(menu, row(menu, "Slot 2"));
		assertFalse(menu.isFinishing());
		// A state from a different BIOS is refused with a toast, and the screen stays open.
		assertEquals(app.getString(R.string.str_sm_bioserror), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void manageCopiesAndDeletesAState() throws Exception {
		save(0);
		StateMenu menu = open(2);
		click(menu, row(menu, "Slot 1"));
		// Advances 300 ms of looper time after the selection, before the copy button is used.
		ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
		menu.findViewById(R.id.btn_state_copy).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The copy lands in slot 1 byte for byte.
		assertArrayEquals(Files.readAllBytes(state(0).toPath()), Files.readAllBytes(state(1).toPath()));

		// Delete then acts on the copy in slot 1 and leaves slot 0 in place.
		menu.findViewById(R.id.btn_state_delete).performClick();
		answerYes();
		assertFalse(state(1).exists());
		assertTrue(state(0).exists());
	}

	@Test
	public void saveActivityClosesOnceTheEngineHasFinishedSaving() throws Exception {
		SaveActivity busy;
		// While the lock is held, the save of slot 4 started below cannot finish.
		ShadowDraSticJNI.saveLock.lock();
		try {
			DraSticJNI.saveState(4, false);
			busy = Robolectric.buildActivity(SaveActivity.class).create().get();
			// Gives SaveActivity time to notice a finished save; it must still be open while the
			// save is held.
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(busy.isFinishing());
		} finally {
			// Unlocking in finally frees the save even if the assertion fails.
			ShadowDraSticJNI.saveLock.unlock();
		}
		// After release the activity should finish by itself, within about five seconds.
		for (int i = 0; i < 500 && !busy.isFinishing(); i++) {
			Thread.sleep(10);
		}
		assertTrue(busy.isFinishing());
		assertTrue(state(4).exists());
	}
}
