// Stand-in for Google Sign-In (play-services-auth; README: stand-ins): the outcome of a sign-in;
// without an account it failed, with status 12501 (SIGN_IN_CANCELLED).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public final class GoogleSignInResult {
	private final GoogleSignInAccount account;

	public GoogleSignInResult(GoogleSignInAccount account) {
		this.account = account;
	}

	public boolean isSuccess() {
		return account != null;
	}

	public GoogleSignInAccount getSignInAccount() {
		return account;
	}

	public Status getStatus() {
		return new Status(account != null ? 0 : 12501);
	}
}
