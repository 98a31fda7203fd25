/*
 * Parses a VAST Wrapper element into impressions, the next VAST URL, tracking events and clicks,
 * then loads the document that URL points to. open() fetches nextVastUrl over HTTP, parses the
 * body with VASTDocument and stores its ad; open(String) does the same for XML the caller already
 * has. getAd stays null until one of them succeeds. Tracking events from the first Linear creative
 * and from CustomTracking extensions go into one list, in the order their elements appear.
 */
package ru.prinotix.ads.vast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Wrapper {

	private List<VASTImpression> impressions = new ArrayList<VASTImpression>();
	private String nextVastUrl;
	private VASTAd ad;
	private VideoClick clicks;
	private List<TrackingEvent> trackingEvents = new ArrayList<TrackingEvent>();

	public static Wrapper fromXml(final XmlPullParser xml) throws XmlPullParserException, IOException, InvalidVASTException {
		final Wrapper wrapper = new Wrapper();
		xml.require(XmlPullParser.START_TAG, null, "Wrapper");
		while (xml.next() != XmlPullParser.END_TAG) {
			if (xml.getEventType() == XmlPullParser.START_TAG) {
				final String name = xml.getName();

				// Get Impressions
				if (name.equalsIgnoreCase("Impression")) {
					wrapper.impressions.add(VASTImpression.fromXml(xml));
				} else if (name.equalsIgnoreCase("VASTAdTagURI")) {
					// If VASTAdTagURI appears more than once, the last one wins.
					wrapper.nextVastUrl = XmlUtils.readText(xml);
				} else if (name.equalsIgnoreCase("Creatives")) {
					// Only the first Creative, and its first child, are examined. The rest of
					// Creatives is then skipped, up to its end tag.
					final int depth = xml.getDepth();
					// For an empty Creatives element this returns its own end tag, the name test
					// fails and the skip loop below exits at once.
					xml.nextTag();
					if (xml.getName().equalsIgnoreCase("Creative")) {
						xml.nextTag();
						if (xml.getName().equalsIgnoreCase("Linear")) {
							// Reads Linear's children until the Linear end tag.
							while (xml.nextTag() != XmlPullParser.END_TAG) {
								final String innerName = xml.getName();
								if (innerName.equalsIgnoreCase("TrackingEvents")) {
									// Each child of TrackingEvents is handed to
									// TrackingEvent.fromXml until the TrackingEvents end tag.
									while (xml.nextTag() != XmlPullParser.END_TAG) {
										wrapper.trackingEvents.add(TrackingEvent.fromXml(xml));
									}
								} else if (innerName.equalsIgnoreCase("VideoClicks")) {
									wrapper.clicks = VideoClick.fromXml(xml);
								} else {
									XmlUtils.skip(xml);
								}
							}
						}
					}
					// getDepth on an end tag equals its start tag's depth, so with Creatives at
					// depth 3 this advances until the end tag at depth 3, dropping any further
					// Creative elements and leaving the outer loop on the Creatives end tag.
					while (xml.getEventType() != XmlPullParser.END_TAG || xml.getDepth() > depth) {
						xml.next();
					}
				} else if (name.equalsIgnoreCase("Extensions")) {
					// Appends into the same list, so extension events follow creative events when
					// Extensions comes after Creatives.
					VIExtensions.parseExtensions(xml, new VIExtensions.ParserListener() {
						@Override
						public void onNewTrackingEvent(final TrackingEvent event) {
							wrapper.trackingEvents.add(event);
						}
					});
				} else {
					XmlUtils.skip(xml);
				}
			}
		}
		return wrapper;
	}

	private Wrapper() {
	}

	/** Open connection and return VAST xml for parsing
	 * @throws InvalidVASTException */
	public String open() throws InvalidVASTException {
		InputStream input = null;
		try {
			final URL url = new URL(nextVastUrl);
			final HttpURLConnection con = (HttpURLConnection) url.openConnection();
			// Both connect and read waits are capped at 15 seconds; a timeout ends up as
			// InvalidVASTException.
			con.setConnectTimeout(15000);
			con.setReadTimeout(15000);
			con.setUseCaches(false);
			con.setDoInput(true);
			final int response = con.getResponseCode();

			// Any status outside 200–299 is rejected; the generic Exception is caught below and
			// wrapped.
			if ((response < 200) || (response >= 300)) {
				throw new Exception("Server responded with code " + response);
			}
			input = con.getInputStream();

			final Writer writer = new StringWriter();

			final char[] buffer = new char[8192];
			// The body is decoded as UTF-8 whatever charset the server declares, copied in
			// 8192-char chunks.
			final Reader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
			int n;
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
			final String response_text = writer.toString();
			// need to init ad object;
			final VASTDocument doc = VASTDocument.fromString(response_text);
			// ad is only replaced after parsing succeeds, so a failed call leaves the previous
			// value.
			ad = doc.getAd();
			return response_text;
		} catch (final Exception e) {
			// Every failure, including a null or malformed nextVastUrl, surfaces as
			// InvalidVASTException naming the URL.
			throw new InvalidVASTException("Cannot open VAST wrapper on url " + nextVastUrl, e);
		} finally {
			if (input != null) {
				try {
					// Errors while closing are ignored so they cannot hide the result or the
					// original exception.
					input.close();
				} catch (final Exception e) {
				}
			}
		}
	}

	/**
	 * Same as open() but with no network access; the given XML is returned unchanged.
	 */
	public String open(final String vastXml) throws InvalidVASTException{

		// need to init ad object;
		final VASTDocument doc = VASTDocument.fromString(vastXml);
		ad = doc.getAd();
		return vastXml;
	}

	public String getNextVastUrl() {
		return nextVastUrl;
	}

	public VASTAd getAd() {
		return ad;
	}

	public List<TrackingEvent> getTrackingEvents() {
		return trackingEvents;
	}

	/**
	 * Null when the first Linear creative has no VideoClicks child.
	 */
	public VideoClick getClicks() {
		return clicks;
	}

	public List<VASTImpression> getImpressions() {
		return Collections.unmodifiableList(impressions);
	}

	@Override
	public String toString() {
		return "Wrapper [impression=" + impressions + ", nextVastUrl=" + nextVastUrl + ", clicks=" + clicks + ", trackingEvents=" + trackingEvents + "]";
	}
}
