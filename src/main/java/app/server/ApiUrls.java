package app.server;

import app.core.Preferences;

/**
 * Builds the server's URLs from the base URL setting.
 */
public final class ApiUrls {
    private ApiUrls() {
    }

    public static String buildUrl(String name, String baseUrl) {
        return baseUrl.endsWith("/") ? baseUrl + name : baseUrl + "/" + name;
    }

    public static String buildUrl(String name) {
        return buildUrl(name, Preferences.getInstance().getBaseUrl());
    }

    /** The URLs the code asks for by number: 3 the beacon list, 11 the folder of the issue search. */
    public static String get(int index) {
        switch (index) {
            case 3:
                return buildUrl("beacons.json");
            case 11:
                return buildUrl("search");
            default:
                throw new IllegalArgumentException("no URL " + index);
        }
    }
}
