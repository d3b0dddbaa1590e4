/* Stand-in for the Google sign-in credential of google-api-client-android (it needs Google Play
 * services; sign-in is not rebuilt here): it keeps the chosen Google account, offers the system's
 * account chooser, and marks each Drive request as sent for that account. */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer {
	private static final String ACCOUNT_TYPE = "com.google";

	private String accountName;

	/** The scopes are granted by the sign-in service, which this stand-in does not have. */
	public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
		return new GoogleAccountCredential();
	}

	public final GoogleAccountCredential setSelectedAccountName(String accountName) {
		this.accountName = accountName;
		return this;
	}

	/** The system's chooser of Google accounts; it answers with AccountManager.KEY_ACCOUNT_NAME. */
	public final Intent newChooseAccountIntent() {
		Account selected = accountName == null ? null : new Account(accountName, ACCOUNT_TYPE);
		return AccountManager.newChooseAccountIntent(selected, null, new String[] {ACCOUNT_TYPE}, null, null, null, null);
	}

	@Override
	public void initialize(HttpRequest request) {
		if (accountName != null) {
			// The bearer value is the account name, where the library sends a fetched OAuth2
			// token.
			request.getHeaders().setAuthorization("Bearer " + accountName);
		}
	}
}
