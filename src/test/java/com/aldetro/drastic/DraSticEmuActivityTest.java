/*
 * A Robolectric test of the emulator screen on an 800x480 dp landscape screen, with a GLES20
 * shadow that keeps the last turned model matrix. In one run it presses the virtual A button by
 * touch, presses a mapped hardware button, moves a hat inside the radial menu and opens the game
 * menu with the menu key. Engine effects are read from the static fields of ShadowDraSticJNI. The
 * activity is finished and torn down in finally.
 */
package com.aldetro.drastic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.opengl.GLES20;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.aldetro.drastic.data.ButtonLayout;
import com.aldetro.drastic.data.EmuSettings;
import com.aldetro.drastic.stub.ShadowDraSticJNI;
import com.aldetro.drastic.ui.GameMenu;
import com.aldetro.drastic.ui.IconCacheActivityTest;
import com.aldetro.drastic.ui.input.VirtualController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import nds.tszyjddgj.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land", shadows = DraSticEmuActivityTest.TurnedGL.class)
public class DraSticEmuActivityTest {

	/** Keeps the last turned model matrix the view hands to GL. */
	@Implements(GLES20.class)
	public static class TurnedGL extends ShadowGLES20 {
		static float[] turned;

		@Implementation
		protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] m, int offset) {
			// A z rotation by angle a puts sin a at m[1], so unturned matrices (0 there) are
			// skipped; a clockwise quarter turn gives -1, as the radial menu check expects.
			if (m[1] != 0)
				turned = m.clone();
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void touch(DraSticEmuActivity a, int action, int x, int y) {
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	private static void key(DraSticEmuActivity a, int action, int keyCode) {
		a.dispatchKeyEvent(new KeyEvent(action, keyCode));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void touchedAndMappedButtonsReachTheEngineAndTheMenuExitEndsTheGame() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		EmuSettings.loadSettings(app);
		// Points the system folder at the temporary folder so no real storage is touched.
		EmuSettings.systemPath = tmp.getRoot().getPath();
		EmuSettings.initialized = true;
		File rom = tmp.newFile("game.nds");
		IconCacheActivityTest.writeRom(rom, "Game");
		EmuSettings.setGamePath(rom.getPath(), app);
		EmuSettings.setKeyMapId(0);
		// Maps hardware BUTTON_A, under key map slot 0 with device name Pad, to the same bit the
		// touch sends.
		EmuSettings.setKeyMapping(3, KeyEvent.KEYCODE_BUTTON_A, "Pad");

		Intent intent = new Intent(app, DraSticEmuActivity.class).putExtra("GAMEPATH", rom.getPath());
		ActivityController<DraSticEmuActivity> controller = Robolectric.buildActivity(DraSticEmuActivity.class, intent).setup();
		DraSticEmuActivity a = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		try {
			// The A button is the right one of the face cluster, whose x,y is its centre.
			View view = a.findViewById(R.id.glview);
			View window = a.getWindow().getDecorView();
			// The GL view must fill the window, so a layout made from the view's size matches the
			// one the activity uses.
			assertEquals(window.getWidth() + "x" + window.getHeight(), view.getWidth() + "x" + view.getHeight());
			ButtonLayout pad = VirtualController.createLayout(app, view.getWidth(), view.getHeight(), false);
			int x = pad.faceButtons.x + pad.faceButtons.width / 3, y = pad.faceButtons.y;
			touch(a, MotionEvent.ACTION_DOWN, x, y);
			assertEquals(0x10, ShadowDraSticJNI.inputKeys);
			touch(a, MotionEvent.ACTION_UP, x, y);
			// Releasing clears the bit, and the mapped key below must set and clear the same bit.
			assertEquals(0, ShadowDraSticJNI.inputKeys);

			key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
			assertEquals(0x10, ShadowDraSticJNI.inputKeys);
			key(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A);
			assertEquals(0, ShadowDraSticJNI.inputKeys);

			// In the radial menu the hat pushed up (negative y) selects the north sector; its
			// highlight, drawn on the west sector unturned, turns a quarter clockwise onto it.
			DraSticGlView glView = (DraSticGlView) view;
			glView.openMenu();
			MotionEvent.PointerCoords hat = new MotionEvent.PointerCoords();
			hat.setAxisValue(MotionEvent.AXIS_HAT_Y, -1);
			// A joystick-source move with one pointer whose hat Y axis is -1.
			a.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] { new MotionEvent.PointerProperties() }, new MotionEvent.PointerCoords[] { hat }, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0));
			// Draws one frame on the test thread so the menu's matrices reach the GL shadow.
			glView.onDrawFrame(null);
			assertEquals(-1, TurnedGL.turned[1], 1e-6);
			glView.dismiss();

			// The menu key opens the game menu (not within a second of the start); its exit ends the game.
			Thread.sleep(1000);
			assertEquals(rom.getPath(), ShadowDraSticJNI.romPath);
			key(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
			// Idles 50 ms so the game menu, started on the key press, is launched.
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			ShadowActivity.IntentForResult menu = shadowOf(a).getNextStartedActivityForResult();
			assertEquals(GameMenu.class.getName(), menu.intent.getComponent().getClassName());
			assertEquals(4, menu.requestCode);
			// Passing GameMenu's result 4105 back must finish the emulator and hand the same code
			// on as its own result.
			shadowOf(a).receiveResult(menu.intent, 4105, new Intent());
			assertTrue(a.isFinishing());
			assertEquals(4105, shadowOf(a).getResultCode());
		} finally {
			// Finished and torn down even after a failure, so the emulator does not outlive the
			// test.
			a.finish();
			controller.pause().stop().destroy();
		}
	}
}
