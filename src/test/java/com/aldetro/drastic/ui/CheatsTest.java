/*
 * Writes a one-game ROM header and a matching usrcheat.dat byte by byte, inserts the game through
 * the native shadow, and then drives the database list, the custom list and the cheat editor. The
 * lists are read back row by row. The list screens and the editor are separate activities, so each
 * result is handed back by calling onActivityResult directly. The codes of switched-on cheats
 * reach the shadow's cheatCodes when a screen is destroyed, with database cheats ahead of custom
 * ones.
 */
package com.aldetro.drastic.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import nds.tszyjddgj.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // tall enough for every row to be laid out
public class CheatsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String rom;
	/**
	 * Little-endian scratch buffer for usrcheat.dat. Only the bytes before its final position are
	 * saved.
	 */
	private final ByteBuffer dat = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);

	/**
	 * Writes each text NUL-terminated, then pads with zeros to the next multiple of four bytes.
	 */
	private void strings(String... texts) {
		for (String s : texts)
			dat.put(s.getBytes()).put((byte)0);
		while (dat.position() % 4 != 0)
			dat.put((byte)0);
	}

	/**
	 * Writes a placeholder header word, then the name and note, the code count and the codes. It
	 * then goes back and sets the header to top in the top byte and the number of words after the
	 * header below it. For cheat(0, "3 lives", "", 0x02000000, 3) the texts take 9 bytes padded to
	 * 12, plus 4 for the count and 8 for the two codes, so the header is 6.
	 */
	private void cheat(int top, String name, String note, int... codes) {
		int start = dat.position();
		dat.putInt(0);
		strings(name, note);
		dat.putInt(codes.length);
		for (int c : codes)
			dat.putInt(c);
		dat.putInt(start, top << 24 | (dat.position() - start - 4) / 4);
	}

	/** A game "Test Game" (ACHE) with a 512-byte header, and usrcheat.dat holding its entry after
	 * one for another revision of the same game code. */
	@Before
	public void setUp() throws Exception {
		EmuSettings.systemPath = tmp.getRoot().getAbsolutePath();
		EmuSettings.configPathOverride = null;
		byte[] header = new byte[512];
		// Twelve title bytes place the game code ACHE at offset 12, which is read back as a
		// little-endian int to key both entries.
		System.arraycopy("TEST GAME   ACHE01".getBytes(), 0, header, 0, 18);
		rom = tmp.newFile("Test Game.nds").getAbsolutePath();
		try (FileOutputStream out = new FileOutputStream(rom)) {
			out.write(header);
		}
		CRC32 crc = new CRC32();
		crc.update(header);
		int code = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt(12);

		// The 12-byte signature is followed, at offset 12, by 0x100, where the entry table is
		// written.
		dat.put("R4 CheatCode".getBytes()).putInt(0x100);
		dat.position(0x100);
		// Both entries share the game code and differ in the second word. Only the one holding the
		// complement of the header's CRC32 matches, so the Wrong cheat at 0x140 must never appear.
		dat.putInt(code).putInt(12345).putInt(0x140).putInt(0);
		dat.putInt(code).putInt(~(int)crc.getValue()).putInt(0x160).putInt(0);
		dat.position(0x140);
		strings("Other revision");
		dat.putInt(1).put(new byte[32]);
		cheat(0, "Wrong", "", 1, 2);
		dat.position(0x160);
		strings("Test Game");
		// Six items follow, folders and cheats counted together: two folders and four cheats.
		dat.putInt(6).put(new byte[32]);
		// A folder word holds its cheat count in the low bits. This one has 0x11 in the top byte
		// and is listed with only one can be on, unlike Items with 0x10.
		dat.putInt(0x11000002);
		strings("Lives", "Pick one");
		cheat(0, "3 lives", "", 0x02000000, 3);
		cheat(0, "9 lives", "", 0x02000000, 9);
		dat.putInt(0x10000001);
		strings("Items", "");
		cheat(0, "All items", "Keep them", 0x02000010, 0xFF);
		// Moon jump falls outside the one-cheat Items folder, so it is listed under Assorted, and
		// its top byte of 1 has it on from the start.
		cheat(1, "Moon jump", "Hold A", 0x02000020, 1);
		try (FileOutputStream out = new FileOutputStream(new File(tmp.getRoot(), "usrcheat.dat"))) {
			out.write(dat.array(), 0, dat.position());
		}
		assertTrue(DraSticJNI.insertGame(rom, 0, false, -1));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Each visible row as its name (and note) text, "*" marking an on or an open icon. */
	private static List<String> rows(AdapterView<?> list) {
		// Idles first, so list changes posted by a click are laid out before the rows are read.
		idle();
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView name = row.findViewById(R.id.tw_cheatname);
			TextView note = row.findViewById(R.id.tw_cheatnote);
			ImageView icon = row.findViewById(R.id.iv_cheatenabled);
			// Folder rows have no cheat-name view, so their folder name, note and expand icon are
			// read instead.
			if (name == null) {
				name = row.findViewById(R.id.tw_cheatfolder);
				note = row.findViewById(R.id.tw_cheatfoldernote);
				icon = row.findViewById(R.id.iv_expandicon);
			}
			// Whether a row is on is judged by the drawable resource its icon was created from.
			int res = shadowOf(icon.getBackground()).getCreatedFromResId();
			boolean on = res == R.drawable.cheat_1 || res == R.drawable.ic_expand_less_black_18dp;
			out.add((on ? "*" : "") + name.getText() + (note != null && note.length() > 0 ? " (" + note.getText() + ")" : ""));
		}
		return out;
	}

	private static void click(AdapterView<?> list, int position) {
		list.performItemClick(list.getChildAt(position), position, position);
		idle();
	}

	@Test
	public void databaseCheatsAreListedByFolderAndSwitched() {
		ActivityController<Cheats> screen = Robolectric.buildActivity(Cheats.class).setup();
		AdapterView<?> list = screen.get().findViewById(R.id.cheatpicker);
		assertEquals("[Lives (Pick one - only one can be on), Items, Assorted]", rows(list).toString());

		click(list, 0);
		click(list, 1);
		assertEquals("[*Lives (Pick one - only one can be on), *3 lives, 9 lives, Items, Assorted]", rows(list).toString());
		// Turning on 9 lives turns 3 lives off in this one-only folder, and opening Assorted shows
		// Moon jump already on.
		click(list, 2);
		click(list, 4);
		assertEquals("[*Lives (Pick one - only one can be on), 3 lives, *9 lives, Items, *Assorted, *Moon jump (Hold A)]",
				rows(list).toString());
		screen.pause().stop().destroy();

		// A new screen keeps 9 lives on and Lives open, while Assorted shows closed again.
		screen = Robolectric.buildActivity(Cheats.class).setup();
		list = screen.get().findViewById(R.id.cheatpicker);
		assertEquals("[*Lives (Pick one - only one can be on), 3 lives, *9 lives, Items, Assorted]", rows(list).toString());

		screen.get().findViewById(R.id.btn_cheats_deselect_all).performClick();
		assertEquals("[Lives (Pick one - only one can be on), Items, Assorted]", rows(list).toString());
		// Deselect all clears the switches in the native shadow as well, not only in the rows.
		assertFalse(DraSticJNI.getCheatEnabled(3));
	}

	/** Opens the editor that the screen started, checking its mode. */
	private CheatEditor editor(Activity caller, int request) {
		// Takes the intent that the screen started for a result: CheatMode is 1 when adding and 2
		// when editing.
		Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
		assertEquals(request, intent.getIntExtra("CheatMode", 0));
		return Robolectric.buildActivity(CheatEditor.class, intent).setup().get();
	}

	private static void save(CheatEditor editor, String name, String code, boolean enabled) {
		// A null code leaves the loaded name and code untouched, so only the enable box changes.
		if (code != null) {
			((EditText)editor.findViewById(R.id.cheat_name)).setText(name);
			((EditText)editor.findViewById(R.id.cheat_code)).setText(code);
		}
		((CheckBox)editor.findViewById(R.id.cb_custom_cheat_enable)).setChecked(enabled);
		editor.findViewById(R.id.btn_cheat_save).performClick();
		idle();
	}

	@Test
	public void customCheatIsAddedEditedSwitchedOffAndRemoved() {
		ActivityController<CheatsCustom> first = Robolectric.buildActivity(CheatsCustom.class).setup();
		CheatsCustom screen = first.get();
		AdapterView<?> list = screen.findViewById(R.id.cheatpicker);
		screen.findViewById(R.id.btn_cheats_add).performClick();
		CheatEditor editor = editor(screen, 1);
		// Lowercase hex, CRLF, leading and repeated spaces and short values are all accepted,
		// giving the pairs checked below.
		save(editor, "Max money", "02000000 98967f\r\n 02000004  1", true);
		assertTrue(editor.isFinishing());
		// Robolectric does not carry the editor's result back to the list on its own, so the test
		// passes it in with the same request code.
		screen.onActivityResult(1, Activity.RESULT_OK, null);
		assertEquals("[*Max money]", rows(list).toString());
		first.pause().stop().destroy();
		assertArrayEquals(new int[] { 0x02000020, 1, 0x02000000, 0x98967F, 0x02000004, 1 }, ShadowDraSticJNI.cheatCodes);

		assertTrue(DraSticJNI.insertGame(rom, 0, false, -1));
		screen = Robolectric.buildActivity(CheatsCustom.class).setup().get();
		list = screen.findViewById(R.id.cheatpicker);
		assertEquals("[*Max money]", rows(list).toString());

		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		editor = editor(screen, 2);
		// Codes come back reformatted: eight uppercase hex digits per value, a space between the
		// two, and LF between lines.
		assertEquals("02000000 0098967F\n02000004 00000001", ((EditText)editor.findViewById(R.id.cheat_code)).getText().toString());
		save(editor, null, null, false);
		assertTrue(editor.isFinishing());
		screen.onActivityResult(2, Activity.RESULT_OK, null);
		assertEquals("[Max money]", rows(list).toString());
		click(list, 0);
		assertEquals("[*Max money]", rows(list).toString());

		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		editor = editor(screen, 2);
		editor.findViewById(R.id.btn_cheat_delete).performClick();
		// Delete asks for confirmation first, and the editor finishes only after the positive
		// button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(editor.isFinishing());
		assertTrue(DraSticJNI.insertGame(rom, 0, false, -1));
		screen.onActivityResult(2, Activity.RESULT_OK, null);
		assertEquals("[]", rows(list).toString());
	}

	@Test
	public void leavingCustomCheatsAppliesTheSwitchedOnesAndDeselectAll() {
		new File(tmp.getRoot(), "cheats").mkdirs();
		assertEquals(0, DraSticJNI.addCustomCheat("Have", new int[] { 0x02000000, 0xFFFF }, 2, false));
		ActivityController<CheatsCustom> screen = Robolectric.buildActivity(CheatsCustom.class).setup();
		AdapterView<?> list = screen.get().findViewById(R.id.cheatpicker);
		assertEquals("[Have]", rows(list).toString());
		click(list, 0);
		screen.pause().stop().destroy();
		assertArrayEquals(new int[] { 0x02000020, 1, 0x02000000, 0xFFFF }, ShadowDraSticJNI.cheatCodes);

		screen = Robolectric.buildActivity(CheatsCustom.class).setup();
		screen.get().findViewById(R.id.btn_cheats_deselect_all).performClick();
		// Deselect all on the custom screen drops only the custom codes.
		screen.pause().stop().destroy();
		assertArrayEquals(new int[] { 0x02000020, 1 }, ShadowDraSticJNI.cheatCodes); // Moon jump, from the database
	}

	@Test
	public void invalidAndDuplicateCodesAreRefused() {
		new File(tmp.getRoot(), "cheats").mkdirs();
		assertEquals(0, DraSticJNI.addCustomCheat("Have", new int[] { 0x02000000, 0xFFFF }, 2, false));
		Intent add = new Intent(RuntimeEnvironment.getApplication(), CheatEditor.class).putExtra("CheatMode", 1);
		CheatEditor editor = Robolectric.buildActivity(CheatEditor.class, add).setup().get();
		// Each input is refused with the same toast and keeps the editor open: three values on one
		// line, a non-hex digit, and an empty code.
		for (String bad : new String[] { "02000000 1 2", "0200000G 1", "" }) {
			save(editor, "Bad", bad, true);
			assertFalse(editor.isFinishing());
			assertEquals(editor.getString(R.string.str_gm_custom_invalid), ShadowToast.getTextOfLatestToast());
		}
		// Matches the codes of the existing Have cheat despite the zero padding and lowercase, so
		// a warning is shown.
		save(editor, "Again", "02000000 0000ffff", true);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(editor.getString(R.string.str_gm_custom_warning), shadowOf(warning).getMessage().toString());
		assertFalse(editor.isFinishing());
		// The neutral button closes the editor, yet the count stays at the one cheat added before.
		warning.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(editor.isFinishing());
		assertEquals(1, DraSticJNI.getCustomCheatCount());
	}
}
