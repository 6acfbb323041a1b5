/*
 * Stand-in for the beacon SDK's listener interface (a device service that can't be had here): the
 * events its manager reports.
 */
package monitoring;

import java.util.ArrayList;

public interface BeaconCallback {
    void onBeaconResult(BeaconManager manager, BeaconRegion region, BeaconManager.Result result);

    void onBeaconError(BeaconManager manager, BeaconRegion region, BeaconManager.Result result);

    void onBeaconStateChanged(BeaconManager manager, BeaconRegion.State state, BeaconRegion region);

    void beaconEntered(BeaconManager manager, BeaconRegion region);

    void beaconExited(BeaconManager manager, BeaconRegion region);

    void onBeaconsRanged(BeaconManager manager, ArrayList<ProximityLevels> proximities, BeaconRegion region);

    void onBeaconIdle(BeaconManager manager, BeaconRegion region);
}
