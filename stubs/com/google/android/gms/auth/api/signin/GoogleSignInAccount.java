// Stand-in for Google Sign-In (play-services-auth; README: stand-ins): a signed-in Google account.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public final class GoogleSignInAccount {
	private final String id;
	private final String displayName;
	private final String email;

	GoogleSignInAccount(String id, String displayName, String email) {
		this.id = id;
		this.displayName = displayName;
		this.email = email;
	}

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getEmail() {
		return email;
	}

	/**
	 * With no email, Account's constructor throws here; the library returns null instead.
	 */
	public Account getAccount() {
		return new Account(email, "com.google");
	}
}
