/*
 * Posts the app's push notifications and drives registration of the stored device id with the
 * store server. register and unregister read the id from their own preferences file and hand it to
 * a background PushRegistrationTask. The task reports 0 for success or 99 for failure to an
 * optional CountListener, and the same 99 comes back at once when no id is stored.
 * updateNotificationSettings saves the user's choices through the shared NotificationSettings. If
 * either kind of notification is wanted, it registers and rolls the choices back on failure.
 */
package jp.co.dalvozo.newsstand.feature.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.Toast;

import jp.co.dalvozo.common.listener.CountListener;
import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.app.AppContext;
import jp.co.dalvozo.newsstand.main.MainActivity;
import jp.ractive.newsstandhachimaruhero.R;

public class PushNotifications
{
    public PushNotifications() {}

    public static String getRegistrationId()
    {
        SharedPreferences preferences = AppContext.getInstance().getContext()
            .getSharedPreferences("MrswNotification", Context.MODE_PRIVATE);
        // Returns null when no id has been saved yet, which sendRegistrationRequest treats as a
        // failure.
        return preferences.getString("registration_id", null);
    }

    public static void showNotification(Context context, String text, String body, int notify_id)
    {
        int priority = NotificationCompat.PRIORITY_LOW;
        // Posts to the low-importance channel id; on Android 8.0 and later that channel must
        // already exist. The priority set below matters only on older versions, where channels do
        // not apply.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "priority_low");
        builder.setAutoCancel(true);
        builder.setColor(ContextCompat.getColor(AppContext.getInstance().getContext(), R.color.primary));
        builder.setDefaults(getNotificationStyle());
        builder.setPriority(priority);
        builder.setContentTitle(AppContext.getInstance().getContext().getString(R.string.app_name));
        builder.setContentText(text);
        builder.setSmallIcon(R.mipmap.ic_stat_notification);
        // Wrapping the builder applies an expanded style: the full body shows when expanded, and
        // only text shows when collapsed.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);
        bigTextStyle.setBigContentTitle(AppContext.getInstance().getContext().getString(R.string.app_name));
        bigTextStyle.bigText(body);
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("jp.co.dalvozo.notification.action.NOTICE");
        intent.putExtra("jp.co.dalvozo.notification.extras.NOTIFY_ID", notify_id);
        intent.putExtra("jp.co.dalvozo.notification.extras.MESSAGE", body);
        // notify_id serves as both the request code and the notification id, so each id gets its
        // own pending intent. FLAG_UPDATE_CURRENT refreshes the extras when the same id is posted
        // again. Tapping opens MainActivity with the action and extras set above.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notify_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notify_id, builder.build());
    }

    public static void saveRegistrationId(String registrationId)
    {
        SharedPreferences.Editor editor = AppContext.getInstance().getContext()
            .getSharedPreferences("MrswNotification", Context.MODE_PRIVATE).edit();
        editor.putString("registration_id", registrationId);
        // apply writes to disk asynchronously, but a getRegistrationId right after still sees the
        // new value from memory.
        editor.apply();
    }

    private static void sendRegistrationRequest(String action, String registrationId, CountListener listener)
    {
        PushRegistrationTask task;
        // A null or empty id skips the network. The listener then gets 99 synchronously on the
        // caller's thread instead of from the task's onPostExecute.
        if (!TextUtils.isEmpty(registrationId))
        {
            task = new PushRegistrationTask();
            task.setListener(listener);
            task.execute(action, registrationId);
        }
        else
        if (listener != null)
            listener.onCountChanged(99);
    }

    public static void register(CountListener listener)
    {
        sendRegistrationRequest("register", getRegistrationId(), listener);
    }

    static void setNotificationsEnabled(boolean enabled)
    {
        NotificationSettings.getInstance().setNotificationsEnabled(enabled);
    }

    public static void updateLogSettings(boolean sendLog, boolean sendLocation)
    {
        NotificationSettings settings = NotificationSettings.getInstance();
        settings.setSendLog(sendLog);
        settings.setSendLocation(sendLocation);
    }

    public static void updateNotificationSettings(boolean messageNotify, boolean newReleaseNotify, boolean autoDownload)
    {
        NotificationSettings settings = NotificationSettings.getInstance();
        settings.setAutoDownload(autoDownload);
        settings.setMessageNotify(messageNotify);
        settings.setNewReleaseNotify(newReleaseNotify);
        // All three values are stored before registering. With both notify flags off, nothing is
        // sent and the master flag keeps whatever value it had.
        if (messageNotify || newReleaseNotify)
        {
            PushNotifications.register(new CountListener()
            {
                @Override
                public void onCountChanged(int number)
                {
                    NotificationSettings settings = NotificationSettings.getInstance();
                    // 0 means the task succeeded. Any other value, including 99 for a missing id,
                    // turns the master flag and both notify flags off and shows an error toast.
                    if (number == 0)
                        settings.setNotificationsEnabled(true);
                    else
                    {
                        AppApplication.showToastResource(R.string.gcm_error_server_not_available2, Toast.LENGTH_LONG);
                        settings.setNotificationsEnabled(false);
                        settings.setMessageNotify(false);
                        settings.setNewReleaseNotify(false);
                    }
                }
            });
        }
    }

    // Notification defaults; vibration is left out on API 16 and below
    public static int getNotificationStyle()
    {
        int style = Notification.DEFAULT_ALL;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)
            style = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
        return style;
    }

    public static void unregister(CountListener listener)
    {
        sendRegistrationRequest("unregister", getRegistrationId(), listener);
    }

    /**
     * Same as register, but nobody is told the outcome; on success the task still sets the master
     * flag.
     */
    public static void registerWithoutCallback()
    {
        PushNotifications.register(null);
    }

    public static boolean isNotificationsEnabled()
    {
        return NotificationSettings.getInstance().isNotificationsEnabled();
    }
}
