package com.aldetro.drastic.ui;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InputDevice;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Device checks, screen metrics and file helpers shared by every screen.
 */
public class DeviceUtil {

	private static final String TAG = "DraStic";

	/**
	 * The usable screen in pixels, and its physical size in millimetres.
	 */
	public static class ScreenMetrics {
		public int width;
		public int height;
		public int physicalWidth;
		public int physicalHeight;
	}

	public static void log(String message) {
		Log.d(TAG, message != null ? message : "null");
	}

	public static boolean isTv(Context context) {
		UiModeManager uiMode = (UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE);
		return uiMode != null && uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
	}

	public static boolean isLargeScreen(Context context) {
		// The size constants rise from small to xlarge, so >= LARGE also takes xlarge screens.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * A tablet is a large screen without telephony.
	 */
	public static boolean isTablet(Context context) {
		return isLargeScreen(context) && !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	/**
	 * True while a gamepad or joystick is attached.
	 */
	public static boolean hasHardwareInput() {
		for (int id : InputDevice.getDeviceIds()) {
			// getDevice can return null for an id whose device went away after getDeviceIds.
			InputDevice dev = InputDevice.getDevice(id);
			if (dev != null && (dev.getSources() & (InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)) != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Presentations on a second display need API 17.
	 */
	public static boolean supportsPresentation() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	public static ScreenMetrics getScreenMetrics(Activity activity) {
		return getScreenMetrics(activity, null);
	}

	/**
	 * The display's full size in pixels, less the given insets, with its physical size in mm.
	 */
	public static ScreenMetrics getScreenMetrics(Activity activity, Rect insets) {
		DisplayMetrics dm = new DisplayMetrics();
		// getRealMetrics covers the whole display, system bars included. Callers pass insets to
		// take those away.
		activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
		ScreenMetrics m = new ScreenMetrics();
		m.width = dm.widthPixels;
		m.height = dm.heightPixels;
		if (insets != null) {
			m.width -= insets.left + insets.right;
			m.height -= insets.top + insets.bottom;
		}
		// These are millimetres of the usable area, truncated. Example: 1080 px at 440 dpi gives
		// 1080 / 440 * 25.4 = 62 mm.
		m.physicalWidth = (int)(m.width / dm.xdpi * 25.4f);
		m.physicalHeight = (int)(m.height / dm.ydpi * 25.4f);
		return m;
	}

	/**
	 * Copies the stream to the end and closes both. False on any error.
	 */
	public static boolean copyStream(InputStream in, OutputStream out) {
		try {
			byte[] buf = new byte[16384];
			int len;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
			return true;
		} catch (Exception e) {
			log("copyStream: " + e.getMessage());
			return false;
		}
	}

	public static boolean copyFile(File src, File dst) {
		try {
			// Opening either file can throw, for example on a missing source. That also gives
			// false.
			return copyStream(new FileInputStream(src), new FileOutputStream(dst));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * State headers are little-endian; DataInputStream reads big-endian.
	 */
	public static int swapEndian(int value) {
		// Example: bytes 01 00 00 00 read big-endian as 0x01000000 become 1.
		return Integer.reverseBytes(value);
	}

	/**
	 * Decodes a PNG from a raw resource into the given GL texture name (on the GL thread).
	 */
	public static void loadTexture(Context context, int resId, int texture) {
		loadTextureFromStream(context.getResources().openRawResource(resId), texture);
	}

	/**
	 * Decodes an image stream into the given GL texture name, with linear filtering and clamped
	 * edges, and closes the stream. Throws when the stream is not an image.
	 */
	public static void loadTextureFromStream(InputStream in, int texture) {
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		try {
			// The stream is closed before the null check, so a failed decode still closes it.
			in.close();
		} catch (Exception e) {
		}
		if (bitmap == null) {
			throw new IllegalArgumentException("not an image");
		}
		// Needs a current GL context on the calling thread.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		// GL holds its own copy of the pixels once texImage2D returns, so the bitmap can go.
		bitmap.recycle();
	}

	/**
	 * A state file is whole when it is longer than its 68-byte header and, where the header flags
	 * (little-endian at byte 36) say a length follows (bit 0), that length (at byte 64) plus the
	 * header is its size. False when it cannot be read.
	 */
	public static boolean isValidStateFile(File file) {
		try {
			// A file shorter than the reads end with an exception, which gives false.
			DataInputStream dis = new DataInputStream(new FileInputStream(file));
			try {
				// The flags take bytes 36 to 39. Skipping 24 more lands on the length at byte 64.
				dis.skipBytes(36);
				int flags = swapEndian(dis.readInt());
				dis.skipBytes(24);
				int length = swapEndian(dis.readInt());
				// 68L makes the sum long, so a huge length cannot wrap. Example: with flag bit 0
				// set and a length of 1000, the file must be 1068 bytes.
				return file.length() > 68 && ((flags & 1) == 0 || length + 68L == file.length());
			} finally {
				dis.close();
			}
		} catch (Exception e) {
			return false;
		}
	}
}
