/*
 * Builds minimal ROM images and checks the icon cache activity's output file by file. writeRom
 * makes a header and banner with a known title, palette colour and first two pixels, and finishes
 * with a valid header CRC; GameMenuTest also uses it. The test puts two such ROMs and one non-ROM
 * file in the ROM folder, waits for the activity to finish, and decodes each icon file field by
 * field.
 */
package com.aldetro.drastic.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.aldetro.drastic.data.EmuSettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class IconCacheActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A ROM of header and banner only: title, game code, banner at 200h, icon colour 1 red, header CRC. */
	public static void writeRom(File file, String title) throws Exception {
		// 0x200 bytes of header followed by a 0x840 byte banner, 0xA40 bytes in all.
		byte[] rom = new byte[0x200 + 0x840];
		System.arraycopy("TESTGAME    ABCE".getBytes(StandardCharsets.US_ASCII), 0, rom, 0, 16);
		rom[0x21] = 0x02; // ARM9 at 200h: no secure area
		rom[0x69] = 0x02; // banner at 200h
		rom[0x200] = 1;
		// The low nibble is the first pixel, so 0x21 gives pixel 0 colour 1 and pixel 1 colour 2,
		// as the test reads back.
		rom[0x220] = 0x21; // the first two pixels: colours 1 and 2
		// 0x1F written here is what the test later reads as palette colour 1, 0xFFFF0000.
		rom[0x422] = 0x1F;
		// Title and maker, separated by a newline, stored as UTF-16LE at 0x540.
		byte[] name = (title + "\nTest maker").getBytes(StandardCharsets.UTF_16LE);
		System.arraycopy(name, 0, rom, 0x540, name.length);
		// CRC-16 over the first 0x15E bytes with initial value 0xFFFF and the reflected polynomial
		// 0xA001, stored low byte first at 0x15E.
		int crc = 0xFFFF;
		for (int i = 0; i < 0x15E; i++) {
			crc ^= rom[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
		}
		rom[0x15E] = (byte) crc;
		rom[0x15F] = (byte) (crc >> 8);
		Files.write(file.toPath(), rom);
	}

	@Test
	public void writesAnIconForEachRomAndNoneForOtherFiles() throws Exception {
		File roms = tmp.newFolder("roms");
		writeRom(new File(roms, "Alpha.nds"), "Alpha");
		writeRom(new File(roms, "Beta.nds"), "Beta");
		// A file with a ROM's extension that writeRom never wrote; no icon is expected for it.
		Files.write(new File(roms, "notes.nds").toPath(), new byte[0x400]);
		EmuSettings.basePath = roms.getPath();
		EmuSettings.systemPath = tmp.newFolder("sys").getPath();

		IconCacheActivity activity = Robolectric.buildActivity(IconCacheActivity.class).setup().get();
		// Polls up to 1000 rounds of 10 ms plus a looper idle, about ten seconds, for the
		// background scan to finish.
		for (int i = 0; i < 1000 && !activity.isFinishing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(activity.isFinishing());
		File cache = new File(EmuSettings.systemPath, "icon_cache");
		assertFalse(new File(cache, "notes.ico").exists());
		for (String name : new String[] {"Alpha", "Beta"}) {
			File icon = new File(cache, name + ".ico");
			// 16 palette ints of 4 bytes, 1024 pixel bytes and 256 title bytes make 64 + 1024 +
			// 256 = 1344.
			assertEquals(1344, icon.length());
			try (DataInputStream in = new DataInputStream(new FileInputStream(icon))) {
				int[] palette = new int[16];
				// DataInputStream reads each colour as a big-endian int.
				for (int i = 0; i < 16; i++) palette[i] = in.readInt();
				byte[] pixels = new byte[1024], title = new byte[256];
				in.readFully(pixels);
				in.readFully(title);
				assertEquals(0xFFFF0000, palette[1]);
				assertEquals(1, pixels[0]);
				assertEquals(2, pixels[1]);
				// The title is checked up to the first NUL, since the field is padded.
				assertTrue(new String(title, StandardCharsets.UTF_16LE).startsWith(name + "\nTest maker\0"));
			}
		}
	}
}
