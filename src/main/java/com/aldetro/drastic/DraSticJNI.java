package com.aldetro.drastic;

import android.app.Activity;

/**
 * The native emulator core. Every call goes to the engine library loaded below; when it cannot
 * be loaded, libraryLoadFailed is set and the main menu reports the failed install.
 */
public class DraSticJNI {

	public static boolean libraryLoadFailed = false;
	// Passed back to onInit, and reported by the engine's CPU check (Settings shows cpuMode).
	public static int initFlags = 0;
	public static int cpuMode = -1;

	static {
		try {
			System.loadLibrary("drastic");
		} catch (UnsatisfiedLinkError e) {
			libraryLoadFailed = true;
		}
	}

	public static native void onInit(Activity activity, int versionCode, int sdkVersion, int flags);
	public static native void setUserDirectory(String path);
	public static native String getVersionString(int type);
	public static native String getInfoString();

	public static native void startGame(String systemPath, String gamePath, int loadSlot, long flags, int unused, boolean useCache, long clockAdjust);
	public static native boolean insertGame(String gamePath, int slot, boolean useCache, long clockAdjust);
	public static native void pauseSystem(int pause);
	public static native void quitSystem();
	public static native void releaseSystem();
	public static native void resetDS();
	public static native void applyConfig(long flags);
	public static native void setFirmwareUserdata(String nick, int userdata);
	public static native void setAutosaveInterval(int seconds);
	public static native void setAudioVolume(int volume);
	public static native void setHingeStatus(boolean closed);
	public static native void setWhitenoiseFeed(boolean enabled);
	public static native void luaUpdateAxisValues(float lx, float ly, float rx, float ry);
	public static native int getPerformanceCounters();
	public static native boolean getRumbleState();

	public static native void saveState(int slot, boolean resume);
	public static native void loadState(int slot);
	public static native boolean isSaving();
	public static native int getSavingSlot();
	public static native void getScreenBuffers(int[] top, int[] bottom);
	public static native void getSnapshots16Direct(String path, int[] top, int[] bottom);
	public static native void getSnapshots16TopGreyscale(String path, int[] top);

	public static native boolean isNdsFile(String path);
	public static native int getRomType(String path);
	public static native boolean getRomIconData(String path, int[] palette, byte[] pixels, byte[] title);

	public static native void updateCheats(boolean apply);
	public static native int getCheatCount();
	public static native byte[] getCheatName(int index);
	public static native byte[] getCheatNote(int index);
	public static native boolean getCheatEnabled(int index);
	public static native void setCheatEnabled(int index, boolean enabled);
	public static native int getCheatFolderId(int index);
	public static native int getCheatFolderCount();
	public static native byte[] getCheatFolderName(int index);
	public static native byte[] getCheatFolderNote(int index);
	public static native boolean getCheatFolderExpanded(int index);
	public static native void setCheatFolderExpanded(int index, boolean expanded);
	public static native boolean getCheatFolderMultiSelect(int index);
	public static native int getCustomCheatCount();
	public static native byte[] getCustomCheatName(int index);
	public static native int[] getCustomCheatData(int index);
	public static native boolean getCustomCheatEnabled(int index);
	public static native void setCustomCheatEnabled(int index, boolean enabled);
	public static native int findCustomCheat(int[] codes, int length);
	public static native int addCustomCheat(String name, int[] codes, int length, boolean enabled);
	public static native void removeCustomCheat(int index);

	// The emulated keys and touch screen: keys as VirtualController packs them (bit 31 the screen
	// held, bit 16 fast forward), touch as x << 16 | y in DS pixels.
	public static native void setInput(int keys, int touch);
}
