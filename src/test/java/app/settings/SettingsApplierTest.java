/*
 * Checks SettingsApplier against a stub server that is started before each test and stopped after.
 * One test checks that applied notification switches read back through NotificationState. The
 * other checks that setting a push token sends a device registration to the server.
 */
package app.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import app.server.ServerApiTest;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsApplierTest {
    private ContentServer server;

    @Before
    public void startServer() throws Exception {
        server = ServerApiTest.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theSwitchesTheDialogStoresAreTheOnesPushReads() {
        // The three flags read back as message on, update off and auto-download on, with
        // notifications overall enabled, and shouldApply reports true.
        SettingsApplier.applyNotificationSettings(true, false, true);
        NotificationState state = NotificationState.getInstance();
        assertTrue(state.isNotificationsEnabled());
        assertTrue(state.isMessageNotificationEnabled());
        assertFalse(state.isUpdateNotificationEnabled());
        assertTrue(state.isAutoDownloadEnabled());
        assertTrue(SettingsApplier.shouldApply());
    }

    @Test
    public void aNewPushTokenIsRegisteredWithTheServer() throws Exception {
        // Log settings (true, false) are applied before the token; at the end isServiceEnabled
        // reads false.
        SettingsApplier.applyLogSettings(true, false);
        SettingsApplier.setPushToken("token-42");
        // Scans the recorded requests for a RegisterDevice.php line carrying token=token-42,
        // returning null until one appears.
        assertTrue(ServerApiTest.await(() -> server.received().stream()
                .filter(line -> line.startsWith("RegisterDevice.php") && line.contains("token=token-42")).findFirst().orElse(null)) != null);
        // After the registration shouldApply turns false; the supplier gives TRUE only then, so
        // await stops when that happens.
        assertTrue(ServerApiTest.await(() -> SettingsApplier.shouldApply() ? null : Boolean.TRUE));
        assertFalse(SettingsManager.getInstance().isServiceEnabled());
    }
}
