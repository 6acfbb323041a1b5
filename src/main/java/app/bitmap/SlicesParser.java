/*
 * Parses tile-map XML into TileMapMetadata: the slices root gives version, overall size and tile
 * size, each layer collects the img elements nested in it, and finished layers are added to the
 * result. Start tags create the current layer or image from attributes; end tags add it to its
 * parent and clear it, so every img must sit inside a layer.
 */
package app.bitmap;

import android.util.Xml;

import app.book.TileMapMetadata;
import app.util.StringUtils;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

import app.parser.BaseParser;

final class SlicesParser extends BaseParser {
	private TileMapMetadata slices = null;
	private TileMapMetadata.Layer layer = null;
	private TileMapMetadata.Layer.LayerImage image = null;

	/**
	 * Called on </img>; an img outside any layer leaves layer null, the exception is caught and
	 * parse returns null.
	 */
	private void finishImage() {
		layer.addImage(image.clone());
		image = null;
	}

	private void finishLayer() {
		slices.addLayer(layer.clone());
		layer = null;
	}

	private void readImage() {
		image = new TileMapMetadata.Layer.LayerImage();
		int count = parser.getAttributeCount();
		for (int i = 0; i < count; i++) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);
			if ("src".equals(name)) {
				image.setSrc(value);
			}
		}
	}

	/**
	 * A level that fails the numeric check is left unset; type is copied as given.
	 */
	private void readLayer() {
		layer = new TileMapMetadata.Layer();
		int count = parser.getAttributeCount();
		for (int i = 0; i < count; i++) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);
			if ("level".equals(name)) {
				if (StringUtils.isNumericLiteral(value)) {
					layer.setLevel(Integer.parseInt(value));
				}
			} else if ("type".equals(name)) {
				layer.setType(value);
			}
		}
	}

	private void readSlices() {
		slices.setAuthor(parser.getNamespace());
		int count = parser.getAttributeCount();
		for (int i = 0; i < count; i++) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);
			if ("version".equals(name)) {
				slices.setVersion(value);
			} else if ("type".equals(name)) {
				slices.setLastModified(value);
			} else if ("width".equals(name)) {
				if (StringUtils.isNumericLiteral(value)) {
					// Sizes are parsed as float and truncated toward zero, so width="1023.9" gives
					// 1023.
					slices.setWidth((int) Float.valueOf(value).floatValue());
				}
			} else if ("height".equals(name)) {
				if (StringUtils.isNumericLiteral(value)) {
					slices.setHeight((int) Float.valueOf(value).floatValue());
				}
			} else if ("tileWidth".equals(name)) {
				if (StringUtils.isNumericLiteral(value)) {
					slices.setTileWidth((int) Float.valueOf(value).floatValue());
				}
			} else if ("tileHeight".equals(name)) {
				if (StringUtils.isNumericLiteral(value)) {
					slices.setTileHeight((int) Float.valueOf(value).floatValue());
				}
			}
		}
	}

	public TileMapMetadata parse(InputStream stream) {
		slices = new TileMapMetadata();
		try {
			parser = Xml.newPullParser();
			parser.setInput(stream, "UTF-8");
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				String name = parser.getName();
				// Only these three names set section, so text events and other tags leave it
				// unchanged; a closing tag sets section back to its own name, which routes it to
				// the matching finish method.
				if ("slices".equals(name) ||
						"layer".equals(name) ||
						"img".equals(name)) {
					section = name;
				}
				switch (event) {
					case XmlPullParser.START_TAG:
						element = name;
						if ("slices".equals(section)) {
							readSlices();
						} else if ("layer".equals(section)) {
							readLayer();
						} else if ("img".equals(section)) {
							readImage();
						}
						break;
					case XmlPullParser.END_TAG:
						// For <layer><img/><img/></layer> the calls run readLayer, then readImage
						// and finishImage twice, then finishLayer; </slices> finishes nothing.
						if ("layer".equals(section)) {
							finishLayer();
						} else if ("img".equals(section)) {
							finishImage();
						}
						break;
					case XmlPullParser.TEXT:
						element = null;
						break;
				}
			}
			return slices.clone();
		} catch (Exception e) {
			return null;
		} finally {
			slices = null;
			layer = null;
			image = null;
			element = null;
			section = null;
		}
	}

}
