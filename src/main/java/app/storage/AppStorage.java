/*
 * Pairs each start-up file's server URL, built from the base URL by ApiUrls, with a path of the
 * same name in the app's private files directory, so a download is saved where the loader reads
 * it.
 */
package app.storage;

import app.core.AppContextHolder;
import app.core.Preferences;
import app.server.ApiUrls;

import java.io.File;

/**
 * Where the start-up files are fetched from and kept.
 */
public final class AppStorage {
    private AppStorage() {
    }

    public static String getFilePath(String name) {
        return new File(AppContextHolder.getInstance().getContext().getFilesDir(), name).getPath();
    }

    public static String getTertiaryUrl() {
        return ApiUrls.buildUrl("config.json");
    }

    public static String getTertiaryPath() {
        return getFilePath("config.json");
    }

    public static String getContentsUrl() {
        return ApiUrls.buildUrl("catalog.json");
    }

    public static String getContentsPath() {
        return getFilePath("catalog.json");
    }

    public static String getMetadataUrl() {
        return ApiUrls.buildUrl("metadata.xml");
    }

    public static String getMetadataPath() {
        return getFilePath("metadata.xml");
    }

    /** The beacon list: the URL the start chain stored, or the server's default. */
    public static String getSecondaryUrl() {
        String stored = Preferences.getInstance().getSecondaryUrl();
        // A stored null means no URL was saved, so the default beacons.json under the base URL is
        // used.
        return stored != null ? stored : ApiUrls.buildUrl("beacons.json");
    }

    public static String getSecondaryPath() {
        // The beacon list is kept at the same path whichever URL it came from.
        return getBeaconFilePath();
    }

    public static String getBeaconFilePath() {
        return getFilePath("beacons.json");
    }

    public static String getEulaPath() {
        return getFilePath("eula.txt");
    }
}
