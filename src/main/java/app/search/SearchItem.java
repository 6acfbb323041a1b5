package app.search;

import java.io.Serializable;

/**
 * One hit of an in-book search: the query, the page and field it was found in, and where in the
 * field's text it starts and ends.
 */
public class SearchItem implements Serializable {
    private String query;
    private int sideIndex;
    private String page;
    private String value;
    private String attrValue;
    private int pageNumber;
    private int sheetNumber;
    private int startIndex;
    private int endIndex;

    public void setQuery(String query) {
        this.query = query;
    }

    public void setSideIndex(int sideIndex) {
        this.sideIndex = sideIndex;
    }

    /** The id of the page the hit is on. */
    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    /** The asset the hit's field belongs to. */
    public String getValue() {
        return value == null ? "" : value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /** The key of the hit's field within its asset. */
    public String getAttrValue() {
        return attrValue == null ? "" : attrValue;
    }

    public void setAttrValue(String attrValue) {
        this.attrValue = attrValue;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setSheetNumber(int sheetNumber) {
        this.sheetNumber = sheetNumber;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }
}
