/*
 * Feeds a pushed message to CloudMessagingService twice and checks that exactly one notification
 * results, with the message as its text, on the expected channel. No server is needed.
 * resetSettings gives the test its own notification settings, which are turned on before the
 * service is built.
 */
package jp.co.dalvozo.newsstand.feature.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.dalvozo.newsstand.feature.LocalStore;
import jp.co.dalvozo.newsstand.firebase.CloudMessagingService;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
	/**
	 * With message notices on, a pushed message becomes a notification once; its repeat is not
	 * shown again.
	 */
	@Test
	public void pushedMessageBecomesANotification() throws Exception {
		LocalStore.resetSettings();
		NotificationSettings settings = NotificationSettings.getInstance();
		settings.setNotificationsEnabled(true);
		settings.setMessageNotify(true);
		settings.setMessageId("empty");
		Bundle data = new Bundle();
		data.putString("type", "message");
		// Both deliveries carry the same message id m1, which makes the second one a repeat.
		data.putString("messageId", "m1");
		data.putString("productTitle", "Hachimaru Hero");
		data.putString("message", "The February issue is out.");

		CloudMessagingService service = Robolectric.buildService(CloudMessagingService.class).create().get();
		service.onMessageReceived(new RemoteMessage(data));
		// The second call, with identical data, must not add another notification.
		service.onMessageReceived(new RemoteMessage(data));

		NotificationManager notices = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notices).getAllNotifications().size());
		Notification notice = shadowOf(notices).getAllNotifications().get(0);
		assertEquals("The February issue is out.", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("priority_low", notice.getChannelId());
	}
}
