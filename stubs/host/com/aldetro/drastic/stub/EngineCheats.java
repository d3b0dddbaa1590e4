/* Stand-in for the emulator core's cheat lists (part of the native engine behind DraSticJNI), used
 * by ShadowDraSticJNI: the database cheats of the running game, read from the R4 cheat file
 * <systemPath>/usrcheat.dat, and its custom cheats, kept in <configDir>/cheats/<rom name>.cht. */
package com.aldetro.drastic.stub;

import com.aldetro.drastic.data.EmuSettings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

class EngineCheats {

	static class Cheat {
		byte[] name;
		byte[] note;
		int folder = -1;
		boolean enabled;
		int flagOffset; // of the item word's top byte in usrcheat.dat
		int[] codes;
	}

	static class Folder {
		byte[] name;
		byte[] note;
		boolean multiSelect;
		boolean expanded;
	}

	static final List<Cheat> cheats = new ArrayList<Cheat>();
	static final List<Folder> folders = new ArrayList<Folder>();
	static final List<Cheat> custom = new ArrayList<Cheat>();
	private static File database;
	private static File customFile;

	/**
	 * Reads the game's 512-byte header: the database entry is keyed by the game code (at 0x0C) and
	 * the header's CRC32 as R4 kernels take it (no final inversion). False when unreadable.
	 */
	static boolean load(String romPath) {
		byte[] header = new byte[512];
		try (DataInputStream in = new DataInputStream(new FileInputStream(romPath))) {
			in.readFully(header);
		} catch (IOException e) {
			return false;
		}
		CRC32 crc = new CRC32();
		crc.update(header);
		cheats.clear();
		folders.clear();
		database = new File(EmuSettings.systemPath, "usrcheat.dat");
		try {
			readDatabase(ByteBuffer.wrap(Files.readAllBytes(database.toPath())).order(ByteOrder.LITTLE_ENDIAN),
					ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt(12), ~(int)crc.getValue());
		} catch (IOException | RuntimeException e) {
			// no database, or a damaged one: the cheats read so far stay
		}
		String name = new File(romPath).getName();
		customFile = new File(EmuSettings.getConfigDir() + "/cheats/" + name.replaceFirst("\\.[^.]*$", "") + ".cht");
		custom.clear();
		try (DataInputStream in = new DataInputStream(new FileInputStream(customFile))) {
			for (int n = in.readInt(); n > 0; n--) {
				Cheat c = new Cheat();
				c.name = in.readUTF().getBytes(StandardCharsets.UTF_8);
				c.enabled = in.readBoolean();
				c.codes = new int[in.readInt()];
				for (int i = 0; i < c.codes.length; i++)
					c.codes[i] = in.readInt();
				custom.add(c);
			}
		} catch (IOException e) {
			// no custom cheats yet
		}
		ShadowDraSticJNI.cheatCodes = enabledCodes();
		return true;
	}

	/** The codes of the cheats that are on, the database's then the custom ones. */
	static int[] enabledCodes() {
		List<Integer> codes = new ArrayList<Integer>();
		for (List<Cheat> list : Arrays.asList(cheats, custom))
			for (Cheat c : list)
				if (c.enabled)
					for (int code : c.codes)
						codes.add(code);
		return codes.stream().mapToInt(Integer::intValue).toArray();
	}

