package app.textsearch;

import java.util.ArrayList;

import app.search.SearchResult;

/**
 * A hit of the search over downloaded issues: the page it is on, the page images that show it,
 * and the text around the match.
 */
public class SearchHit {

    /** The page of a hit: its id and its book's spine (0 left, 1 right, 2 top, 3 bottom). */
    public static class Page {
        private final String id;
        private final int spine;

        public Page(String id, int spine) {
            this.id = id;
            this.spine = spine;
        }

        public String getId() {
            return id;
        }

        public int getSpine() {
            return spine;
        }
    }

    private final Page page;
    private final ArrayList<SearchResult.ResultPage> pageHits;
    private final String prefix;
    private final String match;
    private final String suffix;

    public SearchHit(Page page, ArrayList<SearchResult.ResultPage> pageHits, String prefix, String match, String suffix) {
        this.page = page;
        this.pageHits = pageHits;
        this.prefix = prefix;
        this.match = match;
        this.suffix = suffix;
    }

    public Page getPage() {
        return page;
    }

    public ArrayList<SearchResult.ResultPage> getPageHits() {
        return pageHits;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getMatch() {
        return match;
    }

    public String getSuffix() {
        return suffix;
    }
}
