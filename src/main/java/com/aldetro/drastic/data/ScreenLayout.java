package com.aldetro.drastic.data;

/**
 * Where the two DS screens are drawn. hasSecondary: the layout shows the second screen too.
 */
public class ScreenLayout {
	public ControlRect primary = new ControlRect();
	public ControlRect secondary = new ControlRect();
	public boolean hasSecondary;

	/**
	 * Same screen rectangles; the second one counts only where the layout has it.
	 */
	public boolean isSameAs(ScreenLayout other) {
		return other != null && hasSecondary == other.hasSecondary && same(primary, other.primary)
				&& (!hasSecondary || same(secondary, other.secondary));
	}

	private static boolean same(ControlRect a, ControlRect b) {
		return a.x == b.x && a.y == b.y && a.width == b.width && a.height == b.height;
	}
}
