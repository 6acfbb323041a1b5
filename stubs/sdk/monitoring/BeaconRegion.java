/*
 * Stand-in for the beacon SDK's region (a device service that can't be had here): the beacon
 * identity a region watches, and whether the device is inside it. Reports only what it is told.
 */
package monitoring;

import java.util.UUID;

public class BeaconRegion {
    public enum State {
        Inside, Outside, Unknown
    }

    private final UUID uuid;
    private final int major;
    private final int minor;
    private final String identifier;

    public BeaconRegion(UUID uuid, int major, int minor, String identifier) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }
}
