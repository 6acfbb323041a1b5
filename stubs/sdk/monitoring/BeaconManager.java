/*
 * Stand-in for the beacon SDK's manager (a device service that can't be had here). It keeps the
 * regions it is told to monitor and the listener it is given; no radio is scanned, so it reports
 * nothing by itself (a test hands the service its enter and exit events).
 */
package monitoring;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

public class BeaconManager {

    /** The SDK's own switches. */
    public static class Settings {
        private static boolean enabled = true;

        public static void setEnabled(boolean on) {
            enabled = on;
        }
    }

    /** The answer to a monitoring request. */
    public static class Result {
        private final int code;

        public Result(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private final Set<BeaconRegion> regions = new LinkedHashSet<>();
    private BeaconCallback listener;

    public BeaconManager(Context context) {
    }

    public void setListener(BeaconCallback listener) {
        this.listener = listener;
    }

    public void startMonitoring(BeaconRegion region) {
        regions.add(region);
    }

    public void stopMonitoring(BeaconRegion region) {
        regions.remove(region);
    }

    public Set<BeaconRegion> getRegions() {
        return new LinkedHashSet<>(regions);
    }
}
