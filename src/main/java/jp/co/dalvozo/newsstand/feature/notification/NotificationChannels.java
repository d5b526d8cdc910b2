/*
 * Builds the two notification channels used on Android 8.0 and later: a high-importance one with
 * id priority_high and a low-importance one with id priority_low. Both hide their content on a
 * secure lock screen and turn on lights and vibration. Each method only returns a new channel
 * object. The caller must register it with the notification manager before notifications posted
 * with that id can appear.
 */
package jp.co.dalvozo.newsstand.feature.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import jp.ractive.newsstandhachimaruhero.R;

public class NotificationChannels
{
    public NotificationChannels() {}

    /**
     * Only callable on API 26 or later, because the NotificationChannel constructor does not exist
     * below it. The id string is what notification builders pass to route a notification to this
     * channel.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static NotificationChannel createPriorityHighChannel(Context context)
    {
        CharSequence name = context.getString(R.string.notification_channel_priority_high);
        NotificationChannel notificationChannel = new NotificationChannel("priority_high", name, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationChannel.enableLights(true);
        notificationChannel.enableVibration(true);
        return notificationChannel;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static NotificationChannel createPriorityLowChannel(Context context)
    {
        CharSequence name = context.getString(R.string.notification_channel_priority_low);
        // The push notifications in this package post to the low channel's id, so renaming this id
        // needs the same change there.
        NotificationChannel notificationChannel = new NotificationChannel("priority_low", name, NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationChannel.enableLights(true);
        notificationChannel.enableVibration(true);
        return notificationChannel;
    }
}
