/*
 * Loads the beacon configuration file at the path AppStorage supplies into one shared BeaconList.
 * load reads the whole file as UTF-8, parses its "beacons" array into BeaconList.Beacon objects
 * and stores them; getBeacons then returns that list, or a fresh empty list before any load has
 * run.
 */
package beacon;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import app.storage.AppStorage;

import org.json.JSONArray;
import org.json.JSONObject;

import app.common.FileUtils;

public class BeaconLoader {

    //
    // singleton pattern: Initialization-on-demand holder idiom
    //
    private static class InstanceHolder {
        /**
         * Created on first access to InstanceHolder, which the JVM initializes once and
         * thread-safely.
         */
        static final BeaconLoader INSTANCE = new BeaconLoader();
    }

    //
    // member variables
    //
    private BeaconList config = null;

    //
    // constructors
    //
    private BeaconLoader() {
    }

    //
    // static functions
    //
    public static BeaconLoader getInstance() {
        return InstanceHolder.INSTANCE;
    }

    //
    // member functions
    //
    public ArrayList<BeaconList.Beacon> getBeacons() {
        // Not synchronized with load, and returns the stored list itself rather than a copy.
        if (config != null) {
            return config.getBeacons();
        }
        return new ArrayList<>();
    }

    public synchronized boolean load() {
        boolean ret = false;
        String path = AppStorage.getBeaconFilePath();
        // The previous configuration is discarded first, so a missing file or a failed parse
        // leaves an empty list rather than stale beacons.
        config = new BeaconList();
        if (FileUtils.fileExists(path)) {
            BufferedInputStream inputStream = null;
            BufferedReader reader = null;
            try {
                inputStream = new BufferedInputStream(new FileInputStream(path));
                reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                // Lines are joined without separators; JSON treats the dropped line breaks as
                // whitespace between tokens.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                JSONObject root = new JSONObject(sb.toString());
                JSONArray beacons = root.getJSONArray("beacons");
                ArrayList<BeaconList.Beacon> list = new ArrayList<>();
                for (int i = 0; i < beacons.length(); i++) {
                    BeaconList.Beacon beacon = new BeaconList.Beacon(beacons.getJSONObject(i));
                    list.add(beacon);
                }
                config.setBeacons(list);
                // Reached only when the whole file parsed; any exception leaves ret false and the
                // list empty.
                ret = true;

            } catch (Exception e) {

            } finally {
                FileUtils.closeQuietly(reader);
                FileUtils.closeQuietly(inputStream);
            }
        }
        return ret;
    }
}
