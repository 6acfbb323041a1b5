/*
 * Classifies how close a Bluetooth device is as Immediate, Near, Far or Unknown from a received
 * signal strength. If setTxPower has already stored a transmit power for the device's address,
 * estimateProximity subtracts the RSSI from that power. It shifts per-model pathloss thresholds by
 * a correction derived from the transmit power and the caller's measured power, then compares.
 * Without a stored power it falls back to a fixed band of ±10 around the measured power. The
 * thresholds come from a JSON table keyed by phone model, parsed on each call, with a built-in
 * default for unlisted models.
 */
package app.beacon;

import android.bluetooth.BluetoothDevice;
import android.os.Build;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.proximity.ProximityLevels.Proximity;

public class BeaconProximity {

    /**
     * Static and shared by all callers. Keys are upper-case address text: setTxPower writes two
     * keys per device and estimateProximity upper-cases before reading, so the case the address is
     * reported in does not matter.
     */
    private static Map<String, Byte> txPowerByAddress = new ConcurrentHashMap<>();
    /**
     * Each entry maps an "a:"-prefixed model name to three thresholds I, N and F, which
     * loadPathlossModel matches against the running device's model.
     */
    private static final String pathlossTable = "{" +
            "\"Table\":[" +
                buildTableEntry("302HW", 48, 68, 94) +
                buildTableEntry("304SH", 47, 67, 93) +
                buildTableEntry("305SH", 57, 77, 103) +
                buildTableEntry("401SO", 59, 74, 100) +
                buildTableEntry("402SH", 50, 77, 103) +
                buildTableEntry("6050F", 64, 83, 109) +
                buildTableEntry("AST21", 54, 74, 100) +
                buildTableEntry("CP-F50ak", 70, 90, 116) +
                buildTableEntry("F-02G", 60, 77, 103) +
                buildTableEntry("F-03G", 60, 75, 101) +
                buildTableEntry("F-05F", 52, 72, 98) +
                buildTableEntry("F-06F", 54, 74, 100) +
                buildTableEntry("FT142D", 53, 73, 99) +
                buildTableEntry("GT-I9505G", 50, 70, 96) +
                buildTableEntry("HTL23", 51, 71, 97) +
                buildTableEntry("HUAWEI G6-L22", 63, 83, 109) +
                buildTableEntry("HUAWEI P7-L10", 54, 74, 100) +
                buildTableEntry("K00Y", 57, 78, 104) +
                buildTableEntry("K010", 49, 69, 95) +
                buildTableEntry("K011", 45, 65, 91) +
                buildTableEntry("K014", 50, 70, 96) +
                buildTableEntry("KYY23", 52, 72, 98) +
                buildTableEntry("KYY24", 53, 73, 99) +
                buildTableEntry("Lenovo B8080-F", 56, 76, 101) +
                buildTableEntry("LG-D620", 54, 74, 100) +
                buildTableEntry("Nexus 9", 48, 69, 95) +
                buildTableEntry("SC-01F", 58, 78, 104) +
                buildTableEntry("SC-01G", 58, 76, 102) +
                buildTableEntry("SC-02F", 45, 65, 91) +
                buildTableEntry("SC-02G", 63, 84, 110) +
                buildTableEntry("SC-03G", 50, 73, 99) +
                buildTableEntry("SC-04E", 51, 71, 97) +
                buildTableEntry("SC-04F", 61, 81, 107) +
                buildTableEntry("SCL22", 54, 74, 100) +
                buildTableEntry("SCL23", 60, 80, 106) +
                buildTableEntry("SCL24", 54, 74, 100) +
                buildTableEntry("SCT21", 60, 84, 110) +
                buildTableEntry("SH-01G", 65, 77, 103) +
                buildTableEntry("SH-02G", 66, 76, 102) +
                buildTableEntry("SH-04F", 48, 68, 94) +
                buildTableEntry("SH-06F", 55, 75, 101) +
                buildTableEntry("SHIELD Tablet", 47, 72, 98) +
                buildTableEntry("SHL25", 53, 73, 99) +
                buildTableEntry("SM-T700", 63, 83, 109) +
                buildTableEntry("SM-T800", 51, 71, 97) +
                buildTableEntry("SO-01G", 51, 67, 93) +
                buildTableEntry("SO-03F", 58, 78, 104) +
                buildTableEntry("SO-04F", 58, 78, 104) +
                buildTableEntry("SO-05F", 54, 74, 100) +
                buildTableEntry("SOL25", 57, 77, 103) +
                buildTableEntry("SOL26", 58, 72, 98) +
                buildTableEntry("SOT21", 52, 72, 98) +
                buildTableEntry("Venue 8 3840", 49, 69, 95) +
                buildTableEntry("ZTE Blade Vec 4G", 59, 77, 103) +
                buildTableEntry("SHV-E300K", 52, 72, 98) +
                buildTableEntry("GT-I9500", 48, 68, 94) +
                buildTableEntry("SC-02E", 52, 75, 101) +
                buildTableEntry("LGL24", 54, 73, 99) +
                buildTableEntry("HUAWEI MT7-J1", 58, 78, 104) +
                buildTableEntry("Q5002", 59, 75, 101) +
                buildTableEntry("PC-TS508T1W", 53, 73, 99) +
                buildTableEntry("YOGA Tablet 2-830F", 50, 72, 98) +
                buildTableEntry("KYV31", 56, 72, 98) +
                buildTableEntry("SHV31", 47, 68, 94) +
                buildTableEntry("KYL23", 47, 67, 93) +
                buildTableEntry("403SC", 52, 70, 96) +
                buildTableEntry("401SH", 52, 79, 105) +
                buildTableEntry("KCP01K", 47, 70, 96) +
                buildTableEntry("M01", 52, 72, 98) +
                buildTableEntry("KYV32", 54, 71, 97) +
                buildTableEntry("KYV33", 60, 82, 108) +
                buildTableEntry("SHF31", 60, 80, 106) +
                buildTableEntry("ASUS_T00P", 52, 71, 97) +
                buildTableEntry("Nexus 6", 68, 94, 120) +
                buildTableEntry("403HW", 50, 69, 95) +
                buildTableEntry("Nexus 4", 52, 73, 99) +
                buildTableEntry("Nexus 5", 52, 75, 101) +
                buildTableEntry("Nexus 7", 56, 78, 104) +
                buildTableEntry("302KC", 48, 69, 95) +
                buildTableEntry("SO-02G", 44, 65, 91) +
            "]" +
            "}";

