/*
 * Checks that entering a beacon region ends in a high-priority notification carrying the arrival
 * text the stub content server supplies. The test copies the beacon list into app storage and
 * loads it. It turns on beacon consent and the location log, then starts the service and reports
 * an entry into the first region of the first beacon. It then polls the shadow notification
 * manager until a notice is posted or the wait runs out, and checks that exactly one was posted
 * with the expected channel and text.
 */
package jp.co.dalvozo.newsstand.feature.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.nio.file.Files;
import java.nio.file.Paths;

import app.core.Preferences;
import app.server.ServerApiTest;
import app.settings.SettingsApplier;
import app.storage.AppStorage;
import beacon.BeaconList;
import beacon.BeaconLoader;
import monitoring.BeaconManager;
import monitoring.BeaconRegion;
import stubserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeaconServiceTest {

    @Test
    public void stayingInARegionPostsTheServersArrivalText() throws Exception {
        // The stub server is started before anything else and stopped in the finally block, so a
        // failed assertion still shuts it down.
        ContentServer server = ServerApiTest.startServer();
        try {
            Context context = RuntimeEnvironment.getApplication();
            // The beacon list the start downloaded, the reader's consent and the location log.
            Files.createDirectories(Paths.get(AppStorage.getBeaconFilePath()).getParent());
            // Files.copy without options throws if the target already exists. load() must then
            // read this copy successfully, or the get(0) calls below have no beacon or region to
            // index.
            Files.copy(Paths.get("stubs/server/data/beacons.json"), Paths.get(AppStorage.getBeaconFilePath()));
            assertTrue(BeaconLoader.getInstance().load());
            Preferences.getInstance().setBeaconAllowed(true);
            SettingsApplier.applyLogSettings(false, true);

            BeaconService service = Robolectric.buildService(BeaconService.class).create().startCommand(0, 1).get();
            BeaconList.Beacon entrance = BeaconLoader.getInstance().getBeacons().get(0);
            BeaconRegion region = entrance.getRegions().get(0);
            service.beaconEntered(new BeaconManager(context), region);

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Polls at most 1500 times with a 10 ms sleep, about fifteen seconds of real time.
            // That leaves room for the ten-second stay named in the assertion message, and the
            // loop stops as soon as any notification is posted.
            for (int i = 0; i < 1500 && shadowOf(manager).getAllNotifications().isEmpty(); i++) {
                Thread.sleep(10);
            }
            assertEquals("one notice, after ten seconds inside", 1, shadowOf(manager).getAllNotifications().size());
            Notification notice = shadowOf(manager).getAllNotifications().get(0);
            assertEquals("priority_high", notice.getChannelId());
            assertEquals("Welcome to the salon: today's issue is on the shelf.", shadowOf(notice).getContentText());
        } finally {
            server.stop();
        }
    }
}
