package com.aldetro.drastic.ui.input;

/**
 * The touch area of an on-screen button.
 */
public interface HitArea {
	/**
	 * x and y are in the same pixels the area was built with.
	 */
	boolean contains(int x, int y);
}
