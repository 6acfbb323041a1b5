/*
 * Parses comic metadata XML into a ComicMetadata with a pull parser, driven by two inherited
 * fields: section, the last metadata-level tag name seen in a start or end event, and element, the
 * tag whose text is still pending. Start tags read attributes for metadata, cover and description.
 * Text events dispatch on section to one reader, which checks element for leaf names such as name
 * or ruby. After a languages element has supplied text, title, keyword and description text are
 * stored per language code instead of in single fields. Each parse call builds a fresh object and
 * clears all working state afterwards.
 */
package app.bitmap;

import android.text.TextUtils;
import android.util.Xml;

import app.book.ComicMetadata;
import app.util.StringUtils;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

import app.parser.BaseParser;

final class MetadataParser extends BaseParser {
	/**
	 * Created anew by parse and set back to null when it ends; every reader writes into it.
	 */
	private ComicMetadata metadata = null;
	/**
	 * Type attribute of the current description element; the text handler consumes and resets it,
	 * so it applies to one text only.
	 */
	private String descriptionType = null;

	private void readVolume() {
		if ("volume".equals(element)) {
			metadata.setVolume(parser.getText());
		}
	}

	private boolean isMetadataTag(String tag) {
		return "metadata".equals(tag) ||
				"primaryLanguage".equals(tag) || "languages".equals(tag) || "cover".equals(tag) ||
				"title".equals(tag) || "title2".equals(tag) || "volume".equals(tag) ||
				"number".equals(tag) || "author".equals(tag) || "publisher".equals(tag) ||
				"keyword".equals(tag) || "publicationName".equals(tag) || "genre1".equals(tag) ||
				"genre2".equals(tag) || "rating".equals(tag) || "coverDate".equals(tag) ||
				"description".equals(tag) || "uid".equals(tag) || "trialPageId".equals(tag) ||
				"mccomicNewsstand".equals(tag);
	}

	private boolean isTextTag(String tag) {
		return "title".equals(tag) || "keyword".equals(tag) || "publicationName".equals(tag) || "description".equals(tag);
	}

