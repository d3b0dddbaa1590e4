package com.aldetro.drastic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.aldetro.drastic.data.ButtonLayout;
import com.aldetro.drastic.data.ControlRect;
import com.aldetro.drastic.data.EmuSettings;
import com.aldetro.drastic.data.LayoutExtras;
import com.aldetro.drastic.data.ScreenLayout;
import com.aldetro.drastic.ui.input.VirtualController;

import java.io.File;

/**
 * The layout being edited by Customizer and CustomizerTV: screens, touch controls and background
 * of one layout id, read from and written to the layout files of EmuSettings. Layout ids: 0 two
 * screens side by side, 1 a large and a small screen, 2 portrait, stacked, 3 one screen at 4:3,
 * 4 one screen filling the display, 5 and 6 two rotated screens side by side (TV).
 */
public class LayoutEditor {

	private final Context context;
	private final int screenWidth;
	private final int screenHeight;
	private ScreenLayout screenLayout;
	private ButtonLayout buttonLayout;
	private LayoutExtras extras;

	/**
	 * width and height are the display in pixels. The gamepad editor (isTv) edits the same files.
	 */
	public LayoutEditor(Context context, int width, int height, boolean isTv) {
		this.context = context;
		screenWidth = width;
		screenHeight = height;
		loadDefaultLayout(0);
	}

	/**
	 * The game's file (forGame) or else the default file, over the defaults of the layout id.
	 */
	public void loadLayout(int id, boolean forGame) {
		loadDefaultLayout(id);
		EmuSettings.loadLayoutConfig(id, screenLayout, buttonLayout, forGame, extras);
	}

	/**
	 * The built-in layout: screens placed for the id, controls from VirtualController, and no
	 * background.
	 */
	public void loadDefaultLayout(int id) {
		int w = screenWidth;
		int h = screenHeight;
		screenLayout = new ScreenLayout();
		extras = new LayoutExtras();
		buttonLayout = VirtualController.createLayout(context, w, h, id == 2);
		switch (id) {
		case 1:
			// The large screen on the left, the small one (a quarter of the width) top right.
			setRect(screenLayout.secondary, w - w / 4, 0, w / 4, w * 3 / 16);
			fit4by3(screenLayout.primary, 0, 0, w - w / 4, h);
			screenLayout.hasSecondary = true;
			break;
		case 2:
			fit4by3(screenLayout.primary, 0, 0, w, h / 2);
			fit4by3(screenLayout.secondary, 0, h / 2, w, h / 2);
			screenLayout.primary.y = h / 2 - screenLayout.primary.height;
			screenLayout.secondary.y = h / 2;
			screenLayout.hasSecondary = true;
			break;
		case 3:
			fit4by3(screenLayout.primary, 0, 0, w, h);
			break;
		case 4:
			setRect(screenLayout.primary, 0, 0, w, h);
			break;
		case 5:
		case 6:
			// Each screen turned on its side: 3 wide for 4 high.
			int rh = Math.min(h, w / 2 * 4 / 3);
			int rw = rh * 3 / 4;
			setRect(screenLayout.primary, w / 2 - rw, (h - rh) / 2, rw, rh);
			setRect(screenLayout.secondary, w / 2, (h - rh) / 2, rw, rh);
			screenLayout.hasSecondary = true;
			break;
		default:
			fit4by3(screenLayout.primary, 0, 0, w / 2, h);
			fit4by3(screenLayout.secondary, w / 2, 0, w / 2, h);
			screenLayout.primary.x = w / 2 - screenLayout.primary.width;
			screenLayout.secondary.x = w / 2;
			screenLayout.hasSecondary = true;
			break;
		}
	}

	private static void setRect(ControlRect r, int x, int y, int w, int h) {
		r.x = x;
		r.y = y;
		r.width = w;
		r.height = h;
	}

	/**
	 * The largest 4:3 rectangle centred in the given area.
	 */
	private static void fit4by3(ControlRect r, int x, int y, int w, int h) {
		int fw = Math.min(w, h * 4 / 3);
		int fh = fw * 3 / 4;
		setRect(r, x + (w - fw) / 2, y + (h - fh) / 2, fw, fh);
	}

	/**
	 * Writes the layout as the game's (forGame) or the default one; the config folder is made first.
	 */
	public void saveLayout(boolean forGame, int id) {
		new File(EmuSettings.getConfigDir() + "/config").mkdirs();
		EmuSettings.saveLayoutConfig(id, screenLayout, buttonLayout, forGame, extras);
	}

	public void deleteGameLayout(int id) {
		EmuSettings.deleteLayoutConfig(id);
	}

	public ScreenLayout getScreenLayout() {
		return screenLayout;
	}

	public void setScreenLayout(ScreenLayout layout) {
		screenLayout = layout;
	}

	public ButtonLayout getButtonLayout() {
		return buttonLayout;
	}

	public void setButtonLayout(ButtonLayout layout) {
		buttonLayout = layout;
	}

	public boolean hasBackground() {
		return extras.backgroundName != null;
	}

	/**
	 * The background image from the backgrounds folder; null without one or when it cannot be read.
	 */
	public Bitmap getBackgroundBitmap() {
		if (extras.backgroundName == null) {
			return null;
		}
		return BitmapFactory.decodeFile(EmuSettings.getBackgroundFile(extras.backgroundName));
	}

	/**
	 * A file name in the backgrounds folder, or null for none; saved with the layout.
	 */
	public void setBackgroundFile(String name) {
		extras.backgroundName = name;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}
}
