/* Stand-in for the MOGA controller SDK's key event: an action and one of Android's key codes. */
package com.bda.controller;

public class KeyEvent {
	public static final int ACTION_DOWN = android.view.KeyEvent.ACTION_DOWN;
	public static final int KEYCODE_DPAD_UP = android.view.KeyEvent.KEYCODE_DPAD_UP;
	public static final int KEYCODE_DPAD_DOWN = android.view.KeyEvent.KEYCODE_DPAD_DOWN;
	public static final int KEYCODE_DPAD_LEFT = android.view.KeyEvent.KEYCODE_DPAD_LEFT;
	public static final int KEYCODE_DPAD_RIGHT = android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
	public static final int KEYCODE_BUTTON_A = android.view.KeyEvent.KEYCODE_BUTTON_A;
	public static final int KEYCODE_BUTTON_B = android.view.KeyEvent.KEYCODE_BUTTON_B;

	private int action;
	private int keyCode;

	public int getAction() {
		return action;
	}

	public int getKeyCode() {
		return keyCode;
	}
}
