/*
 * Holds one search hit for an issue: the page id and spine of the hit's page, the pages the hit
 * covers as ResultPage entries, and the prefix, match and suffix text around the match. The
 * constructor leaves title, subtitle, pageLabel and position unset and isHeading false. The
 * adapters in this package read these protected fields directly rather than through getters.
 */
package app.search;

import java.util.ArrayList;

import app.common.StringUtils;
import app.textsearch.SearchHit;

public class SearchResult {
    protected String title;
    protected String subtitle;
    protected boolean isHeading = false;

    protected String issueId;
    protected String pageId;
    protected String pageLabel;
    protected ArrayList<ResultPage> pages;
    protected int position;

    protected String prefixText;
    protected String matchText;
    protected String suffixText;

    private int spine;


    /**
     * Key, path and index of one page covered by a hit. Page labels show the index plus one.
     */
    public static class ResultPage {
        private String encodedKey;
        private String encodedPath;
        private int index;

        public ResultPage(String key, String path, int index) {
            this.encodedKey = key;
            this.encodedPath = path;
            this.index = index;
        }

        public String getKey() {
            return StringUtils.nullToEmpty(encodedKey);
        }

        public String getPath() {
            return StringUtils.nullToEmpty(encodedPath);
        }

        public int getIndex() {
            return this.index;
        }
    }

    /**
     * Copies each page hit into a new ResultPage, so the result keeps its own page list.
     */
    public SearchResult(String issueId, SearchHit searchHit) {
        this.issueId = issueId;
        this.pageId = searchHit.getPage().getId();

        this.spine = searchHit.getPage().getSpine();
        this.pages = new ArrayList<>();
        for (ResultPage hit : searchHit.getPageHits()) {
            pages.add(new ResultPage(hit.getKey(), hit.getPath(), hit.getIndex()));
        }

        this.prefixText = searchHit.getPrefix();
        this.matchText = searchHit.getMatch();
        this.suffixText = searchHit.getSuffix();
    }

    public int getSpine() {
        return this.spine;
    }
}
