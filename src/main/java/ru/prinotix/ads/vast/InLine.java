/*
 * Reads one VAST InLine element into its ad system, title, impression list, creatives, and the
 * tracking events found under Extensions. Those events arrive one at a time through a
 * VIExtensions.ParserListener callback that appends them to this object's list. Parsing fails
 * unless exactly one creative is found. The getters expose the first creative's Linear and first
 * companion, and return lists the caller cannot modify.
 */
package ru.prinotix.ads.vast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class InLine {
	private String adSystem;
	private String adTitle;
	private List<VASTImpression> impressions = new ArrayList<VASTImpression>();
	private List<Creative> creatives = new ArrayList<Creative>();
	private List<TrackingEvent> trackingEvents = new ArrayList<TrackingEvent>();

	public static InLine fromXml(XmlPullParser parser) throws XmlPullParserException, IOException, InvalidVASTException {
		// Declared final so the anonymous listener below can capture it and add events to it.
		final InLine inline = new InLine();
		parser.require(XmlPullParser.START_TAG, null, "InLine");
		while (parser.next() != XmlPullParser.END_TAG) {
			if(parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if(name.equalsIgnoreCase("AdSystem")) {
				inline.adSystem = XmlUtils.readText(parser);
			} else if(name.equalsIgnoreCase("AdTitle")) {
				inline.adTitle = XmlUtils.readText(parser);
				
			} else if(name.equalsIgnoreCase("Impression")) {
				inline.impressions.add(VASTImpression.fromXml(parser));
				
			} else if(name.equalsIgnoreCase("Creatives")) {
				// Each child of Creatives goes to Creative.fromXml, which throws if a creative has
				// neither Linear nor CompanionAds.
				while (parser.nextTag() != XmlPullParser.END_TAG) {
					inline.creatives.add(Creative.fromXml(parser));
				}
				
			} else if(name.equalsIgnoreCase("Extensions")) {
				VIExtensions.parseExtensions(parser, new VIExtensions.ParserListener() {
					
					@Override
					public void onNewTrackingEvent(TrackingEvent e) {
						inline.trackingEvents.add(e);
					}
				});
				
			} else {
				XmlUtils.skip(parser);
			}
		}
		// Zero creatives and several creatives both fail; for example, two Creative elements give
		// "Wrong creatives count: 2".
		if(inline.creatives.size() != 1) {
			throw new InvalidVASTException("Wrong creatives count: "+ inline.creatives.size());
		}
		return inline;
	}

	private InLine() {
		
	}

	public String getAdSystem() {
		return adSystem;
	}
	
	public String getAdTitle() {
		return adTitle;
	}
	
	/**
	 * Can still return null when the single creative holds only companion ads.
	 */
	public Linear getLinear() {
		return creatives.size() == 0? null : creatives.get(0).getLinear();
	}
	
	/**
	 * Returns the first companion of the first creative, or null when there is none.
	 */
	public CompanionAd getCompanion() {
		if(creatives.size() == 0) {
			return null;
		} else {
			List<CompanionAd> companions = creatives.get(0).getCompanions();
			if(companions != null && companions.size() > 0) {
				return companions.get(0);
			} else {
				return null;
			}
		}
	}
	
	public List<VASTImpression> getImpressions() {
		return Collections.unmodifiableList(impressions);
	}
	
	/**
	 * Holds only the events reported from Extensions, not the companion tracking events parsed
	 * inside creatives.
	 */
	public List<TrackingEvent> getTackingEvents() {
		return Collections.unmodifiableList(trackingEvents);
	}
	
}
