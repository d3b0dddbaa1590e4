package com.aldetro.drastic.ui.input;

/**
 * A rectangle clipped to a circle: a d-pad arm that ends at the pad's round edge.
 */
public class CircleClippedRect extends RectArea {
	private final TouchRegion circle;

	public CircleClippedRect(int left, int top, int right, int bottom, int centerX, int centerY, int radius) {
		super(left, top, right, bottom);
		circle = new TouchRegion(centerX, centerY, radius);
	}

	@Override
	public boolean contains(int x, int y) {
		// Both tests must hold, so the rectangle's corners beyond the circle do not hit.
		return super.contains(x, y) && circle.contains(x, y);
	}
}
