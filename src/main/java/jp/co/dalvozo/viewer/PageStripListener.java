package jp.co.dalvozo.viewer;

/**
 * Adds nothing; the same callbacks under another type name.
 */
public interface PageStripListener extends PageStripHandler {
}
