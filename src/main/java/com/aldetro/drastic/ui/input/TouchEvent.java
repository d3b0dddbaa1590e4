package com.aldetro.drastic.ui.input;

/**
 * One pointer of a touch, in view pixels. action: 0 down, 1 move, 2 pointer up, 3 up or cancel.
 */
public class TouchEvent {
	public int action;
	/**
	 * View pixels, not the DS pixels that ControllerListener.sendInput takes.
	 */
	public int x;
	public int y;
	public int pointerId;
}
