/*
 * Tells whether the device has a connected active network; isOnline returns that answer and
 * isOffline its negation.
 */
package jp.co.dalvozo.common.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks through the ConnectivityManager.
 */
public final class NetworkUtils
{
	private NetworkUtils()
	{
	}

	public static boolean isConnected(Context context)
	{
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A device with no connectivity service counts as offline.
		if (manager == null) {
			return false;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		// Also false when no network is active, or when the active one is not yet connected.
		return info != null && info.isConnected();
	}

	public static boolean isOnline(Context context)
	{
		return isConnected(context);
	}

	public static boolean isOffline(Context context)
	{
		return !isConnected(context);
	}
}
