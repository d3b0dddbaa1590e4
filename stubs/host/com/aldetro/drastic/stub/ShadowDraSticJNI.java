/* Stand-in for the native emulator core behind DraSticJNI (a whole engine, not rebuilt here),
 * installed as a Robolectric shadow: it skips the library load and answers each native call the
 * way its callers need. */
package com.aldetro.drastic.stub;

import com.aldetro.drastic.DraSticJNI;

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

	// Cheats

	/** The ROM of the running game, as startGame or insertGame named it. */
	public static String romPath;

	/** Loads the game's cheats; false when its header cannot be read. */
	@Implementation
	protected static boolean insertGame(String gamePath, int slot, boolean useCache, long clockAdjust) {
		if (!EngineCheats.load(gamePath))
			return false;
		romPath = gamePath;
		return true;
	}

	/** Keeps the database selection; the folders' expansion lives as long as the game. */
	@Implementation
	protected static void updateCheats(boolean apply) {
		EngineCheats.saveDatabase();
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
}
