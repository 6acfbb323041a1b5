/*
 * Writes the user's notification and log choices into NotificationState and sets its dirty flag.
 * apply then posts them with the push token to RegisterDevice.php and clears the flag once an
 * answer arrives, and SettingsManager.refresh resends while the flag stays set. It also creates
 * the low-importance channel and builds the notifications the app posts on it.
 */
package app.settings;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.core.AppContextHolder;
import app.core.Preferences;
import app.server.ApiUrls;
import app.tasks.HttpRequestTask;

import java.util.Hashtable;

import jp.ractive.lesnouvellesesthetiques.R;

/**
 * Stores the notification and log choices, registers them with the push token on the server,
 * and posts the app's notifications on channel "priority_low".
 */
public final class SettingsApplier {
    public static final String CHANNEL_ID = "priority_low";

    private SettingsApplier() {
    }

    public static void applyNotificationSettings(boolean messages, boolean updates, boolean autoDownload) {
        NotificationState state = NotificationState.getInstance();
        // Setting dirty after the switches means a later refresh sends them; nothing is sent here.
        state.setSwitches(messages, updates, autoDownload);
        state.put("dirty", true);
    }

    public static void applyLogSettings(boolean viewerLog, boolean locationLog) {
        NotificationState state = NotificationState.getInstance();
        state.put("viewer_log", viewerLog);
        state.put("location_log", locationLog);
        state.put("dirty", true);
    }

    public static void setPushToken(String token) {
        NotificationState state = NotificationState.getInstance();
        state.put("push_token", token);
        state.put("dirty", true);
        // Unlike the other setters, this one sends straight away; if that request gets no answer,
        // the dirty flag stays set for a later refresh.
        apply();
    }

    /** True when choices or the token changed since they were last sent. */
    public static boolean shouldApply() {
        return NotificationState.getInstance().isDirty();
    }

    /** Sends the push token and the choices to the server. */
    public static void apply() {
        NotificationState state = NotificationState.getInstance();
        Hashtable<String, String> params = new Hashtable<>();
        params.put("account", Preferences.getInstance().getAccount());
        // The token, switches and log choices are sent as the strings "true" or "false" from
        // String.valueOf; auto-download stays only on the device.
        params.put("token", state.getPushToken());
        params.put("messages", String.valueOf(state.isMessageNotificationEnabled()));
        params.put("updates", String.valueOf(state.isUpdateNotificationEnabled()));
        params.put("viewer_log", String.valueOf(state.isViewerLogEnabled()));
        params.put("location_log", String.valueOf(state.isLocationLogEnabled()));
        new HttpRequestTask("POST", ApiUrls.buildUrl("RegisterDevice.php"), params, response -> {
            // Only a non-null response clears dirty, and the result code is not checked, so any
            // answer counts as delivered, while a failed request leaves the settings pending.
            if (response != null) {
                state.put("dirty", false);
            }
        }).execute();
    }

    public static Uri getNotificationSound() {
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    public static int getAccentColor() {
        return ContextCompat.getColor(AppContextHolder.getInstance().getContext(), R.color.primary);
    }

    /** Creates the app's notification channel when the system has channels and it is not there yet. */
    public static void createChannel(Context context) {
        // Channels exist from API 26; below that, NotificationCompat ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            }
        }
    }

    /** Posts a notification whose tap shows the message in the app. */
    public static void showNotification(Context context, String title, String message, int notificationId) {
        createChannel(context);
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                .setAction("jp.co.dalvozo.notification.action.NOTICE")
                .putExtra("jp.co.dalvozo.notification.extras.NOTIFY_ID", notificationId)
                .putExtra("jp.co.dalvozo.notification.extras.MESSAGE", message);
        // Using notificationId as the request code keeps one PendingIntent per notification.
        // FLAG_UPDATE_CURRENT puts the newest message extras into it, and FLAG_IMMUTABLE is what
        // newer Android versions require.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Auto-cancel removes the notification once it is tapped, and posting again with the same
        // id replaces it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_stat_notification).setContentTitle(title).setContentText(message)
                .setColor(getAccentColor()).setContentIntent(contentIntent).setAutoCancel(true);
        context.getSystemService(NotificationManager.class).notify(notificationId, builder.build());
    }
}
