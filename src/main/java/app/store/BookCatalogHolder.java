/*
 * Builds the banner strip from the current configuration on each call, so it follows the
 * configuration loaded last.
 */
package app.store;

import org.json.JSONObject;

import java.util.List;

/**
 * The banner strip of the app configuration that was loaded last.
 */
public class BookCatalogHolder {
    private static final BookCatalogHolder INSTANCE = new BookCatalogHolder();

    public static BookCatalogHolder getInstance() {
        return INSTANCE;
    }

    private BookCatalog catalog() {
        // A missing section gives an empty object, which yields null ad info and an empty book
        // list.
        JSONObject section = AppStore.getInstance().getConfigSection("book_catalog");
        return new BookCatalog(section != null ? section : new JSONObject());
    }

    public BookCatalog.AdInfo getAdInfo() {
        return catalog().adInfo;
    }

    public List<BookCatalog.Book> getBooks() {
        return catalog().books;
    }
}
