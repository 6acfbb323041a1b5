/*
 * Stand-in for the beacon SDK's ranging result (a device service that can't be had here): nothing
 * ranges here, so it carries nothing.
 */
package monitoring;

public class ProximityLevels {
}
