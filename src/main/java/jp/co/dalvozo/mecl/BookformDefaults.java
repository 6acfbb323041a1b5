package jp.co.dalvozo.mecl;

/**
 * The character colour and spacing a book's form had when it was loaded, to restore them when
 * the user's composition settings are turned off.
 */
class BookformDefaults {
    private int charColor;
    private int lineSpacing;
    private int charSpacing;

    void storeDefaults(Bookform bookform) {
        charColor = bookform.getCharColor();
        lineSpacing = bookform.getGyoOkuri();
        charSpacing = bookform.getJiOkuri();
    }

    boolean isSpacingChanged(Bookform bookform) {
        return bookform.getGyoOkuri() != lineSpacing || bookform.getJiOkuri() != charSpacing;
    }

    int getCharColor() {
        return charColor;
    }

    int getLineSpacing() {
        return lineSpacing;
    }

    int getCharSpacing() {
        return charSpacing;
    }
}
