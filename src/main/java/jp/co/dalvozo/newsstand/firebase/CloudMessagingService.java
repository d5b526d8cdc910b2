/*
 * Handles incoming Firebase data messages whose type is message or update, matched
 * case-insensitively; other types are ignored. Each type is gated by NotificationSettings flags
 * and checked against the last id stored for that type, so repeats are dropped. A message posts a
 * notification that opens MainActivity with the NOTICE action. An update can instead launch
 * MainActivity to download automatically, but only when auto-download is on and no activity is
 * running.
 */
package jp.co.dalvozo.newsstand.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.app.AppContext;
import jp.co.dalvozo.newsstand.app.AppPreferences;
import jp.co.dalvozo.newsstand.util.StringUtils;
import jp.co.dalvozo.newsstand.feature.notification.NotificationSettings;
import jp.co.dalvozo.newsstand.feature.notification.PushNotifications;
import jp.co.dalvozo.newsstand.main.MainActivity;
import jp.ractive.newsstandhachimaruhero.R;

public class CloudMessagingService extends FirebaseMessagingService {
	
	private void openMainActivityForDownload() {
		// The download action depends on whether AppPreferences still reports the initial purchase
		// state.
		String action = AppPreferences.getInstance().isPurchaseStateInitial()
				? "jp.co.dalvozo.notification.action.AUTO_DOWNLOAD"
				: "jp.co.dalvozo.notification.action.AUTO_SUBSCRIPTION_LIST_DOWNLOAD";
				
		// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service
		// context.
		startActivity(new Intent(getApplicationContext(), MainActivity.class)
			.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			.setAction(action));
	}
	
	private void showNotification(String channelId, int notifyId, String title, String message) {
		Intent thisIntent = new Intent(getApplicationContext(), MainActivity.class)
				.setAction("jp.co.dalvozo.notification.action.NOTICE")
				.putExtra("jp.co.dalvozo.notification.extras.NOTIFY_ID", notifyId)
				.putExtra("jp.co.dalvozo.notification.extras.MESSAGE", message);
		// Using notifyId as the request code keeps the PendingIntents of different messages apart.
		// FLAG_UPDATE_CURRENT refreshes the extras when the same id arrives again.
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), notifyId, thisIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.setDefaults(PushNotifications.getNotificationStyle())
				.setColor(android.support.v4.content.ContextCompat.getColor(AppContext.getInstance().getContext(), R.color.primary))
				.setSmallIcon(R.mipmap.ic_stat_notification)
				.setContentTitle(title)
				.setContentText(message);

		// Building the style from the builder attaches it, so the expanded text set next is
		// included in builder.build().
		NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(builder);
		
		style.bigText(message);
		style.setBigContentTitle(title);
		
		NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		if (null != manager) {
			manager.notify(notifyId, builder.build());
		}
	}
	
	@Override
	public void onMessageReceived(RemoteMessage message) {
		NotificationSettings settings = NotificationSettings.getInstance();
		
		Map<String, String> data = message.getData();
		String messageId = StringUtils.defaultIfEmpty(data.get("messageId"), "notification");
		// nullToEmpty lets the equalsIgnoreCase checks run even when type is missing.
		String type = StringUtils.nullToEmpty(data.get("type"));
		
		if (type.equalsIgnoreCase("message")) {
			if (settings.isNotificationsEnabled() && settings.isMessageNotify()) {
				// Only the last id is remembered: ids A, B, A post three notifications, while A, A
				// posts one.
				if (messageId.equals(settings.getMessageId())) {
					// 受信済みの通知は無視します。
				} else {
					// The id is stored before the fields are checked, so a message that lacks a
					// title or text still marks its id as received.
					settings.setMessageId(messageId);
					
					String productTitle = data.get("productTitle");
					String editorMessage = data.get("message");
					
					if (!TextUtils.isEmpty(productTitle) && !TextUtils.isEmpty(editorMessage)) {
						// The notification id is the messageId hash, so a later message with the
						// same hash replaces the earlier notification.
						showNotification("priority_low", messageId.hashCode(), productTitle, editorMessage);
					}
				}
			}
		} else if (type.equalsIgnoreCase("update")) {
			if (settings.isNotificationsEnabled() && settings.isNewReleaseNotify()) {
				if (messageId.equals(settings.getUpdateId())) {
					// 受信済みの通知は無視します。
				} else {
					settings.setUpdateId(messageId);
					
					String productTitle = data.get("productTitle");
					String issueTitle = data.get("issueTitle");
					
					if (!TextUtils.isEmpty(productTitle) && !TextUtils.isEmpty(issueTitle)) {
						if (settings.isAutoDownload() && AppApplication.hasNoActivity()) {
							openMainActivityForDownload();
						}
					}
				}
			}
		}
	}
}
