/*
 * Static helpers that pack viewer-open and purchase details into Bundles under Firebase Analytics
 * parameter names. They send these as custom events through one private method, which looks up the
 * FirebaseAnalytics instance for the given context.
 */
package jp.co.dalvozo.newsstand.firebase;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import jp.co.dalvozo.common.billing.PurchaseInfo;
import jp.co.dalvozo.newsstand.main.config.BookLibrary;

public class AnalyticsHelper {
	
	/**
	 * Constants 
	 */
	@SuppressWarnings("unused")
	private static final String TAG = "a";

	/**
	 * The private constructor means the class is used only through its static methods.
	 */
	private AnalyticsHelper() {
	}

	// private method

	/**
	 * Firebase にカスタムイベントを送信します。
	 */
	private static void logEvent2(Context context, String name, Bundle bundle) {
		FirebaseAnalytics
			.getInstance(context)
			.logEvent(name, bundle);
	}

	// public method
	
	/**
	 * ビューワの起動をロギングします。
	 */
	public static void logOpenViewer(Context context, String bookId, String bookTitle) {
		final Bundle bundle = new Bundle();
		bundle.putString("item_id", bookId);
		bundle.putString("item_name", bookTitle);
		
		logEvent2(context, "open_viewer", bundle);
	}

	/**
	 * 購入処理をロギングします。
	 */
	public static void logPurchase(Context context, String name, String content, PurchaseInfo purchase) {
		final Bundle bundle = new Bundle();
		bundle.putString("item_id", purchase.getProductId());
		bundle.putString("item_name", purchase.getPackageName());
		bundle.putString("item_category", purchase.getPurchaseType());

		// A purchase that carries a notification id logs the notice text BookLibrary holds for its
		// product id, instead of the caller's content.
		if (purchase.hasNotificationId()) {
			bundle.putString("content", BookLibrary.getInstance().getNoticeMessage(purchase.getProductId()));
		} else {
			bundle.putString("content", content);
		}

		bundle.putString("transaction_id", purchase.getOrderId());
		// The purchase time is logged as a decimal string, because every parameter in this bundle
		// is put as a String.
		bundle.putString("start_date", String.valueOf(purchase.getPurchaseTime()));
		bundle.putString("achievement_id", name);
		bundle.putString("character", purchase.getDeveloperPayload());

		logEvent2(context, "ecommerce_purchase", bundle);
	}

}
