/* Stand-in for the native emulator core behind DraSticJNI (a whole engine, not rebuilt here),
 * installed as a Robolectric shadow: it skips the library load and answers each native call the
 * way its callers need. */
package com.aldetro.drastic.stub;

import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.data.EmuSettings;
import com.aldetro.drastic.data.EmulatorConfig;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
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

	// Save states

	/** The game the engine runs, and when it started (for the play time a state records). */
	public static String romPath;
	private static long gameStartMillis;
	/** The engine's two screens, 256x192 ARGB each; the stand-in draws nothing, a state restores them. */
	public static final int[] topScreen = new int[49152];
	public static final int[] bottomScreen = new int[49152];
	/** The engine writes states on its own thread; holding this lock keeps a save under way. */
	public static final ReentrantLock saveLock = new ReentrantLock();
	private static volatile int savingSlot = -1;

	// A state: a 68-byte little-endian header, then the two screens as 16-bit BGR555 pixels.
	private static final int HEADER = 68;
	private static final int BODY = 2 * 2 * 49152;

	@Implementation
	protected static boolean insertGame(String gamePath, int slot, boolean useCache, long clockAdjust) {
		if (!new File(gamePath).isFile()) {
			return false;
		}
		romPath = gamePath;
		gameStartMillis = System.currentTimeMillis();
		return true;
	}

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
		for (int i = 0; i < 49152; i++) {
			top[i] = 0xFF000000 | topScreen[i];
			bottom[i] = 0xFF000000 | bottomScreen[i];
		}
	}
}
