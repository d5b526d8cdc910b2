/*
 * Whenever Firebase refreshes the instance-id token, fetches the current token and hands it to
 * PushNotifications.saveRegistrationId.
 */
package jp.co.dalvozo.newsstand.firebase;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import jp.co.dalvozo.newsstand.feature.notification.PushNotifications;

public class InstanceIdService extends FirebaseInstanceIdService {
	private static final String TAG = "InstanceIdService";

	@Override
	public void onTokenRefresh() {
		String token = FirebaseInstanceId.getInstance().getToken();
		
		PushNotifications.saveRegistrationId(token);
	}
}
