package app.core;

/**
 * The fixed tabs of the shelf; category tabs follow them.
 */
public enum TabType {
    Shelf(0), Latest(1), BackNumber(2);

    private final int index;

    TabType(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public boolean isShelf() {
        return this == Shelf;
    }

    public boolean isBackNumber() {
        return this == BackNumber;
    }
}
