package jp.co.dalvozo.library;

/**
 * Where the page-tweet server is for this issue: the book's code on it, and its scheme and host.
 */
public class ServerConfig implements java.io.Serializable {
    private final String bookCode;
    private final String scheme;
    private final String host;

    public ServerConfig(String bookCode, String scheme, String host) {
        this.bookCode = bookCode;
        this.scheme = scheme;
        this.host = host;
    }

    public String getBookCode() {
        return bookCode;
    }

    public String getScheme() {
        return scheme;
    }

    public String getHost() {
        return host;
    }
}
