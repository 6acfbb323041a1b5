/*
 * Stand-in for the beacon SDK's proximity classes (a device service that can't be had here).
 */
package app.proximity;

public class ProximityLevels {
    public enum Proximity {
        Immediate, Near, Far, Unknown
    }
}
