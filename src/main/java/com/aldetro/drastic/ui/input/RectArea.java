/*
 * A rectangular hit area; subclasses read the edges to narrow the test further.
 */
package com.aldetro.drastic.ui.input;

/**
 * A rectangle, edges included.
 */
public class RectArea implements HitArea {
	protected final int left;
	protected final int top;
	protected final int right;
	protected final int bottom;

	public RectArea(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	@Override
	public boolean contains(int x, int y) {
		// Inclusive edges: left 0 and right 10 cover 11 columns.
		return x >= left && x <= right && y >= top && y <= bottom;
	}
}
