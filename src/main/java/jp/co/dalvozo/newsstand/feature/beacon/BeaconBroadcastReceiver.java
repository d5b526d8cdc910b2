/*
 * Broadcast receiver whose onReceive does nothing with any intent it gets.
 */
package jp.co.dalvozo.newsstand.feature.beacon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BeaconBroadcastReceiver extends BroadcastReceiver
{
	private static final String receiverTag = "BeaconBroadcastReceiver";

    @Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
