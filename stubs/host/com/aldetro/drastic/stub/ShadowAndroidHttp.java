/* Stand-in for the device's HTTP stack that AndroidHttp hands the Drive client, installed as a
 * Robolectric shadow: under the host the client gets DriveServer, Drive's server kept as files in
 * a folder of the test's temporary directory, so nothing leaves the machine. */
package com.aldetro.drastic.stub;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpTransport;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(AndroidHttp.class)
public class ShadowAndroidHttp {

	/** The folder that stands for the Drive of the signed-in account; its root is Drive's root. */
	public static File driveFolder() {
		return RuntimeEnvironment.getTempDirectory().createIfNotExists("drive").toFile();
	}

	@Implementation
	protected static HttpTransport newCompatibleTransport() {
		// AndroidHttp returns a network transport; this gives DriveServer instead.
		return new DriveServer(driveFolder());
	}
}
