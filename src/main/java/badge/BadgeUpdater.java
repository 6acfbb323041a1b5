package badge;

import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import app.settings.SettingsApplier;
import jp.ractive.lesnouvellesesthetiques.R;

/**
 * Shows the catalog's badge on the launcher icon. Launchers draw the count from a notification's
 * number, so the badge is one quiet notification that carries the count and the badge text.
 */
public final class BadgeUpdater {
    private static final int NOTIFICATION_ID = 995;

    private BadgeUpdater() {
    }

    public static void updateBadge(Context context, int count, String text) {
        SettingsApplier.createChannel(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, SettingsApplier.CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_stat_notification).setContentTitle(context.getString(R.string.app_name))
                .setContentText(text).setNumber(count).setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setOnlyAlertOnce(true);
        context.getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, builder.build());
    }
}
