/*
 * Parses strings XML into SearchResults, turning each string element's page and region attributes
 * and its text into a hit stored under a page_region key. A start tag creates the current hit, the
 * first text event after it fills the text, and the end tag files the hit.
 */
package app.bitmap;

import android.util.Xml;

import app.book.SearchResults;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

import app.parser.BaseParser;

final class StringsParser extends BaseParser {
	private SearchResults strings = null;
	private SearchResults.SearchHit string = null;

	private void finishString() {
		// For page="12" and region="3" the key is "12_3"; a missing attribute appears as "null",
		// since %s formats null that way.
		String key = String.format("%s_%s", string.getPage(), string.getRegion());
		strings.addEntry(key, string.clone());
		string = null;
	}

	private void readString() {
		string = new SearchResults.SearchHit();
		int count = parser.getAttributeCount();
		for (int i = 0; i < count; i++) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);
			if ("page".equals(name)) {
				string.setPage(value);
			} else if ("region".equals(name)) {
				string.setRegion(value);
			}
		}
	}

	private void readStrings() {
		int count = parser.getAttributeCount();
		for (int i = 0; i < count; i++) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);
			if ("version".equals(name)) {
				strings.setVersion(value);
			}
		}
	}

	private void readStringText() {
		string.setText(parser.getText());
	}

	public SearchResults parse(InputStream stream) {
		strings = new SearchResults();
		try {
			parser = Xml.newPullParser();
			parser.setInput(stream, "UTF-8");
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				String name = parser.getName();
				if ("strings".equals(name) || "string".equals(name)) {
					section = name;
				}
				switch (event) {
					case XmlPullParser.START_TAG:
						element = name;
						if ("strings".equals(section)) {
							readStrings();
						} else if ("string".equals(section)) {
							readString();
						}
						break;
					case XmlPullParser.END_TAG:
						// Section stays "string" from <string> until a tag named strings, so
						// </strings> switches it back and files nothing.
						if ("string".equals(section)) {
							finishString();
						}
						break;
					case XmlPullParser.TEXT:
						if ("string".equals(element)) {
							readStringText();
						}
						// Clearing element limits each hit to the first text chunk after its start
						// tag.
						element = null;
						break;
				}
			}
			return strings.clone();
		} catch (Exception e) {
			return null;
		} finally {
			strings = null;
			string = null;
			element = null;
			section = null;
		}
	}

}
