package app.store;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The Latest tab's banner strip, from the "book_catalog" section of the app configuration: the ad
 * settings ({"ad": {"enabled": bool, "locations": {"SP": "id", "TABLET": "id"}}}) and the
 * recommended books shown when ads are off ({"books": [{"image_url", "url", "app_url", "link":
 * "browser"|"external", "tap_id", "interval"}]}).
 */
public class BookCatalog {
    final AdInfo adInfo;
    final List<Book> books = new ArrayList<>();

    BookCatalog(JSONObject json) {
        JSONObject ad = json.optJSONObject("ad");
        adInfo = ad != null ? new AdInfo(ad) : null;
        JSONArray list = json.optJSONArray("books");
        for (int i = 0; list != null && i < list.length(); i++) {
            books.add(new Book(list.optJSONObject(i)));
        }
    }

    public static class AdInfo {
        private final JSONObject json;

        AdInfo(JSONObject json) {
            this.json = json;
        }

        public boolean isEnabled() {
            return json.optBoolean("enabled");
        }

        /** The ad location for a frame size name (SP, TABLET), or null when there is none. */
        public AdLocation getLocation(String frameName) {
            JSONObject locations = json.optJSONObject("locations");
            String id = locations != null ? locations.optString(frameName, null) : null;
            return id != null ? new AdLocation(id) : null;
        }

        public static class AdLocation {
            private final String locationId;

            AdLocation(String locationId) {
                this.locationId = locationId;
            }

            public String getLocationId() {
                return locationId;
            }
        }
    }

    public static class Book {
        private final JSONObject json;

        Book(JSONObject json) {
            this.json = json;
        }

        /** The banner image at the given width: "{width}" in the URL is replaced by it. */
        public String getImageUrl(int width) {
            return json.optString("image_url").replace("{width}", String.valueOf(width));
        }

        public String getUrl() {
            return json.optString("url");
        }

        public String getAppUrl() {
            return json.optString("app_url");
        }

        public boolean isBrowserLink() {
            return "browser".equals(json.optString("link"));
        }

        public boolean isExternalLink() {
            return "external".equals(json.optString("link"));
        }

        public int getTapId() {
            return json.optInt("tap_id", -1);
        }

        /** Milliseconds between the strip's automatic scrolls. */
        public int getInterval() {
            return json.optInt("interval", 3000);
        }
    }
}
