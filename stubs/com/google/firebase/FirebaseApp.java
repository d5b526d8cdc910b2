// Stand-in for Firebase (com.google.firebase, served only on Google's Maven): there is no Firebase
// project behind this build, so initializing only hands back the app object.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
	private static FirebaseApp instance;

	public static synchronized FirebaseApp initializeApp(Context context) {
		if (instance == null) {
			instance = new FirebaseApp();
		}
		return instance;
	}
}
