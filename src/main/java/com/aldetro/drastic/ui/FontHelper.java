package com.aldetro.drastic.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The one typeface of the app's screens, and a helper that sets it on a whole view tree.
 */
public class FontHelper {

	private static Typeface typeface;

	public static Typeface getTypeface(Context context) {
		// Created on first use, then shared by every caller.
		if (typeface == null) {
			typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD);
		}
		return typeface;
	}

	/**
	 * Walks the whole tree, entering nested groups as they come. A null group does nothing.
	 */
	public static void applyTypeface(Typeface face, ViewGroup group) {
		if (group == null) {
			return;
		}
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			// ViewGroup is tested first, so only leaf TextViews get the face. Buttons count, since
			// they are TextViews.
			if (child instanceof ViewGroup) {
				applyTypeface(face, (ViewGroup)child);
			} else if (child instanceof TextView) {
				((TextView)child).setTypeface(face);
			}
		}
	}
}
