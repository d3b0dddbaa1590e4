package com.aldetro.drastic.data;

import java.io.File;

/**
 * Which BIOS the engine runs with. The free BIOS files are always installed; a user's own dumps
 * beside them replace them. Bit 0 is set while the free ARM7 BIOS is in use (it cannot decrypt
 * encrypted ROMs), bit 1 while the free ARM9 BIOS is. A save state records the same two bits.
 */
public class EmulatorConfig {

	public static int getBiosFlags() {
		int flags = 0;
		if (!new File(EmuSettings.systemPath + "/system/nds_bios_arm7.bin").exists()) {
			flags |= 1;
		}
		if (!new File(EmuSettings.systemPath + "/system/nds_bios_arm9.bin").exists()) {
			flags |= 2;
		}
		return flags;
	}

	public static int getStateFlags() {
		return getBiosFlags();
	}
}
