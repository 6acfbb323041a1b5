/*
 * Parses a beacon configuration from JSON into Beacon entries and derives the monitoring regions
 * each entry covers. Beacon reads an identifier, optional description and enabled flag, an
 * optional validity window, a beacon id, and one ProximityRule per element of "proximities", each
 * rule carrying its own beacon id. After parsing, the entry's UUID and major are combined with
 * each rule's minor, or with the entry's own minor when there are no rules, to build BeaconRegion
 * objects. BeaconList itself only holds the resulting list, which BeaconLoader fills through
 * setBeacons.
 */
package beacon;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.common.DateUtil;
import monitoring.BeaconRegion;

/**
 * Holds the beacon list by reference, and getBeacons hands out that same list, so callers see and
 * can change the stored entries.
 */
public class BeaconList implements Cloneable {

    //
    // member variables
    //
    private ArrayList<Beacon> beacons;

    //
    // constructors
    //
    BeaconList() {
        // Starts with an empty list so getBeacons does not return null before setBeacons is
        // called.
        reset();
    }

    //
    // member functions
    //
    public void reset() {
        beacons = new ArrayList<>();
    }

    ArrayList<Beacon> getBeacons() {
        return beacons;
    }

    void setBeacons(ArrayList<Beacon> beacons) {
        this.beacons = beacons;
    }

    //
    // nested classes
    //
    public static class ValidPeriod {
        private String from;
        private String until;

        /**
         * Missing keys are swallowed: if "from" is absent neither field is set, and if only
         * "until" is absent, from keeps its value and until stays null.
         */
        ValidPeriod(JSONObject json) {
            try {
                from = json.getString("from");
                until = json.getString("until");

            } catch (JSONException e) {
            }
        }

        /**
         * Converts both bounds with DateUtil and asks DateUtil.isInRange whether the current
         * wall-clock time in milliseconds falls between them.
         */
        public boolean isValidNow() {
            // Date等の比較結果
            long current = new Date().getTime();
            long valid_from = DateUtil.parseToMillis(from);
            long valid_until = DateUtil.parseToMillis(until);

            return DateUtil.isInRange(current, valid_from, valid_until);
        }
    }

    private static class BeaconId {
        private String uuid;
        private String major;
        private String minor;

        /**
         * Each of uuid, major and minor is optional and left null when absent; they stay strings
         * here and are parsed to numbers only when Beacon builds its regions.
         */
        BeaconId(JSONObject json) {
            try {
                if (json.has("uuid")) {
                    uuid = json.getString("uuid");
                }
                if (json.has("major")) {
                    major = json.getString("major");
                }
                if (json.has("minor")) {
                    minor = json.getString("minor");
                }

            } catch (JSONException e) {
            }
        }
    }

    private static class ProximityRule {
        private String identifier;
        private String description;
        private boolean enabled = true;
        private BeaconId beacon;

        /**
         * A missing "identifier" or "beacon" key ends parsing through the swallowed JSONException,
         * so the rule can be left with null fields; a null beacon makes Beacon skip the rule.
         */
        ProximityRule(JSONObject json) {
            try {
                identifier = json.getString("identifier");
                if (json.has("description")) {
                    description = json.getString("description");
                }
                if (json.has("enabled")) {
                    enabled = json.getBoolean("enabled");
                }
                beacon = new BeaconId(json.getJSONObject("beacon"));

            } catch (JSONException e) {
            }
        }
    }

    public static class Beacon {
        private String identifier;
        private String description;
        private boolean enabled = true;
        private ValidPeriod validDate;
        private BeaconId beaconId;
        private List<ProximityRule> proximities;
        private List<BeaconRegion> regions;

        /**
         * "identifier" and "beacon" are required: if either is missing, or an optional value is
         * malformed, the JSONException makes the constructor return early and regions stays null,
         * so getRegions can return null.
         */
        public Beacon(JSONObject json) {
            try {
                identifier = json.getString("identifier");
                if (json.has("description")) {
                    description = json.getString("description");
                }
                if (json.has("enabled")) {
                    enabled = json.getBoolean("enabled");
                }
                if (json.has("valid_date")) {
                    validDate = new ValidPeriod(json.getJSONObject("valid_date"));
                }
                beaconId = new BeaconId(json.getJSONObject("beacon"));
                proximities = new ArrayList<>();
                if (json.has("proximities")) {
                    JSONArray pArray = json.getJSONArray("proximities");
                    for (int i = 0; i < pArray.length(); i++) {
                        ProximityRule pr = new ProximityRule(pArray.getJSONObject(i));
                        proximities.add(pr);
                    }
                }
            } catch (JSONException e) {
                return;
            }

            // build regions
            UUID uuid = null;
            try {
                if (beaconId.uuid != null) {
                    uuid = UUID.fromString(beaconId.uuid);
                }

            } catch (IllegalArgumentException e) {
            }

            if (uuid != null) {
                if (beaconId.major != null) {
                    int major = Integer.parseInt(beaconId.major);

                    // With rules, one region per rule is built from the entry's UUID and major and
                    // the rule's minor and identifier; e.g. major "10" with rule minors "1" and
                    // "x" yields the single region (10, 1), because a non-numeric or missing minor
                    // skips that rule.
                    if (proximities != null && proximities.size() > 0) {
                        for (int i = 0; i < proximities.size(); i++) {
                            int minor;
                            ProximityRule pr = proximities.get(i);
                            if (pr.beacon == null) {
                                continue;
                            }
                            try {
                                minor = Integer.parseInt(pr.beacon.minor);

                                // Created lazily, so if no rule yields a region the list stays
                                // null rather than empty.
                                if (regions == null) {
                                    regions = new ArrayList<>();
                                }
                                regions.add(new BeaconRegion(uuid, major, minor, pr.identifier));

                            } catch (NumberFormatException e) {
                            }
                        }

                    } else if (beaconId.minor != null) {
                        // Without rules, the entry's own minor and identifier give exactly one
                        // region; a non-numeric minor leaves regions null.
                        int minor;
                        try {
                            minor = Integer.parseInt(beaconId.minor);

                            regions = new ArrayList<>();
                            regions.add(new BeaconRegion(uuid, major, minor, identifier));

                        } catch (NumberFormatException e) {
                        }
                    }
                }
            }
        }

        public List<BeaconRegion> getRegions() {
            return regions;
        }

        public String getIdentifier() {
            return identifier;
        }

        public List<ProximityRule> getProximities() {
            return proximities;
        }

        public ValidPeriod getValidDate() {
            return validDate;
        }
    }
}
