package com.aldetro.drastic.data;

/**
 * One on-screen control or screen: position and size in pixels, and whether it is shown.
 */
public class ControlRect {
	public int x;
	public int y;
	public int width;
	public int height;
	public boolean enabled = true;
}
