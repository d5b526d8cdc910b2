// Stand-in for Google Sign-In (play-services-auth needs Google's Play services app and a Google
// account service; README: stand-ins). There is no account service here: the sign-in intent names
// an action nothing answers, and every result is "not signed in".
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Auth {
	public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");
	public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();

	private Auth() {
	}

	public static final class GoogleSignInApi {
		private GoogleSignInApi() {
		}

		public Intent getSignInIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage(client.getContext().getPackageName());
		}

		/**
		 * Ignores the intent in this stub and always reports no account; the real API reads the
		 * sign-in result carried by the intent.
		 */
		public GoogleSignInResult getSignInResultFromIntent(Intent data) {
			return new GoogleSignInResult(null);
		}
	}
}
