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

	// Layout editors
	/** No frames are emulated here, so both screens read back black (opaque). */
	@Implementation
	protected static void getScreenBuffers(int[] top, int[] bottom) {
		java.util.Arrays.fill(top, 0xFF000000);
		java.util.Arrays.fill(bottom, 0xFF000000);
	}
}
