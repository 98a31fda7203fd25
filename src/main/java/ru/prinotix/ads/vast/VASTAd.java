/*
 * Parses a VAST Ad element, recording its id and sequence and holding either an InLine body or a
 * Wrapper that leads to another Ad. Unknown children are skipped, and parsing fails with
 * InvalidVASTException when neither body is found.
 */
package ru.prinotix.ads.vast;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VASTAd {

	private String id;
	private int sequence;
	private InLine inline;
	private Wrapper wrapper;

	public static VASTAd fromXml(XmlPullParser parser) throws XmlPullParserException, IOException, InvalidVASTException {
		VASTAd ad = new VASTAd();
		parser.require(XmlPullParser.START_TAG, null, "Ad");
		ad.id = XmlUtils.readAttribute(parser, "id", null);
		// A missing sequence attribute defaults to 0; a non-numeric one makes parseInt throw
		// NumberFormatException.
		ad.sequence = Integer.parseInt(XmlUtils.readAttribute(parser, "sequence", "0"));
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				String name = parser.getName();
				// Element names here are case-sensitive, and if both InLine and Wrapper appear,
				// both are kept.
				if (name.equals("InLine")) {
					ad.inline = InLine.fromXml(parser);
				} else if (name.equals("Wrapper")) {
					ad.wrapper = Wrapper.fromXml(parser);
				} else {
					XmlUtils.skip(parser);
				}
			}
		}
		// Ad must have an InLine or a Wrapper
		if ((ad.inline == null) && (ad.wrapper == null)) {
			throw new InvalidVASTException("Neiher InLine nor Wrapper is present inside VAST Ad tag");
		}
		return ad;
	}

	private VASTAd() {

	}

	public InLine getInline() {
		return inline;
	}

	public Wrapper getWrapper() {
		return wrapper;
	}

	@Override
	public String toString() {
		return "Ad [id=" + id + ", sequence=" + sequence + ", inline=" + inline + ", wrapper=" + wrapper + "]";
	}

}
