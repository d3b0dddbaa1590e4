/* Stand-in for the native emulator core behind DraSticJNI (a whole engine, not rebuilt here),
 * installed as a Robolectric shadow: it skips the library load and answers each native call the
 * way its callers need. */
package com.aldetro.drastic.stub;

import android.app.Activity;

import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.data.EmuSettings;
import com.aldetro.drastic.data.EmulatorConfig;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.locks.ReentrantLock;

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

	// ROM header and banner

	@Implementation
	protected static boolean isNdsFile(String path) {
		return RomFile.header(path) != null;
	}

	/** 0 not a ROM, 1 secure area decrypted, 2 secure area encrypted (needs the real BIOS), 3 no secure area (homebrew). */
	@Implementation
	protected static int getRomType(String path) {
		byte[] h = RomFile.header(path);
		if (h == null) return 0;
		if (RomFile.u32(h, 0x20) < 0x4000) return 3;
		byte[] id = RomFile.read(path, 0x4000, 8);
		if (id == null) return 0;
		long word = RomFile.u32(id, 0) | RomFile.u32(id, 4) << 32;
		if (word == 0) return 3;
		return word == 0xE7FFDEFFE7FFDEFFL || new String(id, java.nio.charset.StandardCharsets.ISO_8859_1).equals("encryObj") ? 1 : 2;
	}

	/** The banner's icon: ARGB palette (colour 0 transparent), one palette index per pixel row by row, and the English title (UTF-16LE). */
	@Implementation
	protected static boolean getRomIconData(String path, int[] palette, byte[] pixels, byte[] title) {
		byte[] h = RomFile.header(path);
		long at = h == null ? 0 : RomFile.u32(h, 0x68);
		byte[] b = at == 0 ? null : RomFile.read(path, at, 0x440);
		if (b == null) return false;
		for (int i = 0; i < 16; i++) {
			int c = RomFile.u16(b, 0x220 + i * 2);
			int r = c & 0x1F, g = c >> 5 & 0x1F, bl = c >> 10 & 0x1F;
			palette[i] = (i == 0 ? 0 : 0xFF000000) | (r << 3 | r >> 2) << 16 | (g << 3 | g >> 2) << 8 | (bl << 3 | bl >> 2);
		}
		// 4x4 tiles of 8x8 pixels, 32 bytes each; the low nibble is the left pixel.
		for (int i = 0; i < 512; i++) {
			int tile = i / 32, x = (tile % 4) * 8 + (i % 4) * 2, y = (tile / 4) * 8 + (i / 4) % 8;
			pixels[y * 32 + x] = (byte)(b[0x20 + i] & 0x0F);
			pixels[y * 32 + x + 1] = (byte)(b[0x20 + i] >> 4 & 0x0F);
		}
		System.arraycopy(b, 0x340, title, 0, 256);
		return true;
	}

	// Cheats

	/** The ROM of the running game, as startGame or insertGame named it. */
	public static String romPath;

	/** Switches the running game, loads its cheats and the slot asked for (-1: none); false when its header cannot be read. */
	@Implementation
	protected static boolean insertGame(String gamePath, int slot, boolean useCache, long clockAdjust) {
		if (!EngineCheats.load(gamePath))
			return false;
		romPath = gamePath;
		frame = 0;
		gameStartMillis = System.currentTimeMillis();
		if (slot >= 0) loadState(slot);
		return true;
	}

	/** The codes of the cheats the game runs: those on when it was loaded, renewed by updateCheats(true). */
	public static int[] cheatCodes = {};

	/** Keeps the database selection; the folders' expansion lives as long as the game. */
	@Implementation
	protected static void updateCheats(boolean apply) {
		EngineCheats.saveDatabase();
		if (apply) cheatCodes = EngineCheats.enabledCodes();
	}

	@Implementation
	protected static int getCheatCount() {
		return EngineCheats.cheats.size();
	}

	@Implementation
	protected static byte[] getCheatName(int index) {
		return EngineCheats.cheats.get(index).name;
	}

	@Implementation
	protected static byte[] getCheatNote(int index) {
		return EngineCheats.cheats.get(index).note;
	}

	@Implementation
	protected static boolean getCheatEnabled(int index) {
		return EngineCheats.cheats.get(index).enabled;
	}

	@Implementation
	protected static void setCheatEnabled(int index, boolean enabled) {
		EngineCheats.cheats.get(index).enabled = enabled;
	}

	/** -1 for a cheat outside any folder. */
	@Implementation
	protected static int getCheatFolderId(int index) {
		return EngineCheats.cheats.get(index).folder;
	}

	@Implementation
	protected static int getCheatFolderCount() {
		return EngineCheats.folders.size();
	}

	@Implementation
	protected static byte[] getCheatFolderName(int index) {
		return EngineCheats.folders.get(index).name;
	}

	@Implementation
	protected static byte[] getCheatFolderNote(int index) {
		return EngineCheats.folders.get(index).note;
	}

	@Implementation
	protected static boolean getCheatFolderExpanded(int index) {
		return EngineCheats.folders.get(index).expanded;
	}

	@Implementation
	protected static void setCheatFolderExpanded(int index, boolean expanded) {
		EngineCheats.folders.get(index).expanded = expanded;
	}

	@Implementation
	protected static boolean getCheatFolderMultiSelect(int index) {
		return EngineCheats.folders.get(index).multiSelect;
	}

	@Implementation
	protected static int getCustomCheatCount() {
		return EngineCheats.custom.size();
	}

	@Implementation
	protected static byte[] getCustomCheatName(int index) {
		return EngineCheats.custom.get(index).name;
	}

	@Implementation
	protected static int[] getCustomCheatData(int index) {
		return EngineCheats.custom.get(index).codes.clone();
	}

	@Implementation
	protected static boolean getCustomCheatEnabled(int index) {
		return EngineCheats.custom.get(index).enabled;
	}

	@Implementation
	protected static void setCustomCheatEnabled(int index, boolean enabled) {
		EngineCheats.custom.get(index).enabled = enabled;
		EngineCheats.saveCustom();
	}

	/** The index of the custom cheat with this very code list, or -1. */
	@Implementation
	protected static int findCustomCheat(int[] codes, int length) {
		return EngineCheats.find(codes, length);
	}

	@Implementation
	protected static int addCustomCheat(String name, int[] codes, int length, boolean enabled) {
		return EngineCheats.add(name, codes, length, enabled);
	}

	@Implementation
	protected static void removeCustomCheat(int index) {
		EngineCheats.custom.remove(index);
		EngineCheats.saveCustom();
	}

	// Running the game

	/** The user folder, the last input (DraSticJNI.setInput), the resets and the lid. */
	public static String userDirectory;
	public static int inputKeys;
	public static int inputTouch;
	public static int resets;
	public static boolean hingeClosed;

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

	/** Runs the game from the slot asked for (-1: none) at 60 frames a second (faster on fast forward) until quitSystem. */
	@Implementation
	protected static void startGame(String systemPath, String gamePath, int loadSlot, long flags, int unused, boolean useCache, long clockAdjust) {
		EngineCheats.load(gamePath);
		synchronized (engine) {
			romPath = gamePath;
			gameStartMillis = System.currentTimeMillis();
			if (loadSlot >= 0) loadState(loadSlot);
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

	// Save states

	/** When the running game started (for the play time a state records). */
	private static long gameStartMillis;
	/** The engine writes states on its own thread; holding this lock keeps a save under way. */
	public static final ReentrantLock saveLock = new ReentrantLock();
	private static volatile int savingSlot = -1;

	// A state: a 68-byte little-endian header, then the two screens as 16-bit BGR555 pixels.
	private static final int HEADER = 68;
	private static final int BODY = 2 * 2 * 49152;

	private static File stateFile(int slot) {
		String name = romPath.substring(romPath.lastIndexOf('/') + 1, romPath.lastIndexOf('.'));
		return new File(EmuSettings.getConfigDir() + "/savestates/" + name + "_" + slot + ".dss");
	}

	@Implementation
	protected static void saveState(final int slot, boolean resume) {
		if (romPath == null) {
			return;
		}
		final File file = stateFile(slot);
		final ByteBuffer state = ByteBuffer.allocate(HEADER + BODY).order(ByteOrder.LITTLE_ENDIAN);
		// flags: bit 0 the length follows, bits 2-3 the BIOS in use, bit 5 the play time follows
		state.putInt(36, 1 | (EmulatorConfig.getStateFlags() << 2) | (1 << 5));
		state.putInt(44, (int) ((System.currentTimeMillis() - gameStartMillis) / 1000));
		state.putInt(56, 1 << 24); // version bytes, shown as r1.0.0.0a
		state.putInt(64, BODY);
		state.position(HEADER);
		for (int[] screen : new int[][] {topScreen, bottomScreen}) {
			for (int argb : screen) {
				state.putShort((short) ((argb >> 19 & 0x1F) | (argb >> 11 & 0x1F) << 5 | (argb >> 3 & 0x1F) << 10));
			}
		}
		savingSlot = slot;
		new Thread(new Runnable() {
			public void run() {
				saveLock.lock();
				try {
					file.getParentFile().mkdirs();
					Files.write(file.toPath(), state.array());
				} catch (Exception e) {
				} finally {
					savingSlot = -1;
					saveLock.unlock();
				}
			}
		}).start();
	}

	@Implementation
	protected static boolean isSaving() {
		return savingSlot >= 0;
	}

	@Implementation
	protected static int getSavingSlot() {
		return savingSlot;
	}

	/** Restores the screens and the play time a state holds; a missing or short state is ignored. */
	@Implementation
	protected static void loadState(int slot) {
		ByteBuffer state = romPath == null ? null : readState(stateFile(slot).getPath());
		if (state != null) {
			readScreens(state, topScreen, bottomScreen, false);
			gameStartMillis = System.currentTimeMillis() - state.getInt(44) * 1000L;
		}
	}

	private static ByteBuffer readState(String path) {
		try {
			byte[] data = Files.readAllBytes(new File(path).toPath());
			return data.length < HEADER + BODY ? null : ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		} catch (Exception e) {
			return null;
		}
	}

	private static void readScreens(ByteBuffer state, int[] top, int[] bottom, boolean greyTop) {
		state.position(HEADER);
		for (int[] screen : new int[][] {top, bottom}) {
			for (int i = 0; i < 49152; i++) {
				int c = state.getShort();
				int r = (c & 0x1F) * 255 / 31, g = (c >> 5 & 0x1F) * 255 / 31, b = (c >> 10 & 0x1F) * 255 / 31;
				if (greyTop) {
					r = g = b = (r * 299 + g * 587 + b * 114) / 1000;
				}
				if (screen != null) {
					screen[i] = 0xFF000000 | r << 16 | g << 8 | b;
				}
			}
			greyTop = false;
		}
	}

	@Implementation
	protected static void getSnapshots16Direct(String path, int[] top, int[] bottom) {
		ByteBuffer state = readState(path);
		if (state != null) {
			readScreens(state, top, bottom, false);
		}
	}

	@Implementation
	protected static void getSnapshots16TopGreyscale(String path, int[] top) {
		ByteBuffer state = readState(path);
		if (state != null) {
			readScreens(state, top, null, true);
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
	}

	@Implementation
	protected static void setFirmwareUserdata(String nick, int userdata) {
	}

	@Implementation
	protected static void setAutosaveInterval(int seconds) {
	}

	@Implementation
	protected static void setHingeStatus(boolean closed) {
		hingeClosed = closed;
	}

	@Implementation
	protected static void setWhitenoiseFeed(boolean enabled) {
	}

	@Implementation
	protected static void luaUpdateAxisValues(float lx, float ly, float rx, float ry) {
	}
}
