/*
 * Parses a VAST XML string into its first Ad, fires the load and empty tracking events right after
 * parsing, and offers getters that walk the Wrapper chain down to the InLine. Each getter starts
 * at the top Ad and follows getWrapper().getAd() until it reaches an Ad without a Wrapper,
 * collecting wrapper-level data on the way where needed. Any exception in fromString, including
 * one from the event tracker, comes out as InvalidVASTException with the cause attached.
 */
package ru.prinotix.ads.vast;

import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

import ru.prinotix.ads.AdsLog;
import ru.prinotix.ads.EventsTracker;

public class VASTDocument {

	private String version;
	private VASTAd ad;

	private VASTDocument() {

	}

	public static VASTDocument fromString(String xml) throws InvalidVASTException {
		try {
			VASTDocument doc = new VASTDocument();
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new StringReader(xml));
			// nextTag moves to the root start tag, which require then insists is VAST.
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "VAST");
			// When the version attribute is absent, the version defaults to 2.0.
			doc.version = XmlUtils.readAttribute(parser, "version", "2.0");
			// The break means only the first Ad child is parsed, and any later Ads are left
			// unread.
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				if (parser.getName().equalsIgnoreCase("Ad")) {
					doc.ad = VASTAd.fromXml(parser);
					break;
				}
				XmlUtils.skip(parser);
			}
			if (doc.ad == null) {
				throw new InvalidVASTException("No ad inside VAST document");
			}

			// True only when a Linear exists and it has no media files. A Wrapper's next document is
			// not open yet, so only the Wrapper's own events are known.
			boolean noMediaFiles = doc.ad.getWrapper() == null && doc.getLinear() != null && doc.getLinear().getMediaFiles().size() == 0;

			// custom tracking events
			for (TrackingEvent event : doc.ad.getWrapper() == null ? doc.getTrackingEvents() : doc.ad.getWrapper().getTrackingEvents()) {
				if (event.getEvent() == TrackingEvent.Event.VI_ON_VAST_LOAD) {
					AdsLog.d("Reporting event: " + event);
					event.setReported(true);
					EventsTracker.getInstance().addEvent(event.getUrl());
				}
				else if (noMediaFiles && event.getEvent() == TrackingEvent.Event.VI_ON_VAST_EMPTY) {
					AdsLog.d("Reporting event: " + event);
					event.setReported(true);
					EventsTracker.getInstance().addEvent(event.getUrl());
				}

				// This runs on every pass of the loop, including passes where nothing was queued.
				EventsTracker.getInstance().forceSend();
			}
			return doc;
		} catch (Exception e) {
			// Wrap real exception here
			throw new InvalidVASTException("Cannot parse VAST response ", e);
		}
	}

	public String getVersion() {
		return version;
	}

	public VASTAd getAd() {
		return ad;
	}

	/**
	 * Follows the Wrapper chain to the innermost Ad and returns the Linear of its InLine.
	 */
	public Linear getLinear() {
		VASTAd innerAd = ad;
		while (innerAd.getWrapper() != null) {
			innerAd = innerAd.getWrapper().getAd();
		}
		return innerAd.getInline().getLinear();
	}

	public CompanionAd getCompanion() {
		VASTAd innerAd = ad;
		while (innerAd.getWrapper() != null) {
			innerAd = innerAd.getWrapper().getAd();
		}
		return innerAd.getInline().getCompanion();
	}

	public List<VASTImpression> getImpressions() {
		List<VASTImpression> impressions = new ArrayList<>();
		VASTAd innerAd = ad;
		while (innerAd.getWrapper() != null) {
			// Impressions are gathered outermost first and the InLine's are added last, so the
			// list covers every level of the chain.
			impressions.addAll(innerAd.getWrapper().getImpressions());
			innerAd = innerAd.getWrapper().getAd();
		}
		impressions.addAll(innerAd.getInline().getImpressions());
		return impressions;
	}

	public List<TrackingEvent> getTrackingEvents() {
		List<TrackingEvent> events = new ArrayList<>();
		VASTAd innerAd = ad;
		while (innerAd.getWrapper() != null) {
			events.addAll(innerAd.getWrapper().getTrackingEvents());
			innerAd = innerAd.getWrapper().getAd();
		}
		// The InLine's own events come first, then its Linear's, and the Companion's are added
		// only when there is no Linear.
		events.addAll(innerAd.getInline().getTackingEvents());
		if (innerAd.getInline().getLinear() != null) {
			events.addAll(innerAd.getInline().getLinear().getTrackingEvents());
		} else if (innerAd.getInline().getCompanion() != null) {
			events.addAll(innerAd.getInline().getCompanion().getTrackingEvents());
		}
		return events;
	}

	/**
	 * Merges click data from the outermost Wrapper downward. The first VideoClick found becomes
	 * the result, and each deeper level is passed to applyLowerLevelClick on that same object. The
	 * returned instance is therefore the one belonging to the outermost level that has clicks, or
	 * null when no level has any.
	 */
	public VideoClick getClickEvent() {
		VideoClick clickTracker = null;
		VASTAd innerAd = ad;
		while (innerAd.getWrapper() != null) {
			if (innerAd.getWrapper().getClicks() != null) {
				if (clickTracker == null) {
					clickTracker = innerAd.getWrapper().getClicks();
				} else {
					clickTracker.applyLowerLevelClick(innerAd.getWrapper().getClicks());
				}
			}
			innerAd = innerAd.getWrapper().getAd();
		}
		Linear linear = innerAd.getInline().getLinear();
		if (linear != null && linear.getClicks() != null) {
			if (clickTracker == null) {
				clickTracker = linear.getClicks();
			} else {
				clickTracker.applyLowerLevelClick(linear.getClicks());
			}
		}
		return clickTracker;
	}

	@Override
	public String toString() {
		return "VASTDocument [version=" + version + ", ad=" + ad + "]";
	}
}
