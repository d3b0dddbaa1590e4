package com.aldetro.drastic.data;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import java.io.File;

/**
 * Decides where a ROM is loaded from: RAM when it fits in a quarter of the device's memory,
 * otherwise the cache folder when it has room, else NoSpace. A missing file is NotFound.
 */
public class SystemResources {

	public enum RomLoadResult {
		UseRam,
		UseCache,
		NoSpace,
		NotFound
	}

	private static long totalMemory;

	public static void getDeviceInfo(Activity activity) {
		ActivityManager am = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(info);
		totalMemory = info.totalMem;
	}

	/**
	 * A missing file is NotFound before any size test. Example: with 4 GiB of total memory, a ROM
	 * of up to 1 GiB is UseRam.
	 */
	public static RomLoadResult checkRomLoad(Context context, String path) {
		File rom = new File(path);
		if (!rom.isFile()) {
			return RomLoadResult.NotFound;
		}
		// Until getDeviceInfo has run the memory is unknown, and RAM is assumed.
		if (totalMemory == 0 || rom.length() <= totalMemory / 4) {
			return RomLoadResult.UseRam;
		}
		// The cache needs strictly more usable space than the ROM's length. Equal space gives
		// NoSpace.
		if (context.getCacheDir().getUsableSpace() > rom.length()) {
			return RomLoadResult.UseCache;
		}
		return RomLoadResult.NoSpace;
	}
}
