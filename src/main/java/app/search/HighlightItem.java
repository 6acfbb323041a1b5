package app.search;

/**
 * A search hit as a result list shows it: the text of its field split around the match.
 */
public class HighlightItem {
    private final String text;
    private final int start;
    private final int end;
    private final SearchItem searchItem;

    public HighlightItem(String query, String text, int start, int end, SearchItem searchItem) {
        this.text = text;
        this.start = start;
        this.end = end;
        this.searchItem = searchItem;
    }

    public SearchItem getSearchItem() {
        return searchItem;
    }

    public CharSequence getPrefix() {
        return text.substring(0, start);
    }

    /** The matched text. */
    public CharSequence getText() {
        return text.substring(start, end);
    }

    public CharSequence getSuffix() {
        return text.substring(end);
    }
}
