/*
 * Holds the emulator's settings as static fields, loads and saves them through Android
 * SharedPreferences, and reads and writes on-screen layout files under the config directory.
 * loadSettings must run first: it fills the global fields, picks the preferences file for the
 * current user into prefsName, derives the per-game copies and sets initialized, which
 * saveSettings, savePerGameConfig and clearGameConfig all require. Each perGame field starts as a
 * copy of its global counterpart and is replaced by keys prefixed with the game's name when such
 * keys exist. setGamePath loads those and hands buildFlags, a bit-packed long built from per-game
 * and global fields, to the native side. Key mapping keeps three slots of 29 codes each, and
 * activeKeyMap points at one of them.
 */
package com.aldetro.drastic.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.WindowManager;

import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.ui.DeviceUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nds.tszyjddgj.R;

public class EmuSettings {
	
	public static int slot2Type;
	public static int activeSlot2Type;
	public static int frameskipType;
	public static int frameskipValue;
	/**
	 * The perGame fields are copies of the matching global fields made by resetPerGameConfig, then
	 * replaced by stored per-game keys in loadPerGameConfig; buildFlags reads these rather than
	 * the globals for frameskip, slot 2 type and the 3D options.
	 */
	public static int perGameFrameskipType;
	public static int perGameFrameskipValue;
	public static int lastRomlistType;
	public static int firmwareLanguage;
	public static int firmwareColor;
	public static int firmwareBdayMonth;
	public static int firmwareBdayDay;
	public static int perGameSlot2Type;
	public static int perGameCpuLoad;
	public static int autoFireSpeed;
	public static int micLevel;
	public static int volume;
	public static int biosVersion;
	public static int shaderVersion;
	public static int defaultConfigVersion;
	public static int defaultLayout;
	public static int extDisplayType;
	public static int extDisplayScreen;
	public static int extDisplayBorder;
	public static int menuButtonPos;
	public static int rotationMode;
	
	public static int analogStickMode;
	/**
	 * cpuCount is counted once in the static block; threadCount is derived from it in loadSettings
	 * and can be replaced by the threads.cfg file.
	 */
	public static int threadCount, cpuCount, cpuLoad;
	public static int audioLatency, perGameAudioLatency;
	public static int ffwdSpeed;
	/**
	 * Stored with putLong, so the full 64-bit value survives a save and load.
	 */
	public static long customClock;
	
	public static float controllerAlpha;
	public static float dpadModifier;
	public static float buttonModifier;
	public static float analogDeadzone;
	public static int autosaveMode;
	
	public static boolean soundEnabled;
	public static boolean micEnabled;
	public static boolean showFps;
	public static boolean showFpsForced;
	public static boolean hapticFeedback;
	public static boolean noDiagonals;
	public static boolean analogTouch;
	public static boolean analogTriggers;
	public static boolean touchThrough;
	public static boolean fastForwardToggle;
	public static boolean showMore;
	public static boolean disableMapped;
	public static boolean disableBackButton;
	public static boolean disableMenuButton;
	public static boolean threaded3D;
	public static boolean autoCheckDrive;
	public static boolean overwriteNeedsConfirm;
	public static boolean loadNeedsConfirm;
	public static boolean cheatsEnabled;
	public static boolean zipCaching;
	public static boolean shortcutAutoResume;
	public static boolean backupInSavestates;
	public static boolean ignoreGamecardLimit;
	public static boolean autoTrim;
	public static boolean lowMemWarningDisabled;
	public static boolean glUse16Bit;
	public static boolean useLowResTextures;
	public static boolean detectedDeviceFlag;
	public static boolean detectedHasKeyMap;
	public static boolean fpsTransparent;
	public static boolean smartEdit;
	public static boolean showFfwdIndicator;
	public static boolean fixMainEngineScreen;
	public static boolean customClockEnable;
	public static boolean rtcSystemTime;
	public static boolean disableEdgeMarking;
	public static boolean frameskipSafe;
	public static boolean hires3D;
	public static boolean glThreadSleep;
	public static boolean luaEnabled;
	public static boolean preloadRoms;
	
	/**
	 * True while the current game has per-game keys stored, as found by loadPerGameConfig or set
	 * by savePerGameConfig; clearGameConfig sets it back to false.
	 */
	public static boolean perGameSaved;
	public static boolean perGameThreaded3D;
	public static boolean perGameGlUse16Bit;
	public static boolean perGameDisableEdgeMarking;
	public static boolean perGameFixMainEngineScreen;
	public static boolean perGameFrameskipSafe;
	public static boolean perGameHires3D;
	
	public static boolean firstSingleScreenShown;
	public static boolean firstGameMenuInfoShown;
	public static boolean firstShortcutInfoShown;
	public static boolean firstDeviceInfoShown;
	public static boolean firstMoveSystemDirInfoShown;
	public static boolean firstSavestateWarningShown;
	public static boolean firstRestartInfoShown;
	public static boolean firstOverrideInfoShown;
	/**
	 * True until the first loadSettings finishes; while true, a detected controller profile is
	 * applied once, and the flag is then stored as false.
	 */
	public static boolean firstDeviceDetect;
	
	public static String firmwareNick;
	public static String systemPath; // holds backgrounds, shaders and config
	public static String basePath;
	public static String lastGamePath;
	public static String virtualPadSkinFolder;
	public static String currentFx;
	public static String perGameFx;
	public static String googleDriveAccount;
	public static String detectedDeviceName;
	public static String configPathOverride; // config dir used instead of systemPath when a user is set
	public static String currentUser; // selects a separate preferences set
	/**
	 * Stays -1 unless a detected controller profile supplies a full keymap.
	 */
	public static int detectedMappingResId;
	
	/**
	 * Holds the same array object as one row of keyMapConfigs or noKeyMap, not a copy, so writes
	 * to that row show through here at once.
	 */
	public static int[] activeKeyMap;
	/**
	 * Either -1, meaning no slot is selected and noKeyMap is used, or a slot index 0 to 2; the
	 * mapping setters index keyMapConfigs with it directly, so they need a slot selected first.
	 */
	public static int keyMapId;
	public static String[] keyMapDevices;
	/**
	 * Indexed as [slot][button], 3 slots of 29 entries; -1 marks a button with no key assigned.
	 */
	private static int[][] keyMapConfigs;
	/**
	 * Used when no slot is selected: all -1 by default, but loadSettings copies a detected
	 * controller's keymap into it, so a detected pad works without a chosen slot.
	 */
	private static int[] noKeyMap;
	
	/**
	 * Preferences file that all per-game and per-path keys are read from and written to;
	 * loadSettings switches it to a user-specific file name when a current user is set.
	 */
	private static String prefsName = "_Dra$t1c_Pref$_";
	
	/**
	 * Three integers stored under _ExtraFuncs_0 to _ExtraFuncs_2; loadSettings gives 0 for any
	 * that are missing.
	 */
	public static int[] extraFuncs;
	/**
	 * Set only at the end of loadSettings with a non-null context; the save and clear methods do
	 * nothing until then, so defaults from the static block are never written over stored values.
	 */
	public static boolean initialized;
	/**
	 * Chooses the vibration source in getVibrator: 0 gives none, 2 the system vibrator, other
	 * values the vibrator of the mapped controller; loadSettings defaults it to 1 on tablets and 2
	 * elsewhere.
	 */
	public static int rumbleDev;
	public static boolean rumbleWarningDisabled;
	
	/**
	 * Most recent first, held to at most ten entries by setGamePath and loadSettings, and stored
	 * as one semicolon-joined string.
	 */
	private static List<String> recentGamePaths;
	
