/*
 * Forwards isConnected and isOnline to NetworkUtils with the same context, holding no state.
 */
package jp.co.dalvozo.newsstand.util;

import android.content.Context;

import jp.co.dalvozo.common.support.NetworkUtils;

/**
 * The newsstand's name for the connectivity check; the work is done by common's NetworkUtils.
 */
public final class ConnectionChecker {
	/**
	 * The private constructor allows only static use.
	 */
	private ConnectionChecker() {
	}

	public static boolean isConnected(Context context) {
		return NetworkUtils.isConnected(context);
	}

	public static boolean isOnline(Context context) {
		return NetworkUtils.isOnline(context);
	}
}
