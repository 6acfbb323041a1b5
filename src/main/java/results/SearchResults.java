/*
 * Parses search answer bodies and keeps the matches per issue id in a process-wide singleton, so
 * any screen can later look them up. addIfMatches builds the nested IssueMatches, SearchPage and
 * WordMatch objects and files them under the answer's issue_id. contains and getIssue read that
 * map, and clear empties it. Every map access is synchronized on the instance, but getIssue and
 * getPages hand out the live objects, not copies.
 */
package results;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The store search's matches, per issue, as the server's GetSearchIssue.php answers them:
 * {"result":0,"issue_id":"…","pages":[{"page_no":"3","thumbnail":"url",
 * "matches":[{"before":"…","match":"…","after":"…"}]}]}.
 */
public class SearchResults {
    private static final SearchResults INSTANCE = new SearchResults();
    /**
     * Keyed by issue_id. A second answer for the same id replaces the earlier entry.
     */
    private final HashMap<String, IssueMatches> issues = new HashMap<>();

    public static SearchResults getInstance() {
        return INSTANCE;
    }

    public synchronized void clear() {
        issues.clear();
    }

    /** Keeps the answer's matches when it has any; true then. */
    public synchronized boolean addIfMatches(String body) {
        try {
            JSONObject json = new JSONObject(body);
            JSONArray pages = json.optJSONArray("pages");
            // A missing result reads as -1 and is rejected. An answer with no pages is also
            // rejected, so an issue without hits is never stored and contains stays false for it.
            if (json.optInt("result", -1) != 0 || pages == null || pages.length() == 0) {
                return false;
            }
            IssueMatches issue = new IssueMatches();
            // If any page lacks page_no or matches, a JSONException is thrown and caught below,
            // and the whole answer is dropped. Nothing reaches the map until every page has
            // parsed.
            for (int i = 0; i < pages.length(); i++) {
                issue.pages.add(new SearchPage(pages.getJSONObject(i)));
            }
            // getString throws when issue_id is missing. That exception is caught too, and the map
            // is left untouched.
            issues.put(json.getString("issue_id"), issue);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public synchronized boolean contains(String issueId) {
        return issues.containsKey(issueId);
    }

    public synchronized IssueMatches getIssue(String issueId) {
        return issues.get(issueId);
    }

    public static class IssueMatches {
        private final ArrayList<SearchPage> pages = new ArrayList<>();

        public ArrayList<SearchPage> getPages() {
            return pages;
        }
    }

    public static class SearchPage {
        private final String number;
        private final String thumbnail;
        private final List<WordMatch> matches = new ArrayList<>();

        /**
         * page_no and matches are required and throw when absent. thumbnail is optional and
         * becomes an empty string.
         */
        SearchPage(JSONObject json) throws JSONException {
            number = json.getString("page_no");
            thumbnail = json.optString("thumbnail");
            JSONArray list = json.getJSONArray("matches");
            for (int i = 0; i < list.length(); i++) {
                matches.add(new WordMatch(list.getJSONObject(i)));
            }
        }

        public String getNumber() {
            return number;
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public List<WordMatch> getMatches() {
            return matches;
        }
    }

    public static class WordMatch {
        private final String before;
        private final String match;
        private final String after;

        /**
         * All three parts are optional. A missing one reads as an empty string, so getters never
         * return null.
         */
        WordMatch(JSONObject json) {
            before = json.optString("before");
            match = json.optString("match");
            after = json.optString("after");
        }

        public String getBefore() {
            return before;
        }

        public String getMatch() {
            return match;
        }

        public String getAfter() {
            return after;
        }
    }
}
