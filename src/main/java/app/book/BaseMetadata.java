/*
 * Abstract serializable base holding the author, last-modified and version strings for the
 * metadata subclasses; version starts as "0.0.0" and the other two as null.
 */
package app.book;

import java.io.Serializable;

abstract class BaseMetadata implements Serializable {
    private String author;
    private String lastModified;
    private String version = "0.0.0";

    public void setLastModified(String obj) {
        this.lastModified = obj;
    }

    public void setVersion(String obj) {
        this.version = obj;
    }

    public void setAuthor(String obj)
    {
        this.author = obj;
    }
}
