/*
 * Returns Glide's request manager for the context, cast to AppRequestManager; another manager type
 * throws ClassCastException.
 */
package jp.co.dalvozo.newsstand.network;

import android.content.Context;

import com.bumptech.glide.Glide;

public final class GlideHelper {
	public static AppRequestManager getRequestManager(Context context) {
		return (AppRequestManager) Glide.with(context);
	}
}
