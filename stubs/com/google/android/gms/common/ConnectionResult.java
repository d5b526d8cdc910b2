// Stand-in for Google Play services (play-services-base needs Google's Play services app on the
// device; GUIDE: stand-ins): the result of a connection attempt.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;

	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
