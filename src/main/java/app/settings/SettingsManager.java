package app.settings;

/**
 * Keeps the server's copy of the device settings current.
 */
public class SettingsManager {
    private static final SettingsManager instance = new SettingsManager();

    public static SettingsManager getInstance() {
        return instance;
    }

    /** Sends the settings again when they changed since the last time. */
    public void refresh() {
        if (SettingsApplier.shouldApply()) {
            SettingsApplier.apply();
        }
    }

    /** The beacon service runs only while the location log is on. */
    public boolean isServiceEnabled() {
        return NotificationState.getInstance().isLocationLogEnabled();
    }
}
