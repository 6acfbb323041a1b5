package app.parser;

import org.xmlpull.v1.XmlPullParser;

/**
 * State shared by the content XML parsers: the pull parser, the element whose text comes next,
 * and the enclosing known section.
 */
public abstract class BaseParser {
    protected XmlPullParser parser;
    protected String element;
    protected String section;
}
