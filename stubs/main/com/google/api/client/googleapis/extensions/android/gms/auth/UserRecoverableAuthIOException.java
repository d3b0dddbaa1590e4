/* Stand-in for google-api-client-android's UserRecoverableAuthIOException (sign-in is not rebuilt
 * here): an I/O failure the user can mend through the activity its intent starts. */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Intent;

import java.io.IOException;

public class UserRecoverableAuthIOException extends IOException {
	private final Intent intent;

	/**
	 * The library's constructor wraps a UserRecoverableAuthException instead.
	 */
	public UserRecoverableAuthIOException(String message, Intent intent) {
		super(message);
		this.intent = intent;
	}

	public final Intent getIntent() {
		return intent == null ? null : new Intent(intent);
	}
}