	static {
		// Defaults here apply before loadSettings runs; several of them, such as disableMapped,
		// dpadModifier and analogDeadzone, have different defaults in loadSettings that take over
		// once it runs.
		recentGamePaths = new ArrayList<String>();
		customClock = 0L;
		biosVersion = 0;
		shaderVersion = 0;
		defaultConfigVersion = 0;
		basePath = "/";
		frameskipType = 0;
		frameskipValue = 4;
		lastRomlistType = 1;
		firmwareLanguage = 1;
		firmwareColor = 0;
		firmwareBdayMonth = 0;
		firmwareBdayDay = 0;
		firmwareNick = "";
		slot2Type = 0;
		// The active slot 2 type starts equal to the configured one.
		activeSlot2Type = slot2Type;
		extraFuncs = new int[3];
		for (int i = 0; i < 3; i++) {
			extraFuncs[i] = 0;
		}
		
		controllerAlpha = 0.45f;
		dpadModifier = 2.0f;
		buttonModifier = 2.0f;
		analogDeadzone = 0.01f;
		
		soundEnabled = true;
		micEnabled = true;
		showFps = false;
		showFpsForced = false;
		hapticFeedback = false;
		noDiagonals = false;
		analogTouch = false;
		analogTriggers = true;
		touchThrough = false;
		fastForwardToggle = false;
		showMore = false;
		disableMapped = true;
		disableBackButton = true;
		disableMenuButton = false;
		threaded3D = false;
		autoCheckDrive = false;
		overwriteNeedsConfirm = false;
		loadNeedsConfirm = false;
		cheatsEnabled = true;
		zipCaching = true;
		shortcutAutoResume = false;
		backupInSavestates = true;
		ignoreGamecardLimit = false;
		autoTrim = true;
		lowMemWarningDisabled = false;
		glUse16Bit = false;
		useLowResTextures = false;
		detectedDeviceFlag = false;
		detectedHasKeyMap = false;
		fpsTransparent = true;
		smartEdit = true;
		showFfwdIndicator = true;
		fixMainEngineScreen = false;
		customClockEnable = false;
		rtcSystemTime = false;
		disableEdgeMarking = false;
		frameskipSafe = false;
		hires3D = false;
		glThreadSleep = true;
		luaEnabled = true;
		preloadRoms = false;
		
		perGameSaved = false;
		// Per-game values start as copies of the global defaults set above, so this assignment has
		// to come after them.
		perGameFrameskipType = frameskipType;
		perGameFrameskipValue = frameskipValue;
		perGameSlot2Type = slot2Type;
		perGameCpuLoad = 0;
		perGameFx = null;
		perGameThreaded3D = false;
		perGameGlUse16Bit = false;
		perGameDisableEdgeMarking = false;
		perGameFixMainEngineScreen = false;
		perGameFrameskipSafe = false;
		perGameHires3D = false;
		
		firstSingleScreenShown = false;
		firstGameMenuInfoShown = false;
		firstShortcutInfoShown = false;
		firstDeviceInfoShown = false;
		firstMoveSystemDirInfoShown = false;
		firstDeviceDetect = true;
		firstSavestateWarningShown = false;
		firstRestartInfoShown = false;
		firstOverrideInfoShown = false;
		
		keyMapDevices = new String[3];
		activeKeyMap = null;
		keyMapId = -1;
		// Three mapping slots of 29 buttons each; the loops below fill every entry with -1 so that
		// all buttons start unmapped.
		keyMapConfigs = new int[3][29];
		noKeyMap = new int[29];
		
		initialized = false;
		rumbleDev = 0;
		rumbleWarningDisabled = false;
		cpuCount = 0;
		cpuLoad = 0;
		
		for (int i = 0; i < noKeyMap.length; i++) {
			noKeyMap[i] = -1;
		}
		
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 29; j++) {
				keyMapConfigs[i][j] = -1;
			}
			keyMapDevices[i] = null;
		}
		
		// Counts the kernel's per-core directories cpu0, cpu1 and so on until one is missing; for
		// example cpu0 to cpu7 present gives cpuCount 8. A failed check leaves the count reached
		// so far.
		cpuCount = 0;
		try {
			while (new File("/sys/devices/system/cpu/cpu"+cpuCount).exists()) {
				cpuCount++;
			}
		} catch (Exception e) { }
	}

	/**
	 * Returns null for a null name; otherwise joins the name under systemPath/backgrounds without
	 * checking that the file exists.
	 */
	public static String getBackgroundFile(String name) {
		if (name != null) {
			return systemPath + "/backgrounds/" + name;
		}
		return null;
	}

	/**
	 * Marks one of the 29 buttons unmapped in the current slot; an index outside 0 to 28 is
	 * ignored, and keyMapId must already be a slot 0 to 2.
	 */
	public static void clearKeyMapping(int index) {
		if (index >= 0 && index < 29) {
			keyMapConfigs[keyMapId][index] = -1;
		}
	}
	
	/**
	 * Stores one key code in the current slot, records which device it came from, and points
	 * activeKeyMap at that slot so the new mapping takes effect immediately.
	 */
	public static void setKeyMapping(int index, int keyCode, String devName) {
		if (index >= 0 && index < 29) {
			if (devName == null) {
				// A missing device name becomes this marker, which getVibrator and
				// isKeyMapDeviceConnected treat as no device to match.
				devName = "<unknown device>";
			}
			keyMapConfigs[keyMapId][index] = keyCode;
			keyMapDevices[keyMapId] = devName;
			activeKeyMap = keyMapConfigs[keyMapId];
		}
	}
	
	/**
	 * Removes every per-game key of the current game from prefsName, then copies the globals back
	 * into the per-game fields. The reset and perGameSaved=false happen even when the removal is
	 * skipped because nothing is loaded yet.
	 */
	public static void clearGameConfig(Context context) {
		if (context != null && initialized && lastGamePath != null) {
			SharedPreferences pref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = pref.edit();
			// Key prefix is the file name without folder or extension, for example "Game" for
			// "/roms/Game.nds", giving keys like "Game_FrameskipType".
			String game = getGameName();
			
			for (int i = 0; i < perGameKeys.length; i++) {
				if (pref.contains(game + perGameKeys[i])) {
					ed.remove(game + perGameKeys[i]);
				}
			}
			DeviceUtil.log("Deleted per-game config for '" + game + "'");
			ed.commit();
		}
		resetPerGameConfig();
		perGameSaved = false;
	}
	
	/**
	 * Keys here use the path from its last slash onward, keeping the slash and extension:
	 * "/roms/Game.nds" stores under "_LastSlot_/Game.nds". Paths without a slash are not stored.
	 */
	public static void saveLastSlot(Context context, int slot) {
		if (context != null && lastGamePath != null && lastGamePath.contains("/")) {
			SharedPreferences pref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			
			SharedPreferences.Editor ed = pref.edit();
			ed.putInt("_LastSlot_" + lastGamePath.substring(lastGamePath.lastIndexOf("/")), slot);
			ed.commit();
		}
	}
	
	/**
	 * The current user is kept in its own preferences file, separate from prefsName, because
	 * loadSettings must read it before it knows which settings file to open.
	 */
	public static void saveCurrentUser(Context context, String name) {
		if (context != null) {
			SharedPreferences uPref = context.getSharedPreferences("_DraStic_User_", Context.MODE_PRIVATE);
			
			SharedPreferences.Editor ed = uPref.edit();
			ed.putString("_CurrentUser", name);
			ed.commit();
		}
	}
	
	/**
	 * Stored per game under "_ScreenSwap_" plus the path from its last slash, the same key form
	 * getScreenSwap reads.
	 */
	public static void saveScreenSwap(Context context, boolean swap) {
		if (context != null && lastGamePath != null && lastGamePath.contains("/")) {
			SharedPreferences pref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			
			SharedPreferences.Editor ed = pref.edit();
			ed.putBoolean("_ScreenSwap_" + lastGamePath.substring(lastGamePath.lastIndexOf("/")), swap);
			ed.commit();
		}
	}
	
	/**
	 * Makes gamePath the current game, moves it to the front of the recent list, and when a
	 * context is given loads its per-game settings and sends the resulting flags to the native
	 * side.
	 */
	public static void setGamePath(String gamePath, Context context) {
		lastGamePath = gamePath;
		
		if (recentGamePaths != null) {
			// A path already at the front leaves the list unchanged; a path elsewhere in the list
			// is removed first, so it never appears twice.
			if (recentGamePaths.size() == 0) {
				recentGamePaths.add(gamePath);
			} else if (!recentGamePaths.get(0).equals(gamePath)) {
				if (recentGamePaths.contains(gamePath)) {
					recentGamePaths.remove(gamePath);
				}
				recentGamePaths.add(0, gamePath);
			}
			
			int maxRecent = 10;
			// The list grows by at most one per call, so at most eleven entries reach here; with
			// eleven, the loop removes index 10 and then stops because i, now 11, exceeds the new
			// size of 10.
			if (recentGamePaths.size() > maxRecent) {
				for (int i = maxRecent; i <= recentGamePaths.size(); i++) {
					recentGamePaths.remove(i);
				}
			}
		}
		
		if (context != null) {
			// Per-game values must be loaded before buildFlags, since the flags are built from the
			// per-game fields.
			perGameSaved = loadPerGameConfig(context);
			DraSticJNI.applyConfig(EmuSettings.buildFlags());
		}
	}

	/**
	 * Copies entries start to length-1 of a full 29-entry array into the current slot; length is
	 * an end index, not a count, so start 4 and length 8 copy indices 4 to 7. Bad arguments are
	 * logged and ignored.
	 */
	public static void addKeyMapping(int[] mappings, String devname, int start, int length) {
		if (mappings == null || mappings.length != 29 || start > length || start < 0 || length > mappings.length) {
			DeviceUtil.log("addKeyMapping::invalid args");
			return;
		}
		
		if (devname == null) {
			devname = "<unknown device>";
		}
		for (int i = start; i < length; i++) {
			keyMapConfigs[keyMapId][i] = mappings[i];
		}
		keyMapDevices[keyMapId] = devname;
		activeKeyMap = keyMapConfigs[keyMapId];
	}
	
	/**
	 * Fills layout, buttonLayout and extras from a binary layout file of the given type, taking
	 * the current game's file when forGame is set and it exists, or else the shared default file.
	 * Returns true only if the whole file was read.
	 */
	public static boolean loadLayoutConfig(int type, ScreenLayout layout, ButtonLayout buttonLayout, boolean forGame, LayoutExtras extras) {
		if (layout != null) {
			// Any read error, including a file shorter than its version implies, ends in return
			// false, with the file closed. Fields read before the error keep their new values.
			DataInputStream dis = null;
			try {
				String config = EmuSettings.getConfigDir() + "/config/LC_" + type;
				// Without a game path there is no per-game file, only the default one.
				String cfg = lastGamePath == null ? config + ".dat" : config + "_" + lastGamePath.substring(lastGamePath.lastIndexOf("/") + 1, lastGamePath.lastIndexOf(".")) + ".dat";
				String defaultCfg = config + ".dat";
				
				File f = new File(cfg);
				
				if (forGame && f.exists()) {
					dis = new DataInputStream(new FileInputStream(f));
				} else {
					f = new File(defaultCfg);
					if (f.exists()) {
						dis = new DataInputStream(new FileInputStream(f));
					}
				}
				
				if ( dis != null ) {
					int ver = 1;
					// Files without a version header hold 8 screen shorts (16 bytes), two booleans
					// (2) and 16 button shorts (32), exactly 50 bytes, so a longer file is taken
					// to start with a version int.
					if (f.length() > 50) {
						ver = dis.readInt();
					}
					// Layout type 2 needs at least version 6 data; older files of that type are
					// refused and the caller's objects keep their values.
					if (type == 2 && ver < 6) {
						dis.close();
						return false;
					}
					
					layout.primary.x = dis.readShort();
					layout.primary.y = dis.readShort();
					layout.primary.width = dis.readShort();
					layout.primary.height = dis.readShort();
					
					layout.secondary.x = dis.readShort();
					layout.secondary.y = dis.readShort();
					layout.secondary.width = dis.readShort();
					layout.secondary.height = dis.readShort();
					
					// The first boolean is written as false by saveLayoutConfig and is skipped on
					// reading.
					dis.readBoolean();
					layout.hasSecondary = dis.readBoolean();
					
					buttonLayout.dpad.x = dis.readShort();
					buttonLayout.dpad.y = dis.readShort();
					buttonLayout.dpad.width = dis.readShort();
					buttonLayout.dpad.height = dis.readShort();
					
					buttonLayout.faceButtons.x = dis.readShort();
					buttonLayout.faceButtons.y = dis.readShort();
					buttonLayout.faceButtons.width = dis.readShort();
					buttonLayout.faceButtons.height = dis.readShort();
					
					buttonLayout.leftTrigger.x = dis.readShort();
					buttonLayout.leftTrigger.y = dis.readShort();
					buttonLayout.leftTrigger.width = dis.readShort();
					buttonLayout.leftTrigger.height = dis.readShort();
					
					buttonLayout.rightTrigger.x = dis.readShort();
					buttonLayout.rightTrigger.y = dis.readShort();
					buttonLayout.rightTrigger.width = dis.readShort();
					buttonLayout.rightTrigger.height = dis.readShort();
					
					// Each later version only appends fields, so older files stop early and the
					// fields they lack keep whatever values the caller passed in.
					if (ver >= 3) {
						buttonLayout.start.x = dis.readShort();
						buttonLayout.start.y = dis.readShort();
						buttonLayout.start.width = dis.readShort();
						buttonLayout.start.height = dis.readShort();
						
						buttonLayout.select.x = dis.readShort();
						buttonLayout.select.y = dis.readShort();
						buttonLayout.select.width = dis.readShort();
						buttonLayout.select.height = dis.readShort();
					}
					
					if (ver >= 4) {
						buttonLayout.faceButtons.enabled = dis.readBoolean();
						buttonLayout.dpad.enabled = dis.readBoolean();
						buttonLayout.leftTrigger.enabled = dis.readBoolean();
						buttonLayout.rightTrigger.enabled = dis.readBoolean();
						buttonLayout.start.enabled = dis.readBoolean();
						buttonLayout.select.enabled = dis.readBoolean();
					}
					
					if (ver >= 5) {
						buttonLayout.customButton1.x = dis.readShort();
						buttonLayout.customButton1.y = dis.readShort();
						buttonLayout.customButton1.width = dis.readShort();
						buttonLayout.customButton1.height = dis.readShort();
						
						buttonLayout.customButton2.x = dis.readShort();
						buttonLayout.customButton2.y = dis.readShort();
						buttonLayout.customButton2.width = dis.readShort();
						buttonLayout.customButton2.height = dis.readShort();
						
						buttonLayout.customButton3.x = dis.readShort();
						buttonLayout.customButton3.y = dis.readShort();
						buttonLayout.customButton3.width = dis.readShort();
						buttonLayout.customButton3.height = dis.readShort();
						
						buttonLayout.customButton1.enabled = dis.readBoolean();
						buttonLayout.customButton2.enabled = dis.readBoolean();
						buttonLayout.customButton3.enabled = dis.readBoolean();
					}
					
					if (ver >= 6) {
						buttonLayout.showA = dis.readBoolean();
						buttonLayout.showB = dis.readBoolean();
						buttonLayout.showX = dis.readBoolean();
						buttonLayout.showY = dis.readBoolean();
					}
					
					if (ver >= 7) {
						// A length of zero or less means no background name, which clears any name
						// already in extras.
						int nameLen = dis.readInt();
						extras.backgroundName = null;
						if (nameLen > 0) {
							byte[] name = new byte[nameLen];
							dis.readFully(name);
							// Decoded with the platform default charset, matching the getBytes
							// call used when saving.
							extras.backgroundName = new String(name, 0, name.length);
							DeviceUtil.log("Config:: loaded layout bg name '" + extras.backgroundName + "'");
						}
					}
					
					dis.close();
					return true;
				}
			} catch (Exception e) {
				try {
					if (dis != null)
						dis.close();
				} catch (Exception ex) { }
			}
		}
		return false;
	}
	
	/**
	 * Reports whether a layout file exists, per game only when a game path with a folder is set,
	 * otherwise the shared default file; any error counts as not found.
	 */
	public static boolean hasLayoutConfig(int type, boolean forThisGame) {
		try {
			String config = EmuSettings.getConfigDir() + "/config/LC_" + type;
			String cfg = config;
			if (forThisGame && lastGamePath != null && lastGamePath.contains("/")) {
				cfg += "_" + lastGamePath.substring(lastGamePath.lastIndexOf("/") + 1, lastGamePath.lastIndexOf("."));
			}
			cfg += ".dat";
			File f = new File(cfg);
			return f.exists();
		} catch (Exception e) { }
		return false;
	}
	
	/**
	 * Returns image files and .dbg files from the backgrounds folder, matching extensions
	 * case-insensitively; returns null if the folder does not exist.
	 */
	public static File[] listBackgrounds() {
		File f = new File(EmuSettings.systemPath + "/backgrounds");
		
		if (f.exists() && f.isDirectory()) {
			return f.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					try {
						if (file != null) {
							String name = file.getName().toLowerCase();
							return (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".bmp") || name.endsWith(".dbg"));
						}
					} catch (Exception e) { }
					
					return false;
				}
			});
		}
		
		return null;
	}
	
	/**
	 * Per-game layout stored under "_ScreenLayout_" plus the path from its last slash; falls back
	 * to defaultLayout when no game is set or nothing is stored.
	 */
	public static int getScreenLayout(Context context) {
		if (context != null && lastGamePath != null && lastGamePath.contains("/")) {
			SharedPreferences pref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		
			return pref.getInt("_ScreenLayout_" + lastGamePath.substring(lastGamePath.lastIndexOf("/")), defaultLayout);
		}
		return defaultLayout;
	}
	
	/**
	 * Fills in "Linear" when no per-game shader is set, so this call can change perGameFx; the
	 * result is systemPath/shaders/<name>.dfx.
	 */
	public static String getShaderPath() {
		if (perGameFx == null) {
			perGameFx = "Linear";
		}
		return EmuSettings.systemPath + "/shaders/" + perGameFx + ".dfx";
	}
	
	/**
	 * Deletes only the current game's layout file, never the shared default; a missing game path
	 * or file leaves things unchanged, as any error is swallowed.
	 */
	public static void deleteLayoutConfig(int type) {
		try {
			String cfg = EmuSettings.getConfigDir() + "/config/LC_" + type + "_" + lastGamePath.substring(lastGamePath.lastIndexOf("/") + 1, lastGamePath.lastIndexOf(".")) + ".dat";
			File f = new File(cfg);
			f.delete();
		} catch (Exception e) { }
	}
	
	/**
	 * Writes a version 7 layout file, per game when forGame is set, or the default file otherwise.
	 * Any failure, including a missing game path, leaves nothing reported to the caller.
	 */
	public static void saveLayoutConfig(int type, ScreenLayout layout, ButtonLayout buttonLayout, boolean forGame, LayoutExtras extras) {
		if (layout != null) {
			try {
				String config = EmuSettings.getConfigDir() + "/config/LC_" + type;
				if (forGame) {
					config += "_" + lastGamePath.substring(lastGamePath.lastIndexOf("/") + 1, lastGamePath.lastIndexOf("."));
				}
				String cfg = config + ".dat";
				DataOutputStream dos = new DataOutputStream(new FileOutputStream(cfg));
				
				dos.writeInt(7); // ver 7
				
				// Coordinates are cast to short, keeping only the low 16 bits; a value of 70000
				// would be read back as 4464.
				dos.writeShort((short)layout.primary.x);
				dos.writeShort((short)layout.primary.y);
				dos.writeShort((short)layout.primary.width);
				dos.writeShort((short)layout.primary.height);
				
				dos.writeShort((short)layout.secondary.x);
				dos.writeShort((short)layout.secondary.y);
				dos.writeShort((short)layout.secondary.width);
				dos.writeShort((short)layout.secondary.height);
				
				// Placeholder boolean kept so the byte layout matches what loadLayoutConfig
				// expects at this position.
				dos.writeBoolean(false);
				dos.writeBoolean(layout.hasSecondary);
				
				dos.writeShort((short)buttonLayout.dpad.x);
				dos.writeShort((short)buttonLayout.dpad.y);
				dos.writeShort((short)buttonLayout.dpad.width);
				dos.writeShort((short)buttonLayout.dpad.height);
				
				dos.writeShort((short)buttonLayout.faceButtons.x);
				dos.writeShort((short)buttonLayout.faceButtons.y);
				dos.writeShort((short)buttonLayout.faceButtons.width);
				dos.writeShort((short)buttonLayout.faceButtons.height);
				
				dos.writeShort((short)buttonLayout.leftTrigger.x);
				dos.writeShort((short)buttonLayout.leftTrigger.y);
				dos.writeShort((short)buttonLayout.leftTrigger.width);
				dos.writeShort((short)buttonLayout.leftTrigger.height);
				
				dos.writeShort((short)buttonLayout.rightTrigger.x);
				dos.writeShort((short)buttonLayout.rightTrigger.y);
				dos.writeShort((short)buttonLayout.rightTrigger.width);
				dos.writeShort((short)buttonLayout.rightTrigger.height);
				
				dos.writeShort((short)buttonLayout.start.x);
				dos.writeShort((short)buttonLayout.start.y);
				dos.writeShort((short)buttonLayout.start.width);
				dos.writeShort((short)buttonLayout.start.height);
				
				dos.writeShort((short)buttonLayout.select.x);
				dos.writeShort((short)buttonLayout.select.y);
				dos.writeShort((short)buttonLayout.select.width);
				dos.writeShort((short)buttonLayout.select.height);
				
				dos.writeBoolean(buttonLayout.faceButtons.enabled);
				dos.writeBoolean(buttonLayout.dpad.enabled);
				dos.writeBoolean(buttonLayout.leftTrigger.enabled);
				dos.writeBoolean(buttonLayout.rightTrigger.enabled);
				dos.writeBoolean(buttonLayout.start.enabled);
				dos.writeBoolean(buttonLayout.select.enabled);
				
				dos.writeShort((short)buttonLayout.customButton1.x);
				dos.writeShort((short)buttonLayout.customButton1.y);
				dos.writeShort((short)buttonLayout.customButton1.width);
				dos.writeShort((short)buttonLayout.customButton1.height);
				
				dos.writeShort((short)buttonLayout.customButton2.x);
				dos.writeShort((short)buttonLayout.customButton2.y);
				dos.writeShort((short)buttonLayout.customButton2.width);
				dos.writeShort((short)buttonLayout.customButton2.height);
				
				dos.writeShort((short)buttonLayout.customButton3.x);
				dos.writeShort((short)buttonLayout.customButton3.y);
				dos.writeShort((short)buttonLayout.customButton3.width);
				dos.writeShort((short)buttonLayout.customButton3.height);
				
				dos.writeBoolean(buttonLayout.customButton1.enabled);
				dos.writeBoolean(buttonLayout.customButton2.enabled);
				dos.writeBoolean(buttonLayout.customButton3.enabled);
				
				dos.writeBoolean(buttonLayout.showA);
				dos.writeBoolean(buttonLayout.showB);
				dos.writeBoolean(buttonLayout.showX);
				dos.writeBoolean(buttonLayout.showY);
				
				byte[] name = null;
				if (extras != null && extras.backgroundName != null && extras.backgroundName.length() > 0) {
					name = extras.backgroundName.getBytes();
				}
				
				// Length-prefixed name bytes; a zero length tells the loader there is no
				// background name.
				if (name != null && name.length > 0) {
					dos.writeInt(name.length);
					dos.write(name);
				} else {
					dos.writeInt(0);
				}
				
				dos.close();
			} catch (Exception e) { }
		}
	}

	/**
	 * Stores the layout for the current game under the same key getScreenLayout reads; does
	 * nothing without a game path containing a slash.
	 */
	public static void saveScreenLayout(Context context, int layout) {
		if (context != null && lastGamePath != null && lastGamePath.contains("/")) {
			SharedPreferences pref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			
			SharedPreferences.Editor ed = pref.edit();
			ed.putInt("_ScreenLayout_" + lastGamePath.substring(lastGamePath.lastIndexOf("/")), layout);
			ed.commit();
		}
	}

	/**
	 * Ignored when no slot is selected, so a -1 keyMapId is safe here.
	 */
	public static void setKeyMapDevice(String devName) {
		if (keyMapId >= 0 && keyMapId < keyMapDevices.length) {
			keyMapDevices[keyMapId] = devName;
		}
	}
	
	/**
	 * Values other than 1, 2 and 3 are stored as 0. Returns the stored mode, or 0 when nothing was
	 * stored because there is no context or usable game path.
	 */
	public static int saveTouchMode(Context context, int mode) {
		if (context != null && lastGamePath != null && lastGamePath.contains("/")) {
			if (mode != 1 && mode != 2 && mode != 3) {
				mode = 0;
			}
			
			SharedPreferences pref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			
			SharedPreferences.Editor ed = pref.edit();
			ed.putInt("_TouchMode_" + lastGamePath.substring(lastGamePath.lastIndexOf("/")), mode);
			ed.commit();
			
			return mode;
		}
		
		return 0;
	}
	
	/**
	 * Strips the folder and the last extension: "/roms/Game.v1.nds" gives "Game.v1". A name whose
	 * only dot is its first character keeps it, since the check needs a dot after position 0.
	 */
	private static String getGameName() {
		if (lastGamePath != null) {
			String shortGamePath = lastGamePath;
			if (shortGamePath.contains("/")) {// strip folder prefix 
				shortGamePath = shortGamePath.substring(shortGamePath.lastIndexOf("/") + 1);
			}
			if (shortGamePath.lastIndexOf('.') > 0) { // strip possible file ext
				shortGamePath = shortGamePath.substring(0, shortGamePath.lastIndexOf('.'));
			}
			return shortGamePath;
		}
		return null;
	}

	public static String getKeyMapDevice(int id) {
		if (id >= 0 && id < keyMapDevices.length) {
			return keyMapDevices[id];
		}
		return null;
	}
	
	/**
	 * Defaults to no swap when the game has no stored value or no game is set.
	 */
	public static boolean getScreenSwap(Context context) {
		if (context != null && lastGamePath != null && lastGamePath.contains("/")) {
			SharedPreferences pref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		
			return pref.getBoolean("_ScreenSwap_" + lastGamePath.substring(lastGamePath.lastIndexOf("/")), false);
		}
		return false;
	}
	
	/**
	 * Reads the value saveTouchMode stores, with 0 when nothing is stored.
	 */
	public static int getTouchMode(Context context) {
		if (context != null && lastGamePath != null && lastGamePath.contains("/")) {
			SharedPreferences pref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		
			return pref.getInt("_TouchMode_" + lastGamePath.substring(lastGamePath.lastIndexOf("/")), 0);
		}
		return 0;
	}

	/**
	 * Any id outside 0 to 2 selects no slot and falls back to noKeyMap, which may hold a detected
	 * controller's keymap.
	 */
	public static void setKeyMapId(int id) {
		if (id >= 0 && id < 3) {
			keyMapId = id;
			activeKeyMap = keyMapConfigs[keyMapId];
		} else {
			keyMapId = -1;
			activeKeyMap = noKeyMap;
		}
	}
	
	/**
	 * Lists shader names without the .dfx suffix, sorted alphabetically; returns null when none
	 * are found or the folder can't be listed, since the exception from a null listing is caught.
	 */
	public static String[] listShaders() {
		try {
			List<String> names = new ArrayList<String>();
			File dir = new File(systemPath + "/shaders");
			for (File f : dir.listFiles()) {
				if (f.isFile() && f.getName().endsWith(".dfx")) {
					String name = f.getName();
					names.add(name.substring(0, name.lastIndexOf('.')));
				}
			}
			if (names.size() > 0) {
				Collections.sort(names);
				String[] namesArr = new String[names.size()];
				for (int i = 0; i < names.size(); i++) {
					namesArr[i] = names.get(i);
				}
				return namesArr;
			}
		} catch (Exception e) {}
		
		return null;
		
	}
	
	/**
	 * Returns null when no user has been stored, which selects the shared settings file in
	 * loadSettings.
	 */
	public static String getCurrentUser(Context context) {
		if (context != null) {
			SharedPreferences uPref = context.getSharedPreferences("_DraStic_User_", Context.MODE_PRIVATE);
			return uPref.getString("_CurrentUser", null);
		}
		
		return null;
	}
	
	/**
	 * Returns a copy, so callers can't change the recent list; null rather than an empty array
	 * when there are none.
	 */
	public static String[] getRecentGamePaths() {
		if (recentGamePaths == null || recentGamePaths.size() == 0) {
			return null;
		} else {
			String[] gamesArr = new String[recentGamePaths.size()];
			for (int i = 0; i < gamesArr.length; i++) {
				gamesArr[i] = recentGamePaths.get(i);
			}
			
			return gamesArr;
		}
	}
	
	/**
	 * Picks the vibrator by rumbleDev. For values other than 0 and 2 it looks up the input device
	 * whose name equals the current slot's recorded device name and returns that device's
	 * vibrator, or null when no device matches.
	 */
	public static Vibrator getVibrator(Context context) {
		if ( EmuSettings.rumbleDev == 0 ) {
			return null;
		}
		else if ( EmuSettings.rumbleDev == 2 ) {
			return (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		}
		try {
			if (keyMapId >= 0 && keyMapDevices != null && keyMapDevices.length > keyMapId) {
				String devName = keyMapDevices[keyMapId];
				if (devName != null && !devName.equals("<unknown device>")) {
					for (int id : InputDevice.getDeviceIds()) {
						InputDevice dev = InputDevice.getDevice(id);
						
						if (devName.equals(dev.getName())) {
							return dev.getVibrator();
						}
					}
				}
			}
		} catch (Exception e) { }
		
		return null;
	}
	
	public static String getBackgroundDir() {
		return systemPath + "/backgrounds";
	}
	
	/**
	 * Packs settings into one long for the native side. Frameskip value uses bits 0-3, frameskip
	 * type starts at bit 5, audio latency bits 8-9, fast-forward speed bits 12-15, thread count
	 * bits 16-19, auto-fire speed bits 32-34, mic level bits 37-38 and slot 2 type bits 43-46. For
	 * example value 4, type 0, latency 3, speed 2 and 2 threads give 0x22304.
	 */
	public static long buildFlags() {
		long flags = (perGameFrameskipValue & 0xF) |
			(perGameFrameskipType << 5) |
			((perGameAudioLatency & 3) << 8) |
			((ffwdSpeed & 0xF) << 12) |
			((threadCount & 0xF) << 16) |
			(((long)autoFireSpeed & 7L) << 32) |
			(((long)micLevel & 3L) << 37) |
			(((long)perGameSlot2Type &0xFL) << 43);
		
			// Single-bit options fill bits 23 to 31 and 35, 36, 39 to 42, 47 and 48; each constant
			// below is one of those bits.
			if (soundEnabled) {
				flags |= 0x80000000L;
			}
			if (showFps) {
				flags |= 0x40000000L;
			}
			if (showFpsForced) {
				flags |= 0x20000000L;
			}
			if (perGameThreaded3D) {
				flags |= 0x10000000L;
			}
			if (cheatsEnabled) {
				flags |= 0x8000000L;
			}
			if (micEnabled) {
				flags |= 0x4000000L;
			}
			if (backupInSavestates) {
				flags |= 0x2000000L;
			}
			if (ignoreGamecardLimit) {
				flags |= 0x1000000L;
			}
			if (perGameGlUse16Bit) {
				flags |= 0x800000L;
			}
			if (autoTrim) {
				// Bits 35 and 36 fall between the auto-fire and mic level fields.
				flags |= 0x1000000000L;
			}
			if (perGameFixMainEngineScreen) {
				flags |= 0x800000000L;
			}
			if (rtcSystemTime) {
				flags |= 0x8000000000L;
			}
			if (perGameDisableEdgeMarking) {
				flags |= 0x10000000000L;
			}
			if (perGameHires3D) {
				flags |= 0x20000000000L;
			}
			if (luaEnabled) {
				flags |= 0x40000000000L;
			}
			if (perGameFrameskipSafe) {
				flags |= 0x800000000000L;
			}
			if (preloadRoms) {
				flags |= 0x1000000000000L;
			}
			
			return flags;
	}
	
	@SuppressLint("InlinedApi")
	public static void loadSettings(Context context) {
		currentUser = EmuSettings.getCurrentUser(context);
		
		if (context != null) {
			
			// System path and first-run flags always come from the shared file, even when a user
			// is set; saveSettings writes them back there in the same way.
			SharedPreferences pref = context.getSharedPreferences("_Dra$t1c_Pref$_", Context.MODE_PRIVATE);
			
			systemPath = pref.getString("_SystemPath", null);
			firstSingleScreenShown = pref.getBoolean("_First_SingleScreenShown", false);
			firstGameMenuInfoShown = pref.getBoolean("_First_GameMenuInfoShown", false);
			firstShortcutInfoShown = pref.getBoolean("_First_ShortcutInfoShown", false);
			firstDeviceInfoShown = pref.getBoolean("_First_DeviceInfoShown", false);
			firstMoveSystemDirInfoShown = pref.getBoolean("_First_MoveSystemDirInfoShown", false);
			firstDeviceDetect = pref.getBoolean("_First_DeviceDetect", true);
			firstSavestateWarningShown = pref.getBoolean("_First_SavestateWarningShown", false);
			firstRestartInfoShown = pref.getBoolean("_First_RestartInfoShown", false);
			firstOverrideInfoShown = pref.getBoolean("_First_OverrideInfoShown", false);
			
			// Switching prefsName here makes every later per-game read and write go to the same
			// user file as the global settings.
			if ( currentUser != null ) {
				pref = context.getSharedPreferences("_DraStic_Prefs_" + currentUser, Context.MODE_PRIVATE);
				prefsName = "_DraStic_Prefs_" + currentUser;
			} else {
				prefsName = "_Dra$t1c_Pref$_";
			}
			basePath = pref.getString("_BasePath", "/");
			lastGamePath = pref.getString("_LastGamePath", null);
			virtualPadSkinFolder = pref.getString("_VirtualPadSkinFolder", null);
			googleDriveAccount = pref.getString("_LastGoogleDriveAccount", null);
			currentFx = pref.getString("_CurrentFx", "Linear");
			soundEnabled = pref.getBoolean("_SoundEnabled", true);
			micEnabled = pref.getBoolean("_MicEnabled", true);
			showFps = pref.getBoolean("_ShowFPS", false);
			// Forced FPS display is never restored from storage; it starts off at every load.
			showFpsForced = false;
			hapticFeedback = pref.getBoolean("_HapticFeedback", false);
			touchThrough = pref.getBoolean("_TouchThrough", false);
			disableMapped = pref.getBoolean("_DisableMapped", false);
			showMore = pref.getBoolean("_ShowMore", true);
			disableBackButton = pref.getBoolean("_DisableBackButton", true);
			disableMenuButton = pref.getBoolean("_DisableMenuButton", false);
			threaded3D = pref.getBoolean("_Threaded3D", false);
			autoCheckDrive = pref.getBoolean("_AutoCheckDrive", false);
			overwriteNeedsConfirm = pref.getBoolean("_OverwriteNeedsConfirm", true);
			loadNeedsConfirm = pref.getBoolean("_LoadNeedsConfirm", false);
			zipCaching = pref.getBoolean("_ZipCaching", true);
			preloadRoms = pref.getBoolean("_PreloadRoms", false);
			cheatsEnabled = pref.getBoolean("_CheatsEnabled", true);
			shortcutAutoResume = pref.getBoolean("_ShortcutAutoResume", true);
			backupInSavestates = pref.getBoolean("_BackupInSavestates", true);
			ignoreGamecardLimit = pref.getBoolean("_IgnoreGamecardLimit", false);
			autoTrim = pref.getBoolean("_AutoTrim", false);
			lowMemWarningDisabled = pref.getBoolean("_LowMemWarningDisabled", false);
			glUse16Bit = pref.getBoolean("_GlUse16Bit", false);
			fpsTransparent = pref.getBoolean("_FpsTransparent", true);
			noDiagonals = pref.getBoolean("_NoDiagonals", false);
			fastForwardToggle = pref.getBoolean("_FastForwardToggle", true);
			smartEdit = pref.getBoolean("_SmartEdit", true);
			showFfwdIndicator = pref.getBoolean("_ShowFfwdIndicator", true);
			fixMainEngineScreen = pref.getBoolean("_FixMainEngineScreen", false);
			customClockEnable = pref.getBoolean("_CustomClockEnable", false);
			rtcSystemTime = pref.getBoolean("_RtcSystemTime", false);
			disableEdgeMarking = pref.getBoolean("_DisableEdgeMarking", false);
			frameskipSafe = pref.getBoolean("_FrameskipSafe", false);
			hires3D = pref.getBoolean("_Hires3D", false);
			glThreadSleep = pref.getBoolean("_GlThreadSleep", true);
			luaEnabled =    pref.getBoolean("_LuaEnabled", true);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
				analogTouch = pref.getBoolean("_AnalogTouch", false);
				analogTriggers = pref.getBoolean("_AnalogTriggers", true);
			} else {
				analogTouch = false;
				analogTriggers = false;
			}
			
			controllerAlpha = pref.getFloat("_ControllerAlpha", 0.45f);
			dpadModifier = pref.getFloat("_DpadModifier", 1.6f);
			buttonModifier = pref.getFloat("_ButtonModifier", 1.6f);
			analogDeadzone = pref.getFloat("_AnalogDeadzone", 0.05f);
			
			biosVersion = pref.getInt("_BiosVersion", 0);
			shaderVersion = pref.getInt("_ShaderVersion", 0);
			defaultConfigVersion = pref.getInt("_DefaultConfigVersion", 0);
			frameskipType = pref.getInt("_FrameskipType", 0);
			frameskipValue = pref.getInt("_FrameskipValue", 4);
			lastRomlistType = pref.getInt("_LastRomlistType", 1); 
			audioLatency = pref.getInt("_AudioLatency", 3);
			customClock = pref.getLong("_CustomClock", 0L);
			ffwdSpeed = pref.getInt("_FfwdSpeed", 2);
			analogStickMode = pref.getInt("_AnalogStickMode", -1);
			menuButtonPos = pref.getInt("_MenuButtonPos", 0);
			autosaveMode = pref.getInt("_AutosaveMode", 0);
			defaultLayout = pref.getInt("_DefaultLayout", 0);
			extDisplayType = pref.getInt("_ExtDisplayType", 0);
			extDisplayScreen = pref.getInt("_ExtDisplayScreen", 0);
			extDisplayBorder = pref.getInt("_ExtDisplayBorder", 5);
			autoFireSpeed = pref.getInt("_AutoFireSpeed", 2);
			micLevel = pref.getInt("_MicLevel", 1);
			rotationMode = pref.getInt("_RotationMode", 0);
			volume = pref.getInt("_Volume", 10);
			firmwareLanguage = pref.getInt("_FirmwareLanguage", 1);
			firmwareColor = pref.getInt("_FirmwareColor", 0);
			firmwareBdayMonth = pref.getInt("_FirmwareBdayMonth", 6);
			firmwareBdayDay = pref.getInt("_FirmwareBdayDay", 6);
			firmwareNick = pref.getString("_FirmwareNick", "Dr Drastic");
			slot2Type = pref.getInt("_Slot2Type", 0);
			// Tablets default to value 1, the mapped controller's vibrator; other devices to 2,
			// the system vibrator.
			rumbleDev = pref.getInt("_RumbleDev", DeviceUtil.isTablet(context)?1:2);
			rumbleWarningDisabled = pref.getBoolean("_RumbleWarningDisabled", false);
			
			if (firmwareNick == null) {
				firmwareNick = "Dr Drastic";
			}
			
			keyMapId = pref.getInt("_KeyMapId", -1);
			// A stored id outside 0 to 2 is treated as no slot.
			if (keyMapId < 0 || keyMapId >= 3) {
				keyMapId = -1;
			}
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 29; j++) {
					keyMapConfigs[i][j] = pref.getInt("_KeyMapConfigs_" + i + "_" + j, -1);
				}
				keyMapDevices[i] = pref.getString("_KeyMapDevices_" + i, null);
			}
			// The slot arrays are filled first so activeKeyMap can point at a loaded row.
			activeKeyMap = noKeyMap;
			if (keyMapId >= 0 && keyMapId < 3) {
				activeKeyMap = keyMapConfigs[keyMapId];
				DeviceUtil.log("Using controller device: " + keyMapDevices[keyMapId]);
			}
			
			for (int i = 0; i < 3; i++) {
				extraFuncs[i] = pref.getInt("_ExtraFuncs_" + i, 0);
			}
			
			cpuLoad = pref.getInt("_CpuLoad", 0);
			
			// When no choice is stored, low-resolution textures are chosen for single-core devices
			// or screens whose longer side is 800 pixels or fewer; a 1280x720 screen with four
			// cores gives false.
			if (!pref.contains("_UseLowResTextures")) {
				WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
				DisplayMetrics metrics = new DisplayMetrics();
				wm.getDefaultDisplay().getMetrics(metrics);
				int w = metrics.widthPixels;
				int h = metrics.heightPixels;
					
				if (w > h) {
					h = w;
				}
				
				if (cpuCount <= 1 || h <= 800) {
					useLowResTextures = true;
				} else {
					useLowResTextures = false;
				}
			} else {
				useLowResTextures = pref.getBoolean("_UseLowResTextures", true);
			}
			
			String recentGames = pref.getString("_RecentGamePaths", "");
			recentGamePaths.clear();
			
			// Keeps at most the first ten stored paths and drops any whose file no longer exists,
			// keeping their order.
			if (recentGames != null && recentGames.length() > 0) {
				if (recentGames.contains(";")) {
					String[] games = recentGames.split(";");
					int idx = 0;
					
					for (int i = 0; i < 10 && i < games.length; i++) {
						if (new File(games[i]).exists()) {
							recentGamePaths.add(idx, games[i]);
							idx++;
						}
					}
				} else {
					if (new File(recentGames).exists()) {
						recentGamePaths.add(0, recentGames);
					}
				}
			}
				
			// One thread for one core, two for two or three cores, three for four or more.
			threadCount = 1;
			if (cpuCount >= 4) {
				threadCount = 3;
			} else if (cpuCount >= 2) {
				threadCount = 2;
			}
			
			if (systemPath != null) {
				try {
					File tmp = new File(systemPath + "/config/threads.cfg");
					
					if (tmp.exists()) {
						FileInputStream fis = new FileInputStream(tmp);
						// The first byte of threads.cfg is read as a single digit: a file starting
						// with "4" gives 4. Values outside 1 to 8, including -49 from an empty
						// file, are ignored.
						int value = fis.read() - '0';
						fis.close();
						if (value > 0 && value <= 8) {
							threadCount = value;
						}
					}
				} catch (Exception e) { }
			}
			
			// Must follow the global reads above, since the per-game fields are copied from them.
			resetPerGameConfig();
			
			detectedDeviceName = context.getResources().getString(R.string.str_set_none);
			detectedDeviceFlag = false;
			detectedHasKeyMap = false;
			detectedMappingResId = -1;
			
			if (ControllerProfile.detectProfile()) {
				detectedDeviceName = ControllerProfile.getName();
				
				int[] km = ControllerProfile.getKeyMap(); // full keymap for detected controller
				
				if (km != null) {
					// The detected controller's keymap becomes the fallback used when no slot is
					// selected.
					for (int i = 0; i < noKeyMap.length; i++) {
						noKeyMap[i] = km[i];
					}
					detectedHasKeyMap = true;
					detectedMappingResId = ControllerProfile.getMappingResId();
				}
				
				if (firstDeviceDetect) {
					ControllerProfile.applyProfile(context);
				}
				
				detectedDeviceFlag = ControllerProfile.hasShieldLayout();
				if (detectedDeviceFlag) {
					showMore = false;
				}
				
				DeviceUtil.log(detectedDeviceName + " detected..");
			}
			
			// Cleared after detection so the profile is applied only on the first load;
			// saveSettings stores the cleared value.
			firstDeviceDetect = false;
			initialized = true;
		}
	}
	
	/**
	 * Uses the override only while a user is set and an override exists; otherwise layout files
	 * live under systemPath.
	 */
	public static String getConfigDir() {
		if ( currentUser != null && EmuSettings.configPathOverride != null ) {
			return EmuSettings.configPathOverride;
		}
		return EmuSettings.systemPath; 
	}
	
	/**
	 * Suffixes checked by loadPerGameConfig to decide whether a game has its own settings and
	 * removed by clearGameConfig. _Slot2Type and _CpuLoad, which savePerGameConfig also writes,
	 * are not among them.
	 */
	private static final String[] perGameKeys = {
		"_FrameskipType",
		"_FrameskipValue",
		"_FrameskipSafe",
		"_AudioLatency",
		"_Threaded3D",
		"_GlUse16Bit",
		"_DisableEdgeMarking",
		"_FixMainEngineScreen",
		"_Hires3D",
		"_CurrentFx"
	};
	
	/**
	 * Copies the globals into the per-game fields first, so a game without stored keys runs on the
	 * global settings. If any listed key exists, every per-game value is read, each falling back
	 * to its global value when absent; returns whether keys were found.
	 */
	private static boolean loadPerGameConfig(Context context) {
		resetPerGameConfig();
		
		if (context == null || lastGamePath == null) {
			return false;
		}
		
		SharedPreferences pref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		String game = getGameName();
		
		boolean perGameExists = false;
		
		for (int i = 0; i < perGameKeys.length; i++) {
			if (pref.contains(game + perGameKeys[i])) {
				perGameExists = true;
				break;
			}
		}
		
		if (perGameExists) {
			perGameFrameskipType = pref.getInt(game + "_FrameskipType", frameskipType);
			perGameFrameskipValue = pref.getInt(game + "_FrameskipValue", frameskipValue);
			perGameFrameskipSafe = pref.getBoolean(game + "_FrameskipSafe", frameskipSafe);
			perGameAudioLatency = pref.getInt(game + "_AudioLatency", audioLatency);
			perGameSlot2Type = pref.getInt(game + "_Slot2Type", slot2Type);
			perGameCpuLoad = pref.getInt(game + "_CpuLoad", cpuLoad);
			perGameThreaded3D = pref.getBoolean(game + "_Threaded3D", threaded3D);
			perGameGlUse16Bit = pref.getBoolean(game + "_GlUse16Bit", glUse16Bit);
			perGameDisableEdgeMarking = pref.getBoolean(game + "_DisableEdgeMarking", disableEdgeMarking);
			perGameFixMainEngineScreen = pref.getBoolean(game + "_FixMainEngineScreen", fixMainEngineScreen);
			perGameHires3D = pref.getBoolean(game + "_Hires3D", hires3D);
			perGameFx = pref.getString(game + "_CurrentFx", currentFx);
			
			DeviceUtil.log("Loaded per-game config for '" + game + "'");
			return true;
		}
		
		return false;
	}
	
	/**
	 * Writes all global settings; does nothing before loadSettings has run. The shared-file keys
	 * are committed first, then the rest go to the user's file when a user is set.
	 */
	public static void saveSettings(Context context) {
		if (context != null && initialized) {
			SharedPreferences pref = context.getSharedPreferences("_Dra$t1c_Pref$_", Context.MODE_PRIVATE);
			
			SharedPreferences.Editor ed = pref.edit();
			
			ed.putString("_SystemPath", systemPath);
			
			ed.putBoolean("_First_SingleScreenShown", firstSingleScreenShown);
			ed.putBoolean("_First_GameMenuInfoShown", firstGameMenuInfoShown);
			ed.putBoolean("_First_ShortcutInfoShown", firstShortcutInfoShown);
			ed.putBoolean("_First_DeviceInfoShown", firstDeviceInfoShown);
			ed.putBoolean("_First_MoveSystemDirInfoShown", firstMoveSystemDirInfoShown);
			ed.putBoolean("_First_DeviceDetect", firstDeviceDetect);
			ed.putBoolean("_First_SavestateWarningShown", firstSavestateWarningShown);
			ed.putBoolean("_First_RestartInfoShown", firstRestartInfoShown);
			ed.putBoolean("_First_OverrideInfoShown", firstOverrideInfoShown);
			
			if ( currentUser != null ) {
				// Commits the shared-file keys before switching editors, because an uncommitted
				// editor would be dropped.
				ed.commit();
				pref = context.getSharedPreferences("_DraStic_Prefs_" + currentUser, Context.MODE_PRIVATE);
				ed = pref.edit();
			}
			
			ed.putString("_BasePath", basePath);
			ed.putString("_LastGamePath", lastGamePath);
			ed.putString("_VirtualPadSkinFolder", virtualPadSkinFolder);
			ed.putString("_LastGoogleDriveAccount", googleDriveAccount);
			ed.putString("_CurrentFx", currentFx);
			ed.putBoolean("_SoundEnabled", soundEnabled);
			ed.putBoolean("_MicEnabled", micEnabled);
			ed.putBoolean("_ShowFPS", showFps);
			ed.putBoolean("_HapticFeedback", hapticFeedback);
			ed.putBoolean("_TouchThrough", touchThrough);
			ed.putBoolean("_DisableMapped", disableMapped);
			ed.putBoolean("_ShowMore", showMore);
			ed.putBoolean("_DisableBackButton", disableBackButton);
			ed.putBoolean("_DisableMenuButton", disableMenuButton);
			ed.putBoolean("_Threaded3D", threaded3D);
			ed.putBoolean("_AutoCheckDrive", autoCheckDrive);
			ed.putBoolean("_OverwriteNeedsConfirm", overwriteNeedsConfirm);
			ed.putBoolean("_LoadNeedsConfirm", loadNeedsConfirm);
			ed.putBoolean("_CheatsEnabled", cheatsEnabled);
			ed.putBoolean("_ZipCaching", zipCaching);
			ed.putBoolean("_PreloadRoms", preloadRoms);
			ed.putBoolean("_ShortcutAutoResume", shortcutAutoResume);
			ed.putBoolean("_BackupInSavestates", backupInSavestates);
			ed.putBoolean("_IgnoreGamecardLimit", ignoreGamecardLimit);
			ed.putBoolean("_AutoTrim", autoTrim);
			ed.putBoolean("_AnalogTouch", analogTouch);
			ed.putBoolean("_AnalogTriggers", analogTriggers);
			ed.putBoolean("_NoDiagonals", noDiagonals);
			ed.putBoolean("_FastForwardToggle", fastForwardToggle);
			ed.putBoolean("_LowMemWarningDisabled", lowMemWarningDisabled);
			ed.putBoolean("_GlUse16Bit", glUse16Bit);
			ed.putBoolean("_UseLowResTextures", useLowResTextures);
			ed.putBoolean("_FpsTransparent", fpsTransparent);
			ed.putBoolean("_SmartEdit", smartEdit);
			ed.putBoolean("_ShowFfwdIndicator", showFfwdIndicator);
			ed.putBoolean("_FixMainEngineScreen", fixMainEngineScreen);
			ed.putBoolean("_CustomClockEnable", customClockEnable);
			ed.putBoolean("_RtcSystemTime", rtcSystemTime);
			ed.putBoolean("_DisableEdgeMarking", disableEdgeMarking);
			ed.putBoolean("_FrameskipSafe", frameskipSafe);
			ed.putBoolean("_Hires3D", hires3D);
			ed.putBoolean("_GlThreadSleep", glThreadSleep);
			ed.putBoolean("_LuaEnabled", luaEnabled);
			
			ed.putFloat("_ControllerAlpha", controllerAlpha);
			ed.putFloat("_DpadModifier", dpadModifier);
			ed.putFloat("_ButtonModifier", buttonModifier);
			ed.putFloat("_AnalogDeadzone", analogDeadzone);
			
			ed.putLong("_CustomClock", customClock);
			// Stores fixed version numbers 3, 2 and 2, not the values read at load time.
			ed.putInt("_BiosVersion", 3);
			ed.putInt("_ShaderVersion", 2);
			ed.putInt("_DefaultConfigVersion", 2);
			ed.putInt("_FrameskipType", frameskipType);
			ed.putInt("_FrameskipValue", frameskipValue);
			ed.putInt("_LastRomlistType", lastRomlistType);
			// Masked to 0-3, the same two-bit range buildFlags packs.
			ed.putInt("_AudioLatency", audioLatency & 3);
			ed.putInt("_AnalogStickMode", analogStickMode);
			ed.putInt("_FfwdSpeed", ffwdSpeed);
			ed.putInt("_MenuButtonPos", menuButtonPos);
			ed.putInt("_AutosaveMode", autosaveMode);
			ed.putInt("_DefaultLayout", defaultLayout);
			ed.putInt("_ExtDisplayType", extDisplayType);
			ed.putInt("_ExtDisplayScreen", extDisplayScreen);
			ed.putInt("_ExtDisplayBorder", extDisplayBorder);
			ed.putInt("_AutoFireSpeed", autoFireSpeed);
			ed.putInt("_MicLevel", micLevel);
			ed.putInt("_RotationMode", rotationMode);
			ed.putInt("_Volume", volume);
			ed.putInt("_FirmwareLanguage", firmwareLanguage);
			ed.putInt("_FirmwareColor", firmwareColor);
			ed.putInt("_FirmwareBdayMonth", firmwareBdayMonth);
			ed.putInt("_FirmwareBdayDay", firmwareBdayDay);
			ed.putString("_FirmwareNick", firmwareNick);
			ed.putInt("_Slot2Type", slot2Type);
			ed.putInt("_RumbleDev", rumbleDev);
			ed.putBoolean("_RumbleWarningDisabled", rumbleWarningDisabled);
	
			ed.putInt("_KeyMapId", keyMapId);
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 29; j++) {
					ed.putInt("_KeyMapConfigs_" + i + "_" + j, keyMapConfigs[i][j]);
				}
				ed.putString("_KeyMapDevices_" + i, keyMapDevices[i]);
			}
			
			for (int i = 0; i < 3; i++) {
				ed.putInt("_ExtraFuncs_" + i, extraFuncs[i]);
			}
			
			ed.putInt("_CpuLoad", cpuLoad);
			
			// Joins paths with ";" and drops the trailing separator: "/a.nds" and "/b.nds" become
			// "/a.nds;/b.nds", the form loadSettings splits.
			String recentGames = "";
			if (recentGamePaths != null && recentGamePaths.size() > 0) {
				for (String game : recentGamePaths) {
					recentGames += game + ";";
				}
				recentGames = recentGames.substring(0, recentGames.length() - 1);
			}
			ed.putString("_RecentGamePaths", recentGames);
			
			ed.commit();
		}
	}

	/**
	 * Uses the same device-name match as getVibrator; false when no slot is selected, no real
	 * device name was recorded, or the lookup fails.
	 */
	public static boolean isKeyMapDeviceConnected() {
		try {
			if (keyMapId >= 0 && keyMapDevices != null && keyMapDevices.length > keyMapId) {
				String devName = keyMapDevices[keyMapId];
				if (devName != null && !devName.equals("<unknown device>")) {
					for (int id : InputDevice.getDeviceIds()) {
						InputDevice dev = InputDevice.getDevice(id);
						if (devName.equals(dev.getName())) {
							return true;
						}
					}
				}
			}
		} catch (Exception e) { }
		return false;
	}

	/**
	 * Called by loadSettings, loadPerGameConfig and clearGameConfig so that a game without its own
	 * settings follows the current globals.
	 */
	public static void resetPerGameConfig() {
		perGameFrameskipType = frameskipType;
		perGameFrameskipValue = frameskipValue;
		perGameFrameskipSafe = frameskipSafe;
		perGameAudioLatency = audioLatency;
		perGameSlot2Type = slot2Type;
		perGameFx = currentFx;
		perGameThreaded3D = threaded3D;
		perGameGlUse16Bit = glUse16Bit;
		perGameDisableEdgeMarking = disableEdgeMarking;
		perGameFixMainEngineScreen = fixMainEngineScreen;
		perGameHires3D = hires3D;
		perGameCpuLoad = cpuLoad;
	}

	/**
	 * Writes every per-game value of the current game under its name prefix into prefsName and
	 * marks it saved; skipped before loadSettings or with no game set.
	 */
	public static void savePerGameConfig(Context context) {
		if (context != null && initialized && lastGamePath != null) {
			SharedPreferences pref = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			
			SharedPreferences.Editor ed = pref.edit();
			String game = getGameName();
			
			ed.putInt(game + "_FrameskipType", perGameFrameskipType);
			ed.putInt(game + "_FrameskipValue", perGameFrameskipValue);
			ed.putInt(game + "_AudioLatency", perGameAudioLatency);
			ed.putInt(game + "_Slot2Type", perGameSlot2Type);
			ed.putInt(game + "_CpuLoad", perGameCpuLoad);
			
			ed.putBoolean(game + "_FrameskipSafe", perGameFrameskipSafe);
			ed.putBoolean(game + "_Threaded3D", perGameThreaded3D);
			ed.putBoolean(game + "_GlUse16Bit", perGameGlUse16Bit);
			ed.putBoolean(game + "_DisableEdgeMarking", perGameDisableEdgeMarking);
			ed.putBoolean(game + "_FixMainEngineScreen", perGameFixMainEngineScreen);
			ed.putBoolean(game + "_Hires3D", perGameHires3D);
			ed.putString(game + "_CurrentFx", perGameFx);
			
			ed.commit();
			perGameSaved = true;
			DeviceUtil.log("Saved per-game config for '" + game + "'");
		}
	}
}
