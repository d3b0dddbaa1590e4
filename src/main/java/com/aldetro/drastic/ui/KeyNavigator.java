/*
 * Turns d-pad, keyboard and MOGA key presses into moving a highlight across one page of views and
 * clicking it. The navigator keeps only a page number and an index into that page's id row, and
 * current() looks the view up again by id on every call. MOGA key-downs go through the same
 * onKeyDown path as platform keys. The owner must pass its key events and its pause, resume and
 * destroy calls in for any of this to act.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import com.aldetro.drastic.ui.input.ControllerHelper;
import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;

/**
 * Key and MOGA navigation over a screen's buttons. Each row of ids is one page; the d-pad moves
 * the highlight over the visible, enabled views of the current page, confirm clicks the
 * highlighted one and back goes to the BackListener.
 */
public class KeyNavigator implements ControllerListener {

	private final Activity activity;
	private final int[][] ids;
	private final BackListener backListener;
	private Controller controller;
	private int page;
	/**
	 * -1 means nothing is highlighted; the first move then starts from one end of the row.
	 */
	private int index = -1;

	public KeyNavigator(Activity activity, int[][] ids, BackListener backListener) {
		this.activity = activity;
		this.ids = ids;
		this.backListener = backListener;
		// new Handler() binds to the constructing thread's looper, so MOGA callbacks arrive on
		// that thread.
		controller = Controller.getInstance(activity.getApplicationContext());
		if (ControllerHelper.isSupported(controller, activity.getApplicationContext())) {
			controller.setListener(this, new Handler());
		} else {
			// Without the MOGA service the controller is dropped, and every later use checks for
			// null.
			controller = null;
		}
	}

	public void setCurrentPage(int page) {
		// Out-of-range pages are ignored. The old highlight is cleared before the page changes,
		// because current() reads the page.
		if (page >= 0 && page < ids.length) {
			highlight(null);
			this.page = page;
			index = -1;
		}
	}

	public boolean onKeyDown(int keyCode) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				move(1);
				return true;
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_LEFT:
				move(-1);
				return true;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_BUTTON_A:
				View v = current();
				// With no highlight this returns false, so the key is reported as unhandled.
				return v != null && v.performClick();
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_BUTTON_B:
				backListener.onBack();
				return true;
		}
		return false;
	}

	public boolean onKeyUp(int keyCode) {
		// Only the back and B releases are claimed, matching the presses that went to the
		// listener.
		return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_BUTTON_B;
	}

	public boolean isMogaConnected() {
		return controller != null && controller.getState(Controller.STATE_CONNECTION) == Controller.ACTION_CONNECTED;
	}

	public boolean isMogaPro() {
		return controller != null && controller.getState(Controller.STATE_CURRENT_PRODUCT_VERSION) == Controller.ACTION_VERSION_MOGAPRO;
	}

	public void onPause() {
		if (controller != null) controller.onPause();
	}

	public void onResume() {
		if (controller != null) controller.onResume();
	}

	public void onDestroy() {
		if (controller != null) controller.exit();
		// Nulling after exit makes later pause, resume and state calls do nothing.
		controller = null;
	}

	private View current() {
		return index >= 0 ? activity.findViewById(ids[page][index]) : null;
	}

	private void move(int step) {
		int count = ids[page].length;
		// Example with 4 ids and no highlight: step 1 starts at -1 and tries 0 first; step -1
		// starts at 4 and tries 3 first.
		int next = index >= 0 ? index : (step > 0 ? -1 : count);
		for (int tries = 0; tries < count; tries++) {
			// Adding count keeps the remainder non-negative: index 0 with step -1 gives (0 - 1 +
			// 4) % 4 = 3. After count tries with nothing usable, the highlight stays where it was.
			next = (next + step + count) % count;
			View v = activity.findViewById(ids[page][next]);
			if (v != null && v.isShown() && v.isEnabled()) {
				// highlight runs before index changes, since it clears the old view through
				// current().
				highlight(v);
				index = next;
				return;
			}
		}
	}

	private void highlight(View v) {
		View old = current();
		if (old != null) old.setSelected(false);
		if (v != null) {
			v.setSelected(true);
			v.requestFocus();
		}
	}

	@Override
	public void onKeyEvent(com.bda.controller.KeyEvent event) {
		// Releases are dropped, and onKeyDown's result is ignored here.
		if (event.getAction() == com.bda.controller.KeyEvent.ACTION_DOWN) {
			onKeyDown(event.getKeyCode());
		}
	}

	@Override
	public void onMotionEvent(MotionEvent event) { }

	@Override
	public void onStateEvent(StateEvent event) { }
}
