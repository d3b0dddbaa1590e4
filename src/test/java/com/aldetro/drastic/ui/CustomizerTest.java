package com.aldetro.drastic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.aldetro.drastic.LayoutEditor;
import com.aldetro.drastic.data.EmuSettings;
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
		EmuSettings.systemPath = tmp.getRoot().getAbsolutePath();
		EmuSettings.lastGamePath = EmuSettings.systemPath + "/Game.nds";
		EmuSettings.smartEdit = false;
		config = new File(tmp.getRoot(), "config");
	}

	private Customizer open() {
		Intent intent = new Intent(context, Customizer.class).putExtra("LAYOUT", 0);
		return Robolectric.buildActivity(Customizer.class, intent).setup().get();
	}

	/** The first control view is the d-pad. */
	private static RelativeLayout.LayoutParams dpad(Customizer c) {
		return (RelativeLayout.LayoutParams)c.findViewById(R.id.layoutctrlimg).getLayoutParams();
	}

	private static void drag(Customizer c, int x, int y) {
		c.findViewById(R.id.btn_editctrl).performClick();
		View dpad = c.findViewById(R.id.layoutctrlimg);
		// The first touch selects, the second drags (grabbed at 10,10).
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN }) {
			dpad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
		}
		dpad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + 10, y + 10, 0));
		dpad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + 10, y + 10, 0));
	}

	@Test
	public void controlIsDraggedResizedSavedAndLoadedBack() {
		Customizer c = open();
		drag(c, 100, 50);
		c.findViewById(R.id.btn_ctrlresize).performClick();
		// A quarter of the 480 px display height.
		c.onProgressChanged((SeekBar)c.findViewById(R.id.sb_screensize), 250, true);
		c.findViewById(R.id.btn_resizeok_ctrl).performClick();
		c.findViewById(R.id.btn_ctrlok).performClick();
		c.findViewById(R.id.btn_savedefault).performClick();
		assertTrue(c.isFinishing());
		assertTrue(new File(config, "LC_0.dat").exists());

		c = open();
		drag(c, 200, 100);
		c.findViewById(R.id.btn_ctrlok).performClick();
		c.findViewById(R.id.btn_saveforgame).performClick();
		assertTrue(new File(config, "LC_0_Game.dat").exists());

		RelativeLayout.LayoutParams lp = dpad(open());
		assertEquals(200, lp.leftMargin);
		assertEquals(100, lp.topMargin);
		assertEquals(120, lp.width);

		// The pad drawn in game: the left arm of the moved d-pad presses Left.
		LayoutEditor editor = new LayoutEditor(context, 800, 480, false);
		editor.loadLayout(0, true);
		VirtualControllerTest.Recorder rec = new VirtualControllerTest.Recorder();
		VirtualController vc = new VirtualController(rec);
		vc.configure(context, 0, 1248, 800, 480, editor.getButtonLayout(), false, 0);
		vc.setScreenRect(0, 0, 10, 10, false);
		TouchEvent e = new TouchEvent();
		e.x = 200 + 20;
		e.y = 100 + 60;
		vc.onTouch(e);
		assertEquals(0x04, rec.keys);
	}

	@Test
	public void deletingTheGameLayoutFallsBackToTheDefault() {
		LayoutEditor editor = new LayoutEditor(context, 800, 480, false);
		editor.loadDefaultLayout(0);
		editor.getButtonLayout().dpad.x = 30;
		editor.saveLayout(false, 0);
		editor.getButtonLayout().dpad.x = 300;
		editor.saveLayout(true, 0);

		Customizer c = open();
		assertEquals(300, dpad(c).leftMargin);
		c.findViewById(R.id.btn_deleteforgame).performClick();
		assertFalse(new File(config, "LC_0_Game.dat").exists());
		assertEquals(30, dpad(c).leftMargin);
	}
}
