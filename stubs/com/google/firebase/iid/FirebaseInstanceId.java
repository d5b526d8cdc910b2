// Stand-in for Firebase Instance ID (served only on Google's Maven): with no Firebase project there
// is no token, so getToken answers null, as the real one does before a token exists.
package com.google.firebase.iid;

public class FirebaseInstanceId {
	private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

	public static FirebaseInstanceId getInstance() {
		return INSTANCE;
	}

	public String getToken() {
		return null;
	}
}
