/*
 * Keeps the user's notification, auto-download, log and location choices, plus the last seen
 * message and update ids, in one shared preferences file. The values are read once into fields
 * when the single instance is built. Getters return those cached fields, and each setter changes
 * the field and commits the matching key at once, so writes made through the instance keep field
 * and file in step. Only initDefaults and isSendLocationUnset look at the file itself, to tell a
 * stored value from a defaulted one.
 */
package jp.co.dalvozo.newsstand.feature.notification;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.dalvozo.newsstand.app.AppContext;

public class NotificationSettings
{
    private static final String TAG = "c";
    private static NotificationSettings instance = null;

    private SharedPreferences preferences = null;
    private SharedPreferences.Editor editor = null;
    private boolean notificationsEnabled = false;
    private boolean newReleaseNotify = false;
    private boolean autoDownload = false;
    private boolean messageNotify = false;
    private boolean sendLog = false;
    private boolean sendLocation = false;
    private String messageId = null;
    private String updateId = null;
    private String deviceInfoDate = null;

    public NotificationSettings()
    {
        // Values are loaded from this file only here. A later write to the file that does not go
        // through this instance leaves the cached fields unchanged.
        this.preferences = AppContext.getInstance().getContext().getSharedPreferences("mrsw_apis.pref", Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS);
        this.editor = this.preferences.edit();
        this.notificationsEnabled = this.preferences.getBoolean("Config_Notification", false);
        // With no stored key, the new-release and message flags inherit the master flag, so a user
        // who had only turned on notifications reads both as true.
        this.newReleaseNotify = this.preferences.getBoolean("Config_Notification_NewRelease", this.notificationsEnabled);
        this.autoDownload = this.preferences.getBoolean("Config_Notification_AutoDownload", false);
        this.messageNotify = this.preferences.getBoolean("Config_Notification_Message", this.notificationsEnabled);
        this.sendLog = this.preferences.getBoolean("Config_Send_Log", false);
        this.sendLocation = this.preferences.getBoolean("Config_Send_Location", false);
        // Both id fields read as the literal "empty" until a real id has been stored.
        this.messageId = this.preferences.getString("Notification_MessageId_Message", "empty");
        this.updateId = this.preferences.getString("Notification_MessageId_Update", "empty");
        this.deviceInfoDate = this.preferences.getString("Send_DeviceInfoActionDate", "");
    }

    /**
     * Lazily builds the one shared instance. It is synchronized so that two threads calling it for
     * the first time at once cannot each construct and cache a separate copy.
     */
    public static synchronized NotificationSettings getInstance()
    {
        if (instance == null)
            instance = new NotificationSettings();
        return instance;
    }

    public boolean isAutoDownload()
    {
        return this.autoDownload;
    }

    public String getDeviceInfoDate()
    {
        return this.deviceInfoDate;
    }

    public void setMessageId(String messageId)
    {
        this.messageId = messageId;
        this.editor.putString("Notification_MessageId_Message", this.messageId);
        // commit writes synchronously, as in every setter here, so the value is on disk once it
        // returns.
        this.editor.commit();
    }

    public void setNotificationsEnabled(boolean isEnabled)
    {
        this.notificationsEnabled = isEnabled;
        this.editor.putBoolean("Config_Notification", this.notificationsEnabled);
        this.editor.commit();
    }

    /**
     * Writes the inherited defaults out so their keys exist. For example, with the master flag
     * true and no new-release key, this calls setNewReleaseNotify(true); contains is then true and
     * later calls leave the value alone.
     */
    public void initDefaults()
    {
        if (!this.preferences.contains("Config_Notification_NewRelease"))
            setNewReleaseNotify(isNotificationsEnabled());
        if (!this.preferences.contains("Config_Notification_Message"))
            setMessageNotify(isNotificationsEnabled());
    }

    public boolean isSendLog()
    {
        return this.sendLog;
    }

    public String getMessageId()
    {
        return this.messageId;
    }

    public boolean isMessageNotify()
    {
        return this.messageNotify;
    }

    public void setUpdateId(String updateId)
    {
        this.updateId = updateId;
        this.editor.putString("Notification_MessageId_Update", this.updateId);
        this.editor.commit();
    }

    public String getUpdateId()
    {
        return this.updateId;
    }

    public boolean isSendLocation()
    {
        return this.sendLocation;
    }

    public void setNewReleaseNotify(boolean newReleaseNotify)
    {
        this.newReleaseNotify = newReleaseNotify;
        this.editor.putBoolean("Config_Notification_NewRelease", this.newReleaseNotify);
        this.editor.commit();
    }

    public void setDeviceInfoDate(String deviceInfoDate)
    {
        this.deviceInfoDate = deviceInfoDate;
        this.editor.putString("Send_DeviceInfoActionDate", this.deviceInfoDate);
        this.editor.commit();
    }

    public boolean isNotificationsEnabled()
    {
        return this.notificationsEnabled;
    }

    public void setAutoDownload(boolean autoDownload)
    {
        this.autoDownload = autoDownload;
        this.editor.putBoolean("Config_Notification_AutoDownload", this.autoDownload);
        this.editor.commit();
    }

    public void setMessageNotify(boolean messageNotify)
    {
        this.messageNotify = messageNotify;
        this.editor.putBoolean("Config_Notification_Message", this.messageNotify);
        this.editor.commit();
    }

    public boolean isNewReleaseNotify()
    {
        return this.newReleaseNotify;
    }

    public void setSendLog(boolean sendLog)
    {
        this.sendLog = sendLog;
        this.editor.putBoolean("Config_Send_Log", this.sendLog);
        this.editor.commit();
    }

    public void setSendLocation(boolean sendLocation)
    {
        this.sendLocation = sendLocation;
        this.editor.putBoolean("Config_Send_Location", this.sendLocation);
        this.editor.commit();
    }

    /**
     * True until setSendLocation has stored a value. This lets callers tell "never asked" from an
     * explicit false, which isSendLocation cannot do.
     */
    public boolean isSendLocationUnset()
    {
        return !this.preferences.contains("Config_Send_Location");
    }
}
