/*
 * Reads one VAST Creative element, keeping its Linear part and its list of companion ads and
 * skipping any other children. fromXml must start on the Creative start tag and throws
 * InvalidVASTException when neither part is present.
 */
package ru.prinotix.ads.vast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Creative {
	private Linear linear;
	private List<CompanionAd> companions;
	
	public static Creative fromXml(XmlPullParser parser) throws XmlPullParserException, IOException, InvalidVASTException {
		Creative creative = new Creative();
		parser.require(XmlPullParser.START_TAG, null, "Creative");
		while (parser.next() != XmlPullParser.END_TAG) {
			if(parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if(name.equalsIgnoreCase("Linear")) {
				creative.linear = Linear.fromXml(parser);
			} else if(name.equalsIgnoreCase("CompanionAds")) {
				// An empty CompanionAds element still creates a non-null list, which is enough to
				// pass the check below. A second CompanionAds element replaces the first list.
				creative.companions = new ArrayList<CompanionAd>();
				while (parser.nextTag() != XmlPullParser.END_TAG) {
					creative.companions.add(CompanionAd.fromXml(parser));
				}
			} else {
				XmlUtils.skip(parser);
			}
		}
		// A Creative that holds only unknown children, or none at all, ends up here.
		if(creative.linear == null && creative.companions == null) {
			throw new InvalidVASTException("Neither Linear nor CompanionAds tag is present inside Creative tag");
		}
		return creative;
	}

	private Creative() {
		
	}

	public Linear getLinear() {
		return linear;
	}
	
	/**
	 * Never returns null, and the caller cannot modify the list it gets.
	 */
	public List<CompanionAd> getCompanions() {
		if(companions != null) {
			return Collections.unmodifiableList(companions);
		} else {
			return Collections.emptyList();
		}
	}
	
	
	@Override
	public String toString() {
		return "Creative ["
				+ (linear != null ? "linear=" + linear + ", " : "")
				+ (companions != null ? "companions=" + companions : "")
				+ "]";
	}
	
	
}
