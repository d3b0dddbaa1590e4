package com.aldetro.drastic.ui;

import com.aldetro.drastic.data.EmuSettings;

/**
 * Selects the key map of the input device in use. A slot chosen in the settings stays, since the
 * mappers write into that slot whatever device is plugged in. While the default map is selected,
 * the first slot whose device is connected takes over, and the default map comes back once no
 * such device is connected.
 */
public class KeyMapLoader {

	// The slot this loader picked itself; -1 while the selection is the user's.
	private int pickedId = -1;

	public void load() {
		int id = EmuSettings.keyMapId;
		// A slot id that this loader did not pick came from the settings and is kept.
		if (id >= 0 && id != pickedId) {
			EmuSettings.setKeyMapId(id);
			return;
		}
		pickedId = -1;
		for (int i = 0; i < EmuSettings.keyMapDevices.length; i++) {
			// The connection check takes no slot, so each slot is selected before it is asked.
			EmuSettings.setKeyMapId(i);
			if (EmuSettings.isKeyMapDeviceConnected()) {
				pickedId = i;
				return;
			}
		}
		// No slot has its device connected, so the default map returns.
		EmuSettings.setKeyMapId(-1);
	}
}
