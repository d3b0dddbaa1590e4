/*
 * Drives the layout customizer through a Robolectric activity by replaying touch events on the
 * window and clicking its buttons, then checks what it saves. One test moves the bottom screen and
 * the d-pad, resizes the d-pad and saves a default layout. It then saves a per-game layout,
 * reopens the activity to check it, and feeds that layout to a VirtualController to confirm a
 * touch on the moved pad's left arm presses Left. Another test saves a default and a per-game
 * layout through LayoutEditor and checks that deleting the game file brings the default back. The
 * helpers need setUp's settings, so the config files land in the temporary folder.
 */
package com.aldetro.drastic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.aldetro.drastic.LayoutEditor;
import com.aldetro.drastic.data.ButtonLayout;
import com.aldetro.drastic.data.EmuSettings;
import com.aldetro.drastic.data.LayoutExtras;
import com.aldetro.drastic.data.ScreenLayout;
import com.aldetro.drastic.ui.input.TouchEvent;
import com.aldetro.drastic.ui.input.VirtualController;
import com.aldetro.drastic.ui.input.VirtualControllerTest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import nds.tszyjddgj.R;

/**
 * The qualifier gives an 800 by 480 landscape display, the same size the LayoutEditor instances
 * below are built with.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class CustomizerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Context context;
	private File config;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		EmuSettings.loadSettings(context);
		// Every layout file is written under the temporary folder, so no test sees another's
		// saves.
		EmuSettings.systemPath = tmp.getRoot().getAbsolutePath();
		// The per-game file name comes from this game path, which is why the tests look for
		// LC_0_Game.dat.
		EmuSettings.lastGamePath = EmuSettings.systemPath + "/Game.nds";
		EmuSettings.smartEdit = false;
		config = new File(tmp.getRoot(), "config");
	}

	private Customizer open() {
		// Layout 0 is the only layout the tests edit; setup() runs the activity through create,
		// start and resume so its views are laid out.
		Intent intent = new Intent(context, Customizer.class).putExtra("LAYOUT", 0);
		return Robolectric.buildActivity(Customizer.class, intent).setup().get();
	}

	/** The first control view is the d-pad. */
	private static RelativeLayout.LayoutParams dpad(Customizer c) {
		return (RelativeLayout.LayoutParams)c.findViewById(R.id.layoutctrlimg).getLayoutParams();
	}

	/** The view added after the top screen. */
	private static View bottomScreen(Customizer c) {
		// The parent of the top screen's image is the top screen view, and the bottom screen is
		// the next child of that view's parent.
		View top = (View)c.findViewById(R.id.layoutscreenimg).getParent();
		ViewGroup root = (ViewGroup)top.getParent();
		return root.getChildAt(root.indexOfChild(top) + 1);
	}

	private static void touch(Customizer c, int action, int x, int y) {
		c.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** Drags a view to (x, y) with touches on the window: the first touch selects, the second drags (grabbed at 10,10). */
	private static void drag(Customizer c, View view, int x, int y) throws InterruptedException {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)view.getLayoutParams();
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Moving the finger by the gap between the current margins and the target lands the view
		// at (x, y); with bottomX = leftMargin - 30, dx is -30.
		int dx = x - lp.leftMargin, dy = y - lp.topMargin;
		// The first down and up only select the view under the finger.
		touch(c, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10);
		touch(c, MotionEvent.ACTION_UP, at[0] + 10, at[1] + 10);
		// A second tap of a screen within 250 ms would fit it to the display instead.
		Thread.sleep(250);
		// The second press grabs the selected view at the same point, and the move carries it by
		// dx, dy.
		touch(c, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10);
		touch(c, MotionEvent.ACTION_MOVE, at[0] + 10 + dx, at[1] + 10 + dy);
		touch(c, MotionEvent.ACTION_UP, at[0] + 10 + dx, at[1] + 10 + dy);
	}

	private static void dragDpad(Customizer c, int x, int y) throws InterruptedException {
		c.findViewById(R.id.btn_editctrl).performClick();
		drag(c, c.findViewById(R.id.layoutctrlimg), x, y);
	}

	@Test
	public void screenAndControlAreDraggedResizedSavedAndLoadedBack() throws InterruptedException {
		Customizer c = open();
		// The bottom screen moves by exactly the finger's move.
		RelativeLayout.LayoutParams bottom = (RelativeLayout.LayoutParams)bottomScreen(c).getLayoutParams();
		// Targets taken relative to the current margins, so the check holds whatever the default
		// position is.
		int bottomX = bottom.leftMargin - 30, bottomY = bottom.topMargin + 20;
		drag(c, bottomScreen(c), bottomX, bottomY);
		dragDpad(c, 100, 50);
		// Resize mode opens the size bar; the new size is applied by the OK click that follows.
		c.findViewById(R.id.btn_ctrlresize).performClick();
		// A quarter of the 480 px display height.
		c.onProgressChanged((SeekBar)c.findViewById(R.id.sb_screensize), 250, true);
		c.findViewById(R.id.btn_resizeok_ctrl).performClick();
		c.findViewById(R.id.btn_ctrlok).performClick();
		// Saving the default ends the activity, which the next assertion confirms.
		c.findViewById(R.id.btn_savedefault).performClick();
		assertTrue(c.isFinishing());
		ScreenLayout saved = new ScreenLayout();
		// false reads the default layout 0, not the per-game one.
		EmuSettings.loadLayoutConfig(0, saved, new ButtonLayout(), false, new LayoutExtras());
		assertEquals(bottomX, saved.secondary.x);
		assertEquals(bottomY, saved.secondary.y);

		// The second session starts from the default just saved, with the resized d-pad.
		c = open();
		dragDpad(c, 200, 100);
		c.findViewById(R.id.btn_ctrlok).performClick();
		c.findViewById(R.id.btn_saveforgame).performClick();
		assertTrue(new File(config, "LC_0_Game.dat").exists());

		// A third session loads the per-game layout: the position from the second drag and the
		// width of 120 set by the first session's resize.
		RelativeLayout.LayoutParams lp = dpad(open());
		assertEquals(200, lp.leftMargin);
		assertEquals(100, lp.topMargin);
		assertEquals(120, lp.width);

		// The pad drawn in game: the left arm of the moved d-pad presses Left.
		LayoutEditor editor = new LayoutEditor(context, 800, 480, false);
		editor.loadLayout(0, true);
		VirtualControllerTest.Recorder rec = new VirtualControllerTest.Recorder();
		VirtualController vc = new VirtualController(rec);
		// configure takes the loaded button layout and the same 800 by 480 display.
		vc.configure(context, 0, 1248, 800, 480, editor.getButtonLayout(), false, 0);
		// A 10 by 10 screen area at the origin, well away from the pad at 200, 100.
		vc.setScreenRect(0, 0, 10, 10, false);
		TouchEvent e = new TouchEvent();
		// With the pad at (200, 100) and 120 px wide, the point (220, 160) is 20 px in from its
		// left edge and 60 px down, half its height.
		e.x = 200 + 20;
		e.y = 100 + 60;
		vc.onTouch(e);
		assertEquals(0x04, rec.keys);
	}

	@Test
	public void deletingTheGameLayoutFallsBackToTheDefault() {
		// The default layout gets the d-pad at x 30 and the per-game layout gets it at 300, so the
		// two can be told apart.
		LayoutEditor editor = new LayoutEditor(context, 800, 480, false);
		editor.loadDefaultLayout(0);
		editor.getButtonLayout().dpad.x = 30;
		editor.saveLayout(false, 0);
		editor.getButtonLayout().dpad.x = 300;
		editor.saveLayout(true, 0);

		Customizer c = open();
		// With both files present, the per-game layout is the one shown.
		assertEquals(300, dpad(c).leftMargin);
		// Deleting removes the game file and reloads the default in the same open activity.
		c.findViewById(R.id.btn_deleteforgame).performClick();
		assertFalse(new File(config, "LC_0_Game.dat").exists());
		assertEquals(30, dpad(c).leftMargin);
	}
}
