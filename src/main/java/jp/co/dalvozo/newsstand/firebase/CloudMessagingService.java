/*
 * Handles Firebase push: new tokens go to SettingsApplier, and data messages are routed by their
 * type field, ignoring any type other than message or update. A message type must pass the global
 * and message switches in NotificationState, differ from the last message id, and carry
 * productTitle and message before a notification opening MainActivity is shown. An update type
 * must pass its own switches, differ from the last update id, carry productTitle and issueTitle,
 * and have auto-download enabled with the app in the foreground. Only then is MainActivity
 * launched with an action chosen by subscription state. NotificationState keeps the last ids
 * across calls.
 */
package jp.co.dalvozo.newsstand.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.co.dalvozo.newsstand.app.AppApplication;
import jp.co.dalvozo.newsstand.main.MainActivity;
import jp.ractive.lesnouvellesesthetiques.R;

import app.settings.NotificationState;
import app.settings.SettingsApplier;

import app.common.StringUtils;

import app.core.AppContextHolder;
import app.core.Preferences;

@SuppressWarnings("NullableProblems")
public class CloudMessagingService extends FirebaseMessagingService
{
	/**
	 * notifyId is also the PendingIntent request code, so different notifications keep their own
	 * extras, while FLAG_UPDATE_CURRENT refreshes the extras when an id repeats.
	 */
	private void showNotification(String channelId, int notifyId, String title, String message)
	{
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		intent.setAction("jp.co.dalvozo.notification.action.NOTICE");
		intent.putExtra("jp.co.dalvozo.notification.extras.NOTIFY_ID", notifyId);
		intent.putExtra("jp.co.dalvozo.notification.extras.MESSAGE", message);
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId);
		builder.setContentIntent(contentIntent);
		builder.setAutoCancel(true);
		builder.setSound(SettingsApplier.getNotificationSound());
		builder.setColor(ContextCompat.getColor(AppContextHolder.getInstance().getContext(), R.color.primary));
		builder.setSmallIcon(R.mipmap.ic_stat_notification);
		builder.setContentTitle(title);
		builder.setContentText(message);

		// The big-text style lets a long message expand past one line.
		NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(builder);
		style.bigText(message);
		style.setBigContentTitle(title);

		NotificationManager manager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
		// If the manager is unavailable, nothing is shown.
		if(manager != null)
		{
			manager.notify(notifyId, builder.build());
		}
	}

	private void openAutoDownload()
	{
		// FLAG_ACTIVITY_NEW_TASK is required because a service, not an activity, starts
		// MainActivity.
		Intent intent = new Intent(getApplicationContext(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Preferences.getInstance().isSubscribed() ? "jp.co.dalvozo.notification.action.AUTO_DOWNLOAD" : "jp.co.dalvozo.notification.action.AUTO_SUBSCRIPTION_LIST_DOWNLOAD");
		startActivity(intent);
	}

	/** A new push token is registered as InstanceIdService.onTokenRefresh registers it. */
	@Override
	public void onNewToken(String token)
	{
		SettingsApplier.setPushToken(token);
	}

	@Override
	public void onMessageReceived(RemoteMessage message)
	{
		NotificationState state = NotificationState.getInstance();
		Map<String, String> origData = message.getData();
		// A missing or empty id falls back to "notification", so after one such message the next
		// id-less message of the same type is dropped as a repeat.
		String messageId = StringUtils.defaultIfEmpty(origData.get("messageId"), "notification");
		String type = StringUtils.nullToEmpty(origData.get("type"));

		if(type.equalsIgnoreCase("message"))
		{
			if(!state.isNotificationsEnabled() || !state.isMessageNotificationEnabled())
			{
				return;
			}

			// a message already delivered once is not shown again
			if(messageId.equals(state.getLastMessageId()))
			{
				return;
			}

			// The id is recorded before the content check, so a message lacking its title or text
			// still blocks a later repeat of that id.
			state.setLastMessageId(messageId);

			String title = origData.get("productTitle");
			String text = origData.get("message");

			if(TextUtils.isEmpty(title) || TextUtils.isEmpty(text))
			{
				return;
			}

			// The notification id comes from the message id's hash, so a repeated id replaces its
			// earlier notification rather than adding one.
			showNotification("priority_low", messageId.hashCode(), title, text);
		}
		else if(type.equalsIgnoreCase("update"))
		{
			if(!state.isNotificationsEnabled() || !state.isUpdateNotificationEnabled())
			{
				return;
			}

			// Update ids are tracked apart from message ids, so the same id may pass once as each
			// type.
			if(messageId.equals(state.getLastUpdateId()))
			{
				return;
			}

			state.setLastUpdateId(messageId);

			String magazineName = origData.get("productTitle");
			String issueName = origData.get("issueTitle");

			if(TextUtils.isEmpty(magazineName) || TextUtils.isEmpty(issueName))
			{
				return;
			}

			if(!state.isAutoDownloadEnabled())
			{
				return;
			}

			// In the background the update is consumed without starting any activity, and its id
			// is already stored.
			if(!AppApplication.isAppInForeground())
			{
				return;
			}

			openAutoDownload();
		}
	}
}
