/*
 * Parses slideshow XML into SpineMetadata, reading the root's version, spine and default size,
 * then building one item per img element and adding it to the result when that img closes. It
 * dispatches directly on tag names rather than on a tracked section.
 */
package app.bitmap;

import android.util.Xml;

import app.book.SpineMetadata;
import app.util.StringUtils;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

import app.parser.BaseParser;

final class SlideshowParser extends BaseParser {
	private SpineMetadata slideshow = null;
	private SpineMetadata.SpineItem image = null;

	/**
	 * The null check makes a closing img with no current item do nothing.
	 */
	private void finishImage() {
		if (image != null) {
			slideshow.addItem(image.clone());
			image = null;
		}
	}

	private void readImage() {
		// Each item starts with the slideshow's width and height, so the root must be read before
		// any img; with a root width of 800, an img without width gives an 800-wide item.
		image = new SpineMetadata.SpineItem(slideshow.getWidth(), slideshow.getHeight());
		int count = parser.getAttributeCount();
		for (int i = 0; i < count; i++) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);
			if ("id".equals(name)) {
				image.setId(value);
			} else if ("width".equals(name)) {
				if (StringUtils.isNumericLiteral(value)) {
					// A width or height failing the numeric check keeps the inherited default.
					image.setWidth(Integer.parseInt(value));
				}
			} else if ("height".equals(name)) {
				if (StringUtils.isNumericLiteral(value)) {
					image.setHeight(Integer.parseInt(value));
				}
			} else if ("src".equals(name)) {
				image.setSrc(value);
			} else if ("type".equals(name)) {
				image.setType(value);
			} else if ("caption".equals(name)) {
				image.setCaption(value);
			}
		}
	}

	private void readSlideshow() {
		slideshow.setAuthor(parser.getNamespace());
		int count = parser.getAttributeCount();
		for (int i = 0; i < count; i++) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);
			if ("version".equals(name)) {
				slideshow.setVersion(value);
			} else if ("type".equals(name)) {
				slideshow.setLastModified(value);
			} else if ("spine".equals(name)) {
				slideshow.setSpine(value);
			} else if ("width".equals(name)) {
				if (StringUtils.isNumericLiteral(value)) {
					slideshow.setWidth(Integer.parseInt(value));
				}
			} else if ("height".equals(name)) {
				if (StringUtils.isNumericLiteral(value)) {
					slideshow.setHeight(Integer.parseInt(value));
				}
			}
		}
	}

	public SpineMetadata parse(InputStream stream) {
		slideshow = new SpineMetadata();
		try {
			parser = Xml.newPullParser();
			parser.setInput(stream, "UTF-8");
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				String name = parser.getName();
				switch (event) {
					case XmlPullParser.START_TAG:
						if ("slideshow".equals(name)) {
							readSlideshow();
						} else if ("img".equals(name)) {
							readImage();
						}
						break;
					case XmlPullParser.END_TAG:
						if ("img".equals(name)) {
							finishImage();
						}
						break;
				}
			}
			// The clone is evaluated before finally clears the fields; any exception instead
			// returns null.
			return slideshow.clone();
		} catch (Exception e) {
			return null;
		} finally {
			slideshow = null;
			image = null;
		}
	}

}