	/**
	 * R4 layout: "R4 CheatCode" at 0, index at 0x100 of {game code, CRC, offset, 0} ending at
	 * offset 0. An entry: title, padded to a word; item count (low 28 bits); eight master-code
	 * words; items. A folder word has bit 28, top byte 0x11 when only one of it may be on, and its
	 * cheat count in the low 24 bits, then name and note. A cheat word has its size in words in
	 * the low 24 bits and a nonzero top byte when on, then name, note, padding, code count, codes.
	 */
	private static void readDatabase(ByteBuffer buf, int gameCode, int crc) {
		if (!new String(buf.array(), 0, 12, StandardCharsets.ISO_8859_1).equals("R4 CheatCode"))
			return;
		int p = -1;
		for (int i = 0x100; buf.getInt(i + 8) != 0; i += 16) {
			if (buf.getInt(i) == gameCode && buf.getInt(i + 4) == crc) {
				p = buf.getInt(i + 8);
				break;
			}
		}
		if (p < 0)
			return;
		p = (end(buf, p) + 4) & ~3;
		int count = buf.getInt(p) & 0x0FFFFFFF;
		p += 36;
		for (int done = 0; done < count; ) {
			int word = buf.getInt(p);
			int inFolder = 1;
			int folder = -1;
			if ((word & 0x10000000) != 0) {
				Folder f = new Folder();
				f.name = Arrays.copyOfRange(buf.array(), p + 4, end(buf, p + 4));
				int note = end(buf, p + 4) + 1;
				f.note = Arrays.copyOfRange(buf.array(), note, end(buf, note));
				f.multiSelect = (word >>> 24) != 0x11;
				inFolder = word & 0xFFFFFF;
				folder = folders.size();
				folders.add(f);
				done++;
				p = (end(buf, note) + 4) & ~3;
			}
			for (int i = 0; i < inFolder && done < count; i++, done++) {
				word = buf.getInt(p);
				Cheat c = new Cheat();
				c.name = Arrays.copyOfRange(buf.array(), p + 4, end(buf, p + 4));
				int note = end(buf, p + 4) + 1;
				c.note = Arrays.copyOfRange(buf.array(), note, end(buf, note));
				int data = (end(buf, note) + 4) & ~3;
				c.codes = new int[buf.getInt(data)];
				for (int j = 0; j < c.codes.length; j++)
					c.codes[j] = buf.getInt(data + 4 + 4 * j);
				c.enabled = (word & 0xFF000000) != 0;
				c.flagOffset = p + 3;
				c.folder = folder;
				cheats.add(c);
				p += ((word & 0xFFFFFF) + 1) * 4;
			}
		}
	}

	/** The position of the NUL that ends the string at p. */
	private static int end(ByteBuffer buf, int p) {
		while (buf.get(p) != 0)
			p++;
		return p;
	}

	/** Keeps the database selection in usrcheat.dat itself, in each cheat word's top byte. */
	static void saveDatabase() {
		try (RandomAccessFile f = new RandomAccessFile(database, "rw")) {
			for (Cheat c : cheats) {
				f.seek(c.flagOffset);
				f.write(c.enabled ? 1 : 0);
			}
		} catch (IOException | NullPointerException e) {
			// nothing loaded, or the database cannot be written
		}
	}

	static boolean saveCustom() {
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(customFile))) {
			out.writeInt(custom.size());
			for (Cheat c : custom) {
				out.writeUTF(new String(c.name, StandardCharsets.UTF_8));
				out.writeBoolean(c.enabled);
				out.writeInt(c.codes.length);
				for (int code : c.codes)
					out.writeInt(code);
			}
			return true;
		} catch (IOException | NullPointerException e) {
			return false;
		}
	}

	static int find(int[] codes, int length) {
		for (int i = 0; i < custom.size(); i++) {
			if (Arrays.equals(custom.get(i).codes, Arrays.copyOf(codes, length)))
				return i;
		}
		return -1;
	}

	/** 0 added and saved, 1 not added (no game, no code pair), 2 the file could not be written. */
	static int add(String name, int[] codes, int length, boolean enabled) {
		if (customFile == null || length < 2)
			return 1;
		Cheat c = new Cheat();
		c.name = name.getBytes(StandardCharsets.UTF_8);
		c.codes = Arrays.copyOf(codes, length);
		c.enabled = enabled;
		custom.add(c);
		if (!saveCustom()) {
			custom.remove(c);
			return 2;
		}
		return 0;
	}
}
