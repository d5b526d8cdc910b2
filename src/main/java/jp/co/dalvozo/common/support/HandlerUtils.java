/*
 * Thin wrappers that post messages to a given Handler; sendEmptyMessage is sendEmptyMessageDelayed
 * with zero delay.
 */
package jp.co.dalvozo.common.support;

import android.os.Handler;

public final class HandlerUtils
{
	public static void sendEmptyMessage(Handler handler, int what)
	{
		sendEmptyMessageDelayed(handler, what, 0L);
	}

	public static void sendEmptyMessageDelayed(Handler handler, int what,
			long delayMillis)
	{
		handler.sendEmptyMessageDelayed(what, delayMillis);
	}

	public static void sendMessage(Handler handler, int what, String obj) {
		// obtainMessage takes a pooled Message carrying obj.
		handler.sendMessage(handler.obtainMessage(what, obj));
	}
}
