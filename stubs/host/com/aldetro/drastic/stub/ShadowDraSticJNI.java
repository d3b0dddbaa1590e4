/* Stand-in for the native emulator core behind DraSticJNI (a whole engine, not rebuilt here),
 * installed as a Robolectric shadow: it skips the library load and answers each native call the
 * way its callers need. */
package com.aldetro.drastic.stub;

import android.app.Activity;

import com.aldetro.drastic.DraSticJNI;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DraSticJNI.class)
public class ShadowDraSticJNI {

	/** The flags the app last handed to the engine. */
	public static long configFlags;

	@Implementation
	protected static void __staticInitializer__() { }

	@Implementation
	protected static void applyConfig(long flags) {
		configFlags = flags;
	}

	// Running the game

	/** The running game, the state slot it was started or inserted with, and the user folder. */
	public static String romPath;
	public static int startSlot;
	public static String userDirectory;
	/** The last input (DraSticJNI.setInput) and what the app last set. */
	public static int inputKeys;
	public static int inputTouch;
	public static int resets;
	public static int audioVolume;
	public static int autosaveInterval;
	public static int firmwareUserdata;
	public static String firmwareNick;
	public static boolean hingeClosed;
	public static boolean whitenoise;
	public static float[] axes = new float[4];

	private static final Object engine = new Object();
	/** The engine's two screens, 256x192 ARGB each, as the running game last drew them. */
	public static final int[] topScreen = new int[49152];
	public static final int[] bottomScreen = new int[49152];
	private static boolean running;
	private static boolean paused;
	private static boolean quit;
	private static long frame;
	private static long framesRun;
	private static long framesShown;
	private static long countedSince;

	@Implementation
	protected static void onInit(Activity activity, int versionCode, int sdkVersion, int flags) {
		String arch = System.getProperty("os.arch");
		DraSticJNI.cpuMode = arch.equals("aarch64") ? 3 : arch.contains("64") ? 4 : arch.contains("86") ? 2 : 0;
	}

	@Implementation
	protected static void setUserDirectory(String path) {
		userDirectory = path;
	}

	@Implementation
	protected static String getVersionString(int type) {
		return "engine stand-in 1.0";
	}

	@Implementation
	protected static String getInfoString() {
		return "CPU: " + System.getProperty("os.arch") + "\nCores: " + Runtime.getRuntime().availableProcessors();
	}

	/** Runs the game at 60 frames a second (faster on fast forward) until quitSystem. */
	@Implementation
	protected static void startGame(String systemPath, String gamePath, int loadSlot, long flags, int unused, boolean useCache, long clockAdjust) {
		synchronized (engine) {
			romPath = gamePath;
			startSlot = loadSlot;
			configFlags = flags;
			frame = framesRun = framesShown = 0;
			countedSince = System.nanoTime();
			running = true;
			long due = countedSince;
			while (!quit) {
				if (!paused && !hingeClosed) {
					frame++;
					framesRun++;
					drawFrame();
				}
				due += (inputKeys & 0x10000) != 0 ? 4166667 : 16666667;
				long now = System.nanoTime();
				if (due < now - 100000000L)
					due = now;
				try {
					engine.wait(Math.max(1, (due - now) / 1000000));
				} catch (InterruptedException e) {
					break;
				}
			}
			running = false;
			quit = false;
		}
	}

	/** Top screen: a band running down over the game's colour; bottom: the keys held and the stylus. */
	private static void drawFrame() {
		int colour = 0xFF000000 | (romPath == null ? 0 : romPath.hashCode() & 0xFFFFFF);
		int band = (int) (frame % 192);
		for (int i = 0; i < 256 * 192; i++) {
			topScreen[i] = Math.abs(i / 256 - band) < 8 ? 0xFFFFFFFF : colour;
			bottomScreen[i] = 0xFF202020;
		}
		for (int bit = 0; bit < 12; bit++) {
			if ((inputKeys & 1 << bit) != 0) {
				for (int y = 180; y < 190; y++)
					for (int x = bit * 20 + 8; x < bit * 20 + 24; x++)
						bottomScreen[y * 256 + x] = 0xFF00C000;
			}
		}
		int tx = inputTouch >>> 16, ty = inputTouch & 0xFFFF;
		if (inputKeys < 0) {
			for (int y = Math.max(ty - 3, 0); y < Math.min(ty + 4, 192); y++)
				for (int x = Math.max(tx - 3, 0); x < Math.min(tx + 4, 256); x++)
					bottomScreen[y * 256 + x] = 0xFFFFFFFF;
		}
	}

	@Implementation
	protected static void getScreenBuffers(int[] top, int[] bottom) {
		synchronized (engine) {
			for (int i = 0; i < 49152; i++) {
				top[i] = 0xFF000000 | topScreen[i];
				bottom[i] = 0xFF000000 | bottomScreen[i];
			}
			framesShown++;
		}
	}

	/** Game and display speed since the last call, in 1/16 % of 60 frames a second. */
	@Implementation
	protected static int getPerformanceCounters() {
		synchronized (engine) {
			long now = System.nanoTime();
			double seconds = (now - countedSince) / 1e9;
			if (!running || paused || seconds <= 0)
				return -1;
			int game = (int) Math.min(framesRun / seconds / 60 * 1600, 0xFFFF);
			int shown = (int) Math.min(framesShown / seconds / 60 * 1600, 0xFFFF);
			framesRun = framesShown = 0;
			countedSince = now;
			return game << 16 | shown;
		}
	}

	@Implementation
	protected static void pauseSystem(int pause) {
		synchronized (engine) {
			paused = pause != 0;
			engine.notifyAll();
		}
	}

	@Implementation
	protected static void quitSystem() {
		synchronized (engine) {
			quit = true;
			engine.notifyAll();
		}
	}

	@Implementation
	protected static void releaseSystem() {
		synchronized (engine) {
			quit = false;
			paused = false;
		}
	}

	@Implementation
	protected static void resetDS() {
		synchronized (engine) {
			frame = 0;
			resets++;
		}
	}

	/** Switches the running game; false when the file is not there. */
	@Implementation
	protected static boolean insertGame(String gamePath, int slot, boolean useCache, long clockAdjust) {
		if (!new File(gamePath).isFile())
			return false;
		synchronized (engine) {
			romPath = gamePath;
			startSlot = slot;
			frame = 0;
		}
		return true;
	}

	@Implementation
	protected static void setInput(int keys, int touch) {
		inputKeys = keys;
		inputTouch = touch;
	}

	/** The game rumbles while A is held with the rumble pak (slot-2 type 3) inserted. */
	@Implementation
	protected static boolean getRumbleState() {
		return running && !paused && (configFlags >>> 43 & 0xF) == 3 && (inputKeys & 0x10) != 0;
	}

	@Implementation
	protected static void setAudioVolume(int volume) {
		audioVolume = volume;
	}

	@Implementation
	protected static void setFirmwareUserdata(String nick, int userdata) {
		firmwareNick = nick;
		firmwareUserdata = userdata;
	}

	@Implementation
	protected static void setAutosaveInterval(int seconds) {
		autosaveInterval = seconds;
	}

	@Implementation
	protected static void setHingeStatus(boolean closed) {
		hingeClosed = closed;
	}

	@Implementation
	protected static void setWhitenoiseFeed(boolean enabled) {
		whitenoise = enabled;
	}

	@Implementation
	protected static void luaUpdateAxisValues(float lx, float ly, float rx, float ry) {
		axes = new float[] { lx, ly, rx, ry };
	}
}
