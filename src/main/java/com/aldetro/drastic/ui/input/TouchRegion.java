package com.aldetro.drastic.ui.input;

/**
 * A circle: a point hits when it lies within radius of the centre.
 */
public class TouchRegion implements HitArea {
	private final int centerX;
	private final int centerY;
	private final int radius;

	public TouchRegion(int centerX, int centerY, int radius) {
		this.centerX = centerX;
		this.centerY = centerY;
		this.radius = radius;
	}

	@Override
	public boolean contains(int x, int y) {
		// long keeps the squares from overflowing. A dx of 50000 squared is 2.5 billion, beyond
		// int.
		long dx = x - centerX;
		long dy = y - centerY;
		return dx * dx + dy * dy <= (long)radius * radius;
	}
}
