/*
 * Walks the children of an Extensions element. Each Extension whose type attribute is
 * CustomTracking, in any letter case, has its children parsed into TrackingEvent objects that go
 * to the listener one by one; every other child element is skipped.
 */
package ru.prinotix.ads.vast;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** Parsing of Extensions Elements. */
class VIExtensions {
	interface ParserListener {
		void onNewTrackingEvent(TrackingEvent event);
	}

	/** Reports the tracking events of CustomTracking extensions and skips all other elements. */
	static void parseExtensions(final XmlPullParser xml, final ParserListener parserListener) throws XmlPullParserException, IOException, InvalidVASTException {

		// Stops at the first end tag reached at this level, which is the Extensions end tag as
		// long as every child is consumed through its own end tag.
		while (xml.next() != XmlPullParser.END_TAG) {
			if (xml.getEventType() == XmlPullParser.START_TAG) {
				if (xml.getName().equals("Extension")
						&& "CustomTracking".equalsIgnoreCase(xml.getAttributeValue(null, "type"))) {
					// nextTag skips whitespace between the tracking children and returns END_TAG
					// at the Extension end tag.
					while (xml.nextTag() != XmlPullParser.END_TAG) {
						parserListener.onNewTrackingEvent(TrackingEvent.fromXml(xml));
					}
				} else {
					XmlUtils.skip(xml);
				}
			}
		}
	}
}