    /**
     * Every entry ends with a comma so the entries can be concatenated one after another inside
     * the array literal.
     */
    private static String buildTableEntry(String model, int I, int N, int F) {
        return String.format("{\"central\":\"a:%s\",\"pathloss\":{\"I\":%d,\"N\":%d,\"F\":%d}},", model, I, N, F);
    }


    /**
     * Example without a stored power: rssi -60 with measuredPower -65 gives d = 5, below 10 but at
     * least -10, so Near; rssi -80 gives d = -15, so Far. Unknown is returned when the thresholds
     * can't be read or the loss exceeds the corrected F limit.
     */
    public static Proximity estimateProximity(BluetoothDevice device, int rssi, int measuredPower) {
        Byte txPower = txPowerByAddress.get(device.getAddress().toUpperCase());
        if (txPower == null) {
            int d = rssi - measuredPower;
            if (10 <= d) {
                return Proximity.Immediate;
            }
            return -10 <= d ? Proximity.Near : Proximity.Far;
        }
        // Loss between transmitter and receiver, where larger means farther; txPower -6 with rssi
        // -70 gives 64.
        int relativeRssi = txPower.byteValue() - rssi;
        // Worked case: txPower -6 with measuredPower -65 gives a correction of -69 - (-65) = -4.
        // The default thresholds 53/73/99 then become 49/69/95, so a loss of 64 is Near.
        int correction = getRssiCorrection(txPower.byteValue(), measuredPower);
        JSONObject pathloss = loadPathlossModel();
        int[] results = parsePathloss(pathloss);
        // The limits are tested in the order I, N, F and the first one the loss does not exceed
        // decides the result.
        if (results != null) {
            if (relativeRssi <= results[0] + correction) {
                return Proximity.Immediate;
            }
            if (relativeRssi <= results[1] + correction) {
                return Proximity.Near;
            }
            if (relativeRssi <= results[2] + correction) {
                return Proximity.Far;
            }
        }
        return Proximity.Unknown;
    }

