package com.aldetro.drastic.ui.input;

/**
 * Receives what the on-screen controller produces: the key bits with the touch flag (bit 31),
 * the packed touch position (x << 16 | y in DS pixels), and the actions of its special buttons.
 */
public interface ControllerListener {
	/**
	 * Example: a touch at x 100, y 50 packs to 0x00640032.
	 */
	void sendInput(int keys, int touch);
	void swapScreens();
	void halfSwapScreens();
	void quickSave();
	void quickLoad();
	void openMenu();
	void setFastForward(boolean enabled);
	void setAutoFire(int mask);
	void onCustomFunction6();
	void onCustomFunction8();
}
