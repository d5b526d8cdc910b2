// Stand-in for the PartyTrack SDK (not served by any registry): tracking calls go to the log, not
// to a tracking server.
package it.partytrack.sdk;

import android.content.Context;
import android.util.Log;

public class Track {
	private static final String TAG = "PartyTrack";

	public static void start(Context context, int appId, String appKey) {
		Log.i(TAG, "start " + appId);
	}

	public static void payment(String itemName, float price, String currency, int count) {
		Log.i(TAG, "payment " + itemName + " " + price + " " + currency + " x" + count);
	}

	public static void event(String eventId) {
		Log.i(TAG, "event " + eventId);
	}
}