	private void readCoverAttributes() {
		int count = parser.getAttributeCount();
		for (int i = 0; i < count; i++) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);
			if ("src".equals(name)) {
				metadata.getCover().setSrc(value);
			} else if ("type".equals(name)) {
				metadata.getCover().setType(value);
			}
		}
	}

	/**
	 * The field is assigned only when a type attribute is present, so this relies on the text
	 * handler having reset it to null; a missing or empty type falls back to "notice".
	 */
	private void readDescriptionType() {
		int count = parser.getAttributeCount();
		for (int i = 0; i < count; i++) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);
			if ("type".equals(name)) {
				descriptionType = value;
			}
		}
		if (TextUtils.isEmpty(descriptionType)) {
			descriptionType = "notice";
		}
	}

	private void readMetadataAttributes() {
		metadata.setAuthor(parser.getNamespace());
		int count = parser.getAttributeCount();
		for (int i = 0; i < count; i++) {
			String name = parser.getAttributeName(i);
			String value = parser.getAttributeValue(i);
			if ("version".equals(name)) {
				metadata.setVersion(value);
			} else if ("type".equals(name)) {
				metadata.setLastModified(value);
			}
		}
	}

	private void readAuthor() {
		if ("ruby".equals(element)) {
			metadata.getAuthor().setRuby(parser.getText());
		} else if ("name".equals(element)) {
			metadata.getAuthor().setName(parser.getText());
		}
	}

	private void readCoverDate() {
		if ("coverDate".equals(element)) {
			metadata.setCoverDate(parser.getText());
		}
	}

	/**
	 * Used before any languages element: <description type="details">text</description> stores the
	 * text as details, and a type other than notice or details drops the text.
	 */
	private void finishNotice() {
		if ("notice".equals(descriptionType)) {
			metadata.getDescription().setNotice(parser.getText());
		} else if ("details".equals(descriptionType)) {
			metadata.getDescription().setDetails(parser.getText());
		}
		descriptionType = null;
	}

	/**
	 * Same routing as finishNotice, but keyed by language code, with a missing code stored under
	 * the empty string.
	 */
	private void finishDescription(String localizedLanguageCode) {
		String lang = StringUtils.nullToEmpty(localizedLanguageCode);
		if ("notice".equals(descriptionType)) {
			metadata.putDescriptionNotice(lang, parser.getText());
		} else if ("details".equals(descriptionType)) {
			metadata.putDescriptionDetails(lang, parser.getText());
		}
		descriptionType = null;
	}

	private void readGenre1() {
		if ("genre1".equals(element)) {
			metadata.setGenre1(parser.getText());
		}
	}

	private void readGenre2() {
		if ("genre2".equals(element)) {
			metadata.setGenre2(parser.getText());
		}
	}

	private void readKeyword() {
		if ("keyword".equals(element)) {
			metadata.setKeyword(parser.getText());
		}
	}

	private void readKeywordWithLang(String localizedLanguageCode) {
		if ("keyword".equals(element)) {
			String lang = StringUtils.nullToEmpty(localizedLanguageCode);
			metadata.putLanguageName(lang, parser.getText());
		}
	}

	private void readLanguages() {
		if ("languages".equals(element)) {
			metadata.setLanguages(parser.getText());
		}
	}

	/**
	 * Boolean.parseBoolean yields true only for "true" in any letter case; anything else,
	 * including "yes", becomes false.
	 */
	private void readMccomicNewsstand() {
		if ("mccomicNewsstand".equals(element)) {
			metadata.setMccomicNewsstand(Boolean.parseBoolean(parser.getText()));
		}
	}

	private void readNumber() {
		if ("number".equals(element)) {
			metadata.setNumber(parser.getText());
		}
	}

	private void readPrimaryLanguage() {
		if ("primaryLanguage".equals(element)) {
			metadata.setPrimaryLanguage(parser.getText());
		}
	}

	private void readPublicationName() {
		if ("publicationName".equals(element)) {
			metadata.setPublicationName(parser.getText());
		}
	}

	private void readPublisher() {
		if ("ruby".equals(element)) {
			metadata.getPublisher().setRuby(parser.getText());
		} else if ("name".equals(element)) {
			metadata.getPublisher().setName(parser.getText());
		}
	}

	private void readRating() {
		if ("rating".equals(element)) {
			metadata.setRating(parser.getText());
		}
	}

	private void readTitle() {
		if ("ruby".equals(element)) {
			metadata.getTitle().setRuby(parser.getText());
		} else if ("name".equals(element)) {
			metadata.getTitle().setName(parser.getText());
		}
	}

	/**
	 * Used for title text once multilingual; name and ruby children go into per-language maps
	 * keyed by the lang attribute of the enclosing title.
	 */
	private void readTitleWithLang(String localizedLanguageCode) {
		String lang = StringUtils.nullToEmpty(localizedLanguageCode);
		if ("ruby".equals(element)) {
			metadata.putLocalizedRuby(lang, parser.getText());
		} else if ("name".equals(element)) {
			metadata.putLocalizedName(lang, parser.getText());
		}
	}

	private void readTitle2() {
		if ("ruby".equals(element)) {
			metadata.getTitle2().setRuby(parser.getText());
		} else if ("name".equals(element)) {
			metadata.getTitle2().setName(parser.getText());
		}
	}

	private void readTrialPageId() {
		if ("trialPageId".equals(element)) {
			metadata.setTrialPageId(parser.getText());
		}
	}

	private void readUid() {
		if ("uid".equals(element)) {
			metadata.setUserId(parser.getText());
		}
	}

	public ComicMetadata parse(InputStream stream) {
		metadata = new ComicMetadata();
		// once a "languages" element has been read, title, keyword and description are stored per language
		boolean multilingual = false;
		String localizedLanguageCode = null;
		try {
			parser = Xml.newPullParser();
			parser.setInput(stream, "UTF-8");
			// getName is null for text events, so text never changes section and isMetadataTag
			// simply returns false for it.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				String name = parser.getName();
				// Section is set on both start and end tags of the listed names, so after </title>
				// it stays "title" until the next listed tag; children such as name or ruby never
				// change it.
				if (isMetadataTag(name)) section = name;
				switch (event) {
					case XmlPullParser.START_TAG:
						element = name;
						// Lang is looked for only on title, keyword, publicationName and
						// description start tags; the stored code is replaced only when such a tag
						// carries a lang attribute.
						if (multilingual && isTextTag(name)) {
							for (int i = 0, count = parser.getAttributeCount(); i < count; i++) {
								if ("lang".equals(parser.getAttributeName(i))) {
									localizedLanguageCode = parser.getAttributeValue(i);
									break;
								}
							}
						}
						// These run for every start tag inside the section, children included, so
						// each start tag within description re-reads its type attribute.
						if ("metadata".equals(section)) {
							readMetadataAttributes();
						} else if ("cover".equals(section)) {
							readCoverAttributes();
						} else if ("description".equals(section)) {
							readDescriptionType();
						}
						break;
					case XmlPullParser.END_TAG:
						// Element still names a text tag here only when no text arrived since its
						// start tag, as with an empty <keyword lang="fr"/>.
						if (multilingual && isTextTag(element)) {
							localizedLanguageCode = null;
						}
						break;
					case XmlPullParser.TEXT:
						// After a text is handled element is null, so whitespace between closing
						// tags is skipped; whitespace right after a container start tag reaches a
						// reader whose element check ignores it.
						if (!TextUtils.isEmpty(element)) {
							if ("primaryLanguage".equals(section)) {
								readPrimaryLanguage();
							} else if ("languages".equals(section)) {
								readLanguages();
								// Set after reading, so the languages text itself is stored
								// normally and only later tags are treated per language.
								multilingual = true;
							} else if ("title".equals(section)) {
								if (multilingual) {
									readTitleWithLang(localizedLanguageCode);
								} else {
									readTitle();
								}
							} else if ("title2".equals(section)) {
								readTitle2();
							} else if ("volume".equals(section)) {
								readVolume();
							} else if ("number".equals(section)) {
								readNumber();
							} else if ("author".equals(section)) {
								readAuthor();
							} else if ("publisher".equals(section)) {
								readPublisher();
							} else if ("keyword".equals(section)) {
								if (multilingual) {
									readKeywordWithLang(localizedLanguageCode);
								} else {
									readKeyword();
								}
							} else if ("publicationName".equals(section)) {
								readPublicationName();
							} else if ("genre1".equals(section)) {
								readGenre1();
							} else if ("genre2".equals(section)) {
								readGenre2();
							} else if ("rating".equals(section)) {
								readRating();
							} else if ("coverDate".equals(section)) {
								readCoverDate();
							} else if ("description".equals(section)) {
								// The description handlers do not check element, so the first text
								// event after a description start tag is taken as its content.
								if (multilingual) {
									finishDescription(localizedLanguageCode);
								} else {
									finishNotice();
								}
							} else if ("uid".equals(section)) {
								readUid();
							} else if ("trialPageId".equals(section)) {
								readTrialPageId();
							} else if ("mccomicNewsstand".equals(section)) {
								readMccomicNewsstand();
							}
							// Clearing element means only the first text event after a start tag
							// is used; any later text before the next start tag is skipped.
							element = null;
						}
						break;
				}
			}
			// The clone is evaluated before the finally block nulls the working fields.
			return metadata.clone();
		} catch (Exception e) {
			// Malformed XML, a read error or an exception in any reader gives null rather than
			// partially filled metadata.
			return null;
		} finally {
			// Resetting the shared fields lets the same instance parse another stream.
			metadata = null;
			descriptionType = null;
			element = null;
			section = null;
		}
	}

}
