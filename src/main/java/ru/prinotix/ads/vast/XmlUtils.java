package ru.prinotix.ads.vast;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** Helpers for reading VAST elements with a pull parser. */
class XmlUtils {

	/**
	 * Reads the trimmed text of the current element, CDATA included, and leaves the parser on its
	 * end tag. Child elements are skipped; an element without text gives "".
	 */
	static String readText(final XmlPullParser xml) throws XmlPullParserException, IOException {
		final StringBuilder text = new StringBuilder();
		// The parser must start on this element's start tag. skip consumes the end tags of child
		// elements, so the first END_TAG seen here is this element's own. Text around the children
		// is joined into one string.
		while (xml.next() != XmlPullParser.END_TAG) {
			if (xml.getEventType() == XmlPullParser.TEXT) {
				text.append(xml.getText());
			} else if (xml.getEventType() == XmlPullParser.START_TAG) {
				skip(xml);
			}
		}
		return text.toString().trim();
	}

	/** The attribute's value, or defaultValue when it is absent. The parser does not move. */
	static String readAttribute(final XmlPullParser xml, final String name, final String defaultValue) {
		final String value = xml.getAttributeValue(null, name);
		return value != null ? value : defaultValue;
	}

	/** Skips the current element with all its children, leaving the parser on its end tag. */
	static void skip(final XmlPullParser xml) throws XmlPullParserException, IOException {
		// Throws XmlPullParserException unless the parser is on a start tag.
		xml.require(XmlPullParser.START_TAG, null, null);
		// depth counts the elements still open; it starts at 1 for the current element and reaches
		// 0 at its own end tag.
		int depth = 1;
		while (depth != 0) {
			switch (xml.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}
}
