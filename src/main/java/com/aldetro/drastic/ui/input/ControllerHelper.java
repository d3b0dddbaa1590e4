package com.aldetro.drastic.ui.input;

import android.content.Context;

import com.bda.controller.Controller;

/**
 * Starts the MOGA controller service; false when it is not there.
 */
public class ControllerHelper {

	public static boolean isSupported(Controller controller, Context context) {
		// init is called only when both arguments are non-null.
		return controller != null && context != null && controller.init();
	}
}
