/*
 * Pairs one string value, null until setValue, with an ordered list of items that allows
 * duplicates; getItems returns the live list rather than a copy.
 */
package app.book;

import java.util.ArrayList;

public class KeywordList {
    private String value;
    private ArrayList<String> items;

    public KeywordList() {
        items = new ArrayList<String>();
    }

    public void addItem(String obj) {
        items.add(obj);
    }

    public String getValue() {
        return value;
    }

    public ArrayList<String> getItems() {
        return items;
    }

    public void setValue(String obj) {
        value = obj;
    }
}
