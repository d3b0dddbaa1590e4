package com.aldetro.drastic.ui.input;

import android.view.KeyEvent;

import java.util.HashSet;
import java.util.Set;

/**
 * One per screen. A key that was already held when the screen opened (the press that opened it)
 * must not act here: its repeats and its release are swallowed (filter returns null). Every
 * other event passes unchanged.
 */
public class KeyEventFilter {

	private final Set<Integer> pressed = new HashSet<Integer>();

	public static KeyEventFilter getInstance() {
		return new KeyEventFilter();
	}

	public KeyEvent filter(KeyEvent event) {
		Integer key = event.getKeyCode();
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// A repeat without a recorded first press belongs to a key held before this filter
			// existed.
			if (event.getRepeatCount() == 0) {
				pressed.add(key);
			} else if (!pressed.contains(key)) {
				return null;
			}
		} else if (event.getAction() == KeyEvent.ACTION_UP) {
			// remove is false for a key whose press was not seen, so that release is dropped.
			// Actions other than down and up pass unchanged.
			if (!pressed.remove(key)) {
				return null;
			}
		}
		return event;
	}
}
