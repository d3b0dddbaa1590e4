/* Stand-in for the MOGA controller SDK's Controller (a device service not available here): no
 * MOGA controller is ever attached, so init() answers false and every state reads 0. */
package com.bda.controller;

import android.content.Context;
import android.os.Handler;

public class Controller {
	public static final int STATE_CONNECTION = 1;
	public static final int STATE_CURRENT_PRODUCT_VERSION = 4;
	public static final int ACTION_CONNECTED = 1;
	public static final int ACTION_VERSION_MOGAPRO = 1;

	private Controller() { }

	public static Controller getInstance(Context context) {
		return new Controller();
	}

	public boolean init() {
		return false;
	}

	public void setListener(ControllerListener listener, Handler handler) { }

	public int getState(int state) {
		return 0;
	}

	public void onPause() { }

	public void onResume() { }

	public void exit() { }
}