    /**
     * Builds the lookup key as "a:" plus Build.MODEL, compares it with each entry without regard
     * to case, and returns the first matching entry's pathloss object.
     */
    private static JSONObject loadPathlossModel() {
        String key = String.format("a:%s", new Object[]{Build.MODEL});
        String defaultValue = "{\"pathloss\":{\"I\":53,\"N\":73,\"F\":99}}";
        try {
            JSONArray table = new JSONObject(pathlossTable).getJSONArray("Table");
            int size = table.length();
            for (int i = 0; i < size; i++) {
                JSONObject e = table.getJSONObject(i);
                if (key.equalsIgnoreCase(e.getString("central"))) {
                    return e.getJSONObject("pathloss");
                }
            }
        } catch (JSONException e2) {
        }
        // Reached when no entry matches or the table throws while parsing; it returns the default
        // thresholds I=53, N=73, F=99.
        try {
            return new JSONObject(defaultValue).getJSONObject("pathloss");
        } catch (JSONException e3) {
            return null;
        }
    }

    /**
     * Scans the rows from the lowest threshold upward and takes the first row whose threshold is
     * at least txPower, returning that row's reference value minus measuredPower. A txPower above
     * 2 matches no row and gets 0. Example: txPower -12 skips -18 and -14 and matches -10, so
     * measuredPower -70 yields -74 - (-70) = -4.
     */
    private static int getRssiCorrection(byte txPower, int measuredPower) {
        int[][] correctionTable = {new int[]{-18, -77}, new int[]{-14, -75}, new int[]{-10, -74}, new int[]{-6, -69}, new int[]{-2, -65}, new int[]{2, -63}};
        int i = 0;
        while (i < 6) {
            if (txPower <= correctionTable[i][0]) {
                return correctionTable[i][1] - measuredPower;
            }
            i++;
        }
        return 0;
    }

    /**
     * Puts I, N and F into the first three slots. A null model, or a missing or non-integer field,
     * yields null, which makes estimateProximity return Unknown.
     */
    private static int[] parsePathloss(JSONObject pathloss) {
        if (pathloss == null) {
            return null;
        }
        int[] results = new int[]{-128, -128, -128, -128};
        try {
            results[0] = pathloss.getInt("I");
            results[1] = pathloss.getInt("N");
            results[2] = pathloss.getInt("F");
            return results;
        } catch (JSONException e) {
            return null;
        }
    }


    /**
     * Must run before estimateProximity for that device to use the pathloss branch; a later call
     * for the same address replaces the stored power.
     */
    public static void setTxPower(BluetoothDevice device, byte txPower) {
        String key = device.getAddress().toUpperCase();
        // Same address with the two top bits of the first octet set.
        String alternateKey = key.replaceFirst("[0-9A-F]{2}", Integer.toHexString(((byte) (Integer.parseInt(key.split(":")[0], 16) | 192)) & 0xff)).toUpperCase();
        // Both forms get the same power so estimateProximity finds it under either one. For
        // example, 12:34:56:78:9A:BC is also stored as D2:34:56:78:9A:BC, because 0x12 | 0xC0 is
        // 0xD2, which always gives two hex digits.
        txPowerByAddress.put(key, Byte.valueOf(txPower));
        txPowerByAddress.put(alternateKey, Byte.valueOf(txPower));
    }


}
