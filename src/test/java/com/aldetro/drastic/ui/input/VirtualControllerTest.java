/*
 * Robolectric tests that feed touch events to VirtualController on an 800x480 landscape layout and
 * check the key and touch words its listener receives. pad builds the controller around the shared
 * Recorder, creates the button layout and places the DS screen at (200,0), 400x300 in size. In
 * these tests action 0 presses, 1 slides and 2 releases.
 */
package com.aldetro.drastic.ui.input;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.aldetro.drastic.data.ButtonLayout;
import com.aldetro.drastic.data.EmuSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class VirtualControllerTest {

	private final Recorder rec = new Recorder();
	private ButtonLayout layout;

	private VirtualController pad(boolean noDiagonals) {
		Context context = RuntimeEnvironment.getApplication();
		EmuSettings.loadSettings(context);
		EmuSettings.noDiagonals = noDiagonals;
		VirtualController vc = new VirtualController(rec);
		layout = VirtualController.createLayout(context, 800, 480, false);
		vc.configure(context, 0, 1248, 800, 480, layout, false, 0);
		vc.setScreenRect(200, 0, 400, 300, false);
		return vc;
	}

	private void touch(VirtualController vc, int action, int x, int y) {
		TouchEvent e = new TouchEvent();
		e.action = action;
		e.x = x;
		e.y = y;
		e.pointerId = 0;
		vc.onTouch(e);
	}

	@Test
	public void buttonsAndTheScreenSendKeysAndTouch() {
		VirtualController vc = pad(false);
		// The A button is the right one of the face cluster, whose x,y is its centre.
		int third = layout.faceButtons.width / 3;
		// A third of the cluster's width right of centre lands on A, whose key bit is 0x10.
		touch(vc, 0, layout.faceButtons.x + third, layout.faceButtons.y);
		assertEquals(0x10, rec.keys);
		touch(vc, 2, layout.faceButtons.x + third, layout.faceButtons.y);
		assertEquals(0, rec.keys);

		// The screen is 400x300 at (200,0): (300,150) is DS pixel (64,96), touch bit 31 set.
		touch(vc, 0, 300, 150);
		// x is (300-200)/400 of 256, so 64; y is 150/300 of 192, so 96; they are packed as x<<16 |
		// y, and MIN_VALUE is bit 31 alone.
		assertEquals(Integer.MIN_VALUE, rec.keys);
		assertEquals(64 << 16 | 96, rec.touch);
		touch(vc, 2, 300, 150);
		assertEquals(0, rec.keys);
		assertEquals(0, rec.touch);
	}

	@Test
	public void dpadArmsGiveDirectionsAndDiagonalsOnlyWhenAllowed() {
		for (boolean noDiagonals : new boolean[] { false, true }) {
			VirtualController vc = pad(noDiagonals);
			float third = layout.dpad.width / 3f;
			int cx = layout.dpad.x + layout.dpad.width / 2;
			int cy = layout.dpad.y + layout.dpad.height / 2;
			touch(vc, 0, cx - (int)third, cy);
			assertEquals(0x04, rec.keys); // left
			touch(vc, 2, cx - (int)third, cy);
			// Up, leaning right: a diagonal only when diagonals are on.
			touch(vc, 0, cx + (int)(third * 0.54f), cy - (int)(third * 0.7f));
			// The press is about 38 degrees right of straight up (0.54 against 0.7 of a third);
			// the tests expect up plus right, 0x09, with diagonals, and up alone otherwise.
			assertEquals(noDiagonals ? 0x01 : 0x09, rec.keys);
			// Action 1 slides the same pointer onto the down arm, which replaces the earlier keys.
			touch(vc, 1, cx, cy + (int)third);
			assertEquals(0x02, rec.keys); // slid down
			touch(vc, 2, cx, cy + (int)third);
			assertEquals(0, rec.keys);
		}
	}

	/** The pad's listener: the keys and touch it was last sent. */
	public static class Recorder implements ControllerListener {
		/**
		 * Both start at -1, so a test can tell a missing call from one that sent zero.
		 */
		public int keys = -1;
		public int touch = -1;
		public void sendInput(int k, int t) {
			keys = k;
			touch = t;
		}
		public void swapScreens() { }
		public void halfSwapScreens() { }
		public void quickSave() { }
		public void quickLoad() { }
		public void openMenu() { }
		public void setFastForward(boolean enabled) { }
		public void setAutoFire(int mask) { }
		public void onCustomFunction6() { }
		public void onCustomFunction8() { }
	}
}
