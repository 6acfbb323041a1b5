/*
 * Tests the push messaging service in three cases. A message push posts one low-priority
 * notification whose tap opens MainActivity with the message text, and a repeat of the same
 * message id posts nothing. The manifest routes messaging events to the service, and a new token
 * reaches the stub server as a device registration. An update push while an activity is set up
 * starts MainActivity with the subscription-list download action. push builds each RemoteMessage
 * with a type and an id plus fixed title and message fields.
 */
package jp.co.dalvozo.newsstand.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.AppContextHolder;
import app.server.ServerApiTest;
import app.settings.SettingsApplier;
import jp.co.dalvozo.newsstand.main.MainActivity;
import stubserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class CloudMessagingServiceTest {

    private static RemoteMessage push(String type, String id) {
        // Only type and messageId vary between tests. The message field is what the first test
        // expects to find as the extra on the tap intent.
        return new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("type", type).addData("messageId", id)
                .addData("productTitle", "Les Nouvelles").addData("issueTitle", "Spring Issue").addData("message", "A new issue is out").build();
    }

    @Before
    public void theReaderAllowsPushesAndAutomaticDownloads() {
        AppContextHolder.getInstance().setContext(RuntimeEnvironment.getApplication());
        // JUnit runs this before each test, so every test starts with the context set and all
        // three notification settings passed as true.
        SettingsApplier.applyNotificationSettings(true, true, true);
    }

    @Test
    public void aMessagePostsOneNotificationOnItsChannelAndARepeatIsDropped() {
        CloudMessagingService service = Robolectric.buildService(CloudMessagingService.class).create().get();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        service.onMessageReceived(push("message", "m1"));
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("priority_low", notification.getChannelId());
        assertNotNull("its channel exists", manager.getNotificationChannel("priority_low"));
        // getSavedIntent reads the intent wrapped by the PendingIntent, so its target and extra
        // are checked without sending it.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("A new issue is out", tap.getStringExtra("jp.co.dalvozo.notification.extras.MESSAGE"));

        // Clearing the posted notices first makes the count of 0 below show that the repeat posted
        // nothing new, not merely that the old notice remains.
        manager.cancelAll();
        service.onMessageReceived(push("message", "m1"));
        assertEquals("the same message id is not shown twice", 0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void theManifestDeliversMessagesToTheServiceAndANewTokenIsRegistered() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        List<ResolveInfo> receivers = app.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        // Only the first resolved service is compared, so the query must return this service
        // first.
        assertEquals(CloudMessagingService.class.getName(), receivers.get(0).serviceInfo.name);

        ContentServer server = ServerApiTest.startServer();
        try {
            Robolectric.buildService(CloudMessagingService.class).create().get().onNewToken("token-7");
            // The lambda returns null until the stub server has recorded a RegisterDevice.php call
            // carrying the new token, and TRUE once it has.
            assertEquals(Boolean.TRUE, ServerApiTest.await(() -> server.received().stream()
                    .anyMatch(call -> call.startsWith("RegisterDevice.php") && call.contains("token=token-7")) ? Boolean.TRUE : null));
        } finally {
            server.stop();
        }
    }

    @Test
    public void anUpdateWhileTheAppIsInFrontStartsTheAutomaticDownload() {
        // A plain activity is set up before the push, so one is in front when the update arrives.
        Robolectric.buildActivity(Activity.class).setup();
        CloudMessagingService service = Robolectric.buildService(CloudMessagingService.class).create().get();
        service.onMessageReceived(push("update", "u1"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("not subscribed: the subscription list downloads",
                "jp.co.dalvozo.notification.action.AUTO_SUBSCRIPTION_LIST_DOWNLOAD", started.getAction());
    }
}
