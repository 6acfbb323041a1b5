/*
 * Serializes a bookmark list into an XML string with Android's XmlSerializer: a bookmarks root
 * carrying the given id, then one page element per item holding its enabled flag, agent, date,
 * description, page number and image. Any exception while writing makes the method return null
 * instead of partial XML.
 */
package app.bitmap;

import android.util.Xml;
import android.webkit.MimeTypeMap;

import bookmark.BookmarkList;

import app.util.StringUtils;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class BookmarkWriter {

	/**
	 * The buffer is read only after endDocument, once every open tag has been closed and the
	 * output flushed.
	 */
	public static String buildBookmarksXml(String metadataId, BookmarkList list) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter buffer = new StringWriter();
		try {
			serializer.setOutput(buffer);
			serializer.startDocument("UTF-8", null);
			serializer.startTag("", "bookmarks");
			serializer.attribute("", "version", "1.0.0");
			serializer.attribute("", "id", metadataId);
			serializer.attribute("", "xmlns", "http://www.vendor.example/2010/issue/bookmarks");
			// A null item array still yields a valid, empty bookmarks element with its attributes.
			if (list.getItems() != null) {
				for (int i = 0, n = list.getItems().length; i < n; i++) {
					serializer.startTag("", "page");
					serializer.attribute("", "id", list.getItems()[i].getPage().getId());
					serializer.startTag("", "enabled");
					serializer.text(list.getItems()[i].isEnabled() ? "yes" : "no");
					serializer.endTag("", "enabled");
					serializer.startTag("", "agent");
					serializer.text(list.getItems()[i].getAgent());
					serializer.endTag("", "agent");
					serializer.startTag("", "date");
					serializer.text(list.getItems()[i].getDate());
					serializer.endTag("", "date");
					serializer.startTag("", "description");
					serializer.text(list.getItems()[i].getDescription());
					serializer.endTag("", "description");
					serializer.startTag("", "pageNumber");
					serializer.text(String.valueOf(list.getItems()[i].getPage().getNumber()));
					serializer.endTag("", "pageNumber");
					serializer.startTag("", "img");
					String src = list.getItems()[i].getImage();
					String ext = null;
					// lastIndexOf takes the last dot, so "scans/p.01.png" gives the extension
					// "png"; a src without any dot leaves ext null.
					int index = src.lastIndexOf(".");
					if (index >= 0) {
						ext = src.substring(index + 1);
					}
					// An unknown type becomes "" so the type attribute is written as an empty
					// value rather than null.
					String type = StringUtils.nullToEmpty(MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext));
					serializer.attribute("", "src", src);
					serializer.attribute("", "type", type);
					serializer.endTag("", "img");
					serializer.endTag("", "page");
				}
			}
			serializer.endTag("", "bookmarks");
			serializer.endDocument();
		} catch (Exception e) {
			return null;
		}
		return buffer.toString();
	}

}
