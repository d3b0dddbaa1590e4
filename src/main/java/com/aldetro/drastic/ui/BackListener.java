package com.aldetro.drastic.ui;

/**
 * Called by KeyNavigator when the back key is pressed.
 */
public interface BackListener {
	/**
	 * Runs on key-down of KEYCODE_BACK or BUTTON_B, whether the key comes from Android or from a
	 * MOGA.
	 */
	void onBack();
}
