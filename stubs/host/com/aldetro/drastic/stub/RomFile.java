/* Part of the stand-in for the native emulator core (see ShadowDraSticJNI): reads a ROM's own
 * header and banner, from an .nds file or the first .nds inside a .zip. */
package com.aldetro.drastic.stub;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class RomFile {

	/** len bytes at offset of the ROM; null if the ROM is shorter or unreadable. */
	static byte[] read(String path, long offset, int len) {
		try (InputStream file = new FileInputStream(path)) {
			InputStream in = file;
			if (path.toLowerCase(Locale.ROOT).endsWith(".zip")) {
				ZipInputStream zip = new ZipInputStream(file);
				ZipEntry e;
				while ((e = zip.getNextEntry()) != null && !e.getName().toLowerCase(Locale.ROOT).endsWith(".nds")) { }
				if (e == null) return null;
				in = zip;
			}
			in.skipNBytes(offset);
			byte[] b = new byte[len];
			new DataInputStream(in).readFully(b);
			return b;
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	static int u16(byte[] b, int at) {
		return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
	}

	static long u32(byte[] b, int at) {
		return u16(b, at) | (long)u16(b, at + 2) << 16;
	}

	/** The header, when its CRC-16 (start FFFFh, reflected polynomial A001h) over 0..15Dh matches the one at 15Eh. */
	static byte[] header(String path) {
		byte[] h = path == null ? null : read(path, 0, 0x160);
		if (h == null) return null;
		int crc = 0xFFFF;
		for (int i = 0; i < 0x15E; i++) {
			crc ^= h[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
		}
		return crc == u16(h, 0x15E) ? h : null;
	}
}
