/*
 * Drives CustomizerTV with bare key events. A start menu picks which saved copy of layout 0 to
 * edit, R1 grows the selected screen by a pixel, and Back opens an end menu whose entry 0 saves
 * the default and entry 1 the game's copy. Menus are answered on the latest AlertDialog, so each
 * one must already be showing. D-pad movement runs on its own loop, which is why the tests wait in
 * real time before reading positions.
 */
package com.aldetro.drastic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.aldetro.drastic.LayoutEditor;
import com.aldetro.drastic.data.ButtonLayout;
import com.aldetro.drastic.data.EmuSettings;
import com.aldetro.drastic.data.LayoutExtras;
import com.aldetro.drastic.data.ScreenLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Map;

import nds.tszyjddgj.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class CustomizerTVTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Opens the editor of layout 0 and picks a start menu entry. */
	private CustomizerTV open(int choice) {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(context, CustomizerTV.class).putExtra("LAYOUT", 0);
		CustomizerTV tv = Robolectric.buildActivity(CustomizerTV.class, intent).setup().get();
		shadowOf((AlertDialog)ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		return tv;
	}

	/** Grows the selected screen by one pixel, leaves and picks an end menu entry. */
	private static void growAndLeave(CustomizerTV tv, int choice) {
		tv.onKeyDown(KeyEvent.KEYCODE_BUTTON_R1, null);
		tv.onKeyUp(KeyEvent.KEYCODE_BACK, null);
		shadowOf((AlertDialog)ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		assertTrue(tv.isFinishing());
	}

	/** Lets the editor's input loop run for 50 ticks of 20 ms and gives the screen's left edge. */
	private static int leftAfterInputLoop(View screen) throws InterruptedException {
		// Real time is needed because the loop runs on its own thread. Idling then runs whatever
		// it left queued on the main looper.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		return ((ViewGroup.MarginLayoutParams)screen.getLayoutParams()).leftMargin;
	}

	private static ScreenLayout saved(boolean forGame) {
		ScreenLayout s = new ScreenLayout();
		// With forGame true, a missing game file falls back to the default layout.
		EmuSettings.loadLayoutConfig(0, s, new ButtonLayout(), forGame, new LayoutExtras());
		return s;
	}

	@Test
	public void startMenuEditsTheDefaultAndTheAlternateLayout() throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		EmuSettings.loadSettings(context);
		EmuSettings.systemPath = tmp.getRoot().getAbsolutePath();
		EmuSettings.lastGamePath = EmuSettings.systemPath + "/Game.nds";
		// Saves a default with x 10 and a game copy with x 50, so the start menu offers both and
		// each save can be told apart.
		LayoutEditor editor = new LayoutEditor(context, 800, 480, true);
		editor.loadDefaultLayout(0);
		int width = editor.getScreenLayout().primary.width;
		editor.getScreenLayout().primary.x = 10;
		editor.saveLayout(false, 0);
		editor.getScreenLayout().primary.x = 50;
		editor.saveLayout(true, 0);

		CustomizerTV tv = open(1);
		// A D-pad arrow moves the selected screen while it is held, and stops once it is up.
		View top = (View)tv.findViewById(R.id.layoutscreenimg).getParent();
		tv.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
		// After the key is held for a second, the screen has moved right of its saved x of 10.
		assertTrue(leftAfterInputLoop(top) > 10);
		tv.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, null);
		int released = leftAfterInputLoop(top);
		// Two reads a second apart agree, so movement stopped when the key came up.
		assertEquals(released, leftAfterInputLoop(top));
		growAndLeave(tv, 0);
		// End-menu entry 0 saved the default with the final position and one pixel more width.
		assertEquals(released, saved(false).primary.x);
		assertEquals(width + 1, saved(false).primary.width);

		tv = open(2);
		growAndLeave(tv, 1);
		// The game copy keeps its x of 50 and gains only the width.
		assertEquals(50, saved(true).primary.x);
		assertEquals(width + 1, saved(true).primary.width);

		// Without a default layout its entry is left out, and entry 1 is the game's layout.
		new File(tmp.getRoot(), "config/LC_0.dat").delete();
		tv = open(1);
		growAndLeave(tv, 1);
		// Grown again from width + 1, so the game file now holds width + 2.
		assertEquals(width + 2, saved(true).primary.width);
	}

	@Test
	public void destroyedEditorEndsItsInputLoop() {
		EmuSettings.loadSettings(RuntimeEnvironment.getApplication());
		EmuSettings.systemPath = tmp.getRoot().getAbsolutePath();
		EmuSettings.lastGamePath = EmuSettings.systemPath + "/Game.nds";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomizerTV.class).putExtra("LAYOUT", 0);
		// Left by Home and then ended by the system, not through the exit menu.
		Robolectric.buildActivity(CustomizerTV.class, intent).setup().pause().stop().destroy();
		// Every live thread is checked right after destroy, so the input loop must already have
		// ended. No frame may come from a nested or anonymous class of CustomizerTV.
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement f : t.getValue())
				assertFalse(t.getKey().getName(), f.getClassName().startsWith(CustomizerTV.class.getName() + "$"));
	}
}
