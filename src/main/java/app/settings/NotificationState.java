/*
 * Keeps the notification and log switches, the push token, the last shown message and update ids,
 * and a dirty flag in the private SharedPreferences file "notification". Package-private setters
 * let SettingsApplier write these values and mark them for sending. Unset switches read as false
 * and unset ids as empty strings.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.AppContextHolder;

/**
 * The push-notification switches and the ids of the last message and update shown.
 */
public class NotificationState {
    private static NotificationState instance;
    private final Context context;
    private final SharedPreferences prefs;

    private NotificationState(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("notification", Context.MODE_PRIVATE);
    }

    public static synchronized NotificationState getInstance() {
        Context context = AppContextHolder.getInstance().getContext();
        // The single instance is rebuilt whenever the holder's context differs from the one it was
        // made with, so prefs always come from the current context.
        if (instance == null || instance.context != context) {
            instance = new NotificationState(context);
        }
        return instance;
    }

    void setSwitches(boolean messages, boolean updates, boolean autoDownload) {
        prefs.edit().putBoolean("messages", messages).putBoolean("updates", updates).putBoolean("auto_download", autoDownload).apply();
    }

    /** Any push notification at all. */
    public boolean isNotificationsEnabled() {
        // True when either kind of notification is on; auto-download and the log switches do not
        // count.
        return isMessageNotificationEnabled() || isUpdateNotificationEnabled();
    }

    public boolean isMessageNotificationEnabled() {
        return prefs.getBoolean("messages", false);
    }

    public boolean isUpdateNotificationEnabled() {
        return prefs.getBoolean("updates", false);
    }

    public boolean isAutoDownloadEnabled() {
        return prefs.getBoolean("auto_download", false);
    }

    public String getLastMessageId() {
        return prefs.getString("last_message_id", "");
    }

    public void setLastMessageId(String id) {
        prefs.edit().putString("last_message_id", id).apply();
    }

    public String getLastUpdateId() {
        return prefs.getString("last_update_id", "");
    }

    public void setLastUpdateId(String id) {
        prefs.edit().putString("last_update_id", id).apply();
    }

    String getPushToken() {
        return prefs.getString("push_token", "");
    }

    public boolean isViewerLogEnabled() {
        return prefs.getBoolean("viewer_log", false);
    }

    public boolean isLocationLogEnabled() {
        return prefs.getBoolean("location_log", false);
    }

    boolean isDirty() {
        return prefs.getBoolean("dirty", false);
    }

    /**
     * Booleans are stored as booleans so the is… getters can read them; any other value is stored
     * as its String.valueOf text, which the string getters read.
     */
    void put(String key, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }
}
