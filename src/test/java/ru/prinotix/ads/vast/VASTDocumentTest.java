/*
 * Checks how VAST 3.0 documents are parsed. An inline ad yields its linear creative, with duration
 * and skip offset in milliseconds, plus its media files, impressions, tracking events and click
 * URLs. A wrapper yields the URL of the next document along with its own events and clicks. Once
 * the wrapper opens the inline document, the document's getters merge both, wrapper entries first.
 * A document that is not well formed, or that holds no Ad, must throw InvalidVASTException.
 */
package ru.prinotix.ads.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VASTDocumentTest {

	/**
	 * The assertions expect CDATA markers and the whitespace around URLs in Impression, Tracking
	 * and MediaFile to be dropped.
	 */
	private static final String INLINE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<VAST version=\"3.0\">\n"
			+ "  <Ad id=\"inline\">\n"
			+ "    <InLine>\n"
			+ "      <AdSystem>Test</AdSystem>\n"
			+ "      <AdTitle>Video ad</AdTitle>\n"
			+ "      <Impression>\n"
			+ "        <![CDATA[http://ads.example/impression]]>\n"
			+ "      </Impression>\n"
			+ "      <Creatives>\n"
			+ "        <Creative>\n"
			+ "          <Linear skipoffset=\"00:00:05\">\n"
			+ "            <Duration>00:00:15</Duration>\n"
			+ "            <TrackingEvents>\n"
			+ "              <Tracking event=\"start\"><![CDATA[http://ads.example/start]]></Tracking>\n"
			+ "              <Tracking event=\"midpoint\">http://ads.example/midpoint</Tracking>\n"
			+ "              <Tracking event=\"pause\">http://ads.example/pause</Tracking>\n"
			+ "            </TrackingEvents>\n"
			+ "            <VideoClicks>\n"
			+ "              <ClickThrough>http://advertiser.example/</ClickThrough>\n"
			+ "              <ClickTracking>http://ads.example/click</ClickTracking>\n"
			+ "            </VideoClicks>\n"
			+ "            <MediaFiles>\n"
			+ "              <MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\">\n"
			+ "                http://ads.example/video.mp4\n"
			+ "              </MediaFile>\n"
			+ "            </MediaFiles>\n"
			+ "          </Linear>\n"
			+ "        </Creative>\n"
			+ "      </Creatives>\n"
			+ "    </InLine>\n"
			+ "  </Ad>\n"
			+ "</VAST>\n";

	/**
	 * This document has no XML declaration. Its creativeView Tracking sits inside an Extension of
	 * type CustomTracking, and the test expects it to be read as an event, the same as those under
	 * TrackingEvents.
	 */
	private static final String WRAPPER = "<VAST version=\"3.0\">\n"
			+ "  <Ad id=\"wrapper\">\n"
			+ "    <Wrapper>\n"
			+ "      <AdSystem>Test</AdSystem>\n"
			+ "      <VASTAdTagURI><![CDATA[http://ads.example/inline.xml]]></VASTAdTagURI>\n"
			+ "      <Impression>http://wrapper.example/impression</Impression>\n"
			+ "      <Creatives>\n"
			+ "        <Creative>\n"
			+ "          <Linear>\n"
			+ "            <TrackingEvents>\n"
			+ "              <Tracking event=\"complete\">http://wrapper.example/complete</Tracking>\n"
			+ "            </TrackingEvents>\n"
			+ "            <VideoClicks>\n"
			+ "              <ClickTracking>http://wrapper.example/click</ClickTracking>\n"
			+ "            </VideoClicks>\n"
			+ "          </Linear>\n"
			+ "        </Creative>\n"
			+ "      </Creatives>\n"
			+ "      <Extensions>\n"
			+ "        <Extension type=\"CustomTracking\">\n"
			+ "          <Tracking event=\"creativeView\">http://wrapper.example/view</Tracking>\n"
			+ "        </Extension>\n"
			+ "      </Extensions>\n"
			+ "    </Wrapper>\n"
			+ "  </Ad>\n"
			+ "</VAST>";

	@Test
	public void inlineDocumentGivesItsMediaFileAndEvents() throws Exception {
		VASTDocument doc = VASTDocument.fromString(INLINE);

		assertEquals("3.0", doc.getVersion());
		assertNull(doc.getAd().getWrapper());
		assertEquals("Video ad", doc.getAd().getInline().getAdTitle());
		Linear linear = doc.getLinear();
		// Duration 00:00:15 gives 15 * 1000 = 15000 ms, and skipoffset 00:00:05 gives 5000 ms.
		assertEquals(15000, linear.getDuration());
		assertEquals(5000, linear.canSkipAfter());
		assertEquals(1, linear.getMediaFiles().size());
		assertEquals("http://ads.example/video.mp4", linear.getMediaFiles().get(0).getUrl());
		assertEquals(640, linear.getMediaFiles().get(0).getWidth());
		assertEquals("http://ads.example/impression", doc.getImpressions().get(0).getUrl());
		// The pause tracker is kept with a null event, which the string join in assertEvents
		// prints as null.
		assertEvents(doc.getTrackingEvents(), "START http://ads.example/start", "MIDPOINT http://ads.example/midpoint",
				"null http://ads.example/pause");
		// isAfterTime does not report this null-event tracker as due, even with both arguments at
		// the full 15000 ms.
		assertFalse(doc.getTrackingEvents().get(2).isAfterTime(15000, 15000));
		assertEquals("http://advertiser.example/", doc.getClickEvent().getClickThroughUrl());

		// Swapping skipoffset for an unrelated attribute leaves no skip offset, so canSkipAfter
		// gives -1 and canSkip stays false even at the full 15000 ms.
		Linear unskippable = VASTDocument.fromString(INLINE.replace("skipoffset=\"00:00:05\"", "id=\"video\"")).getLinear();
		assertEquals(-1, unskippable.canSkipAfter());
		assertFalse(unskippable.canSkip(15000));
	}

	@Test
	public void wrapperDocumentGivesItsEventsAndClicksBeforeTheInlineOnes() throws Exception {
		VASTDocument doc = VASTDocument.fromString(WRAPPER);
		Wrapper wrapper = doc.getAd().getWrapper();

		assertEquals("http://ads.example/inline.xml", wrapper.getNextVastUrl());
		assertEvents(wrapper.getTrackingEvents(), "COMPLETE http://wrapper.example/complete",
				"CREATIVE_VIEW http://wrapper.example/view");
		assertEquals(Arrays.asList("http://wrapper.example/click"), wrapper.getClicks().getClickTrackingUrls());

		// open takes the XML text of the next document; after that, the getters on doc combine the
		// wrapper and the inline ad.
		wrapper.open(INLINE);
		assertEquals("http://ads.example/video.mp4", doc.getLinear().getMediaFiles().get(0).getUrl());
		// One impression comes from the wrapper and one from the inline ad.
		assertEquals(2, doc.getImpressions().size());
		// The wrapper's complete and creativeView come first, then the three inline events in
		// document order.
		assertEvents(doc.getTrackingEvents(), "COMPLETE http://wrapper.example/complete",
				"CREATIVE_VIEW http://wrapper.example/view", "START http://ads.example/start",
				"MIDPOINT http://ads.example/midpoint", "null http://ads.example/pause");
		assertEquals(Arrays.asList("http://wrapper.example/click", "http://ads.example/click"),
				doc.getClickEvent().getClickTrackingUrls());
	}

	@Test
	public void malformedOrAdlessDocumentIsInvalid() {
		// The first input closes Linear with </Creative>, so its tags no longer nest. The second
		// is well formed but has only an Error and no Ad.
		for (String xml : new String[] { INLINE.replace("</Linear>", "</Creative>"),
				"<VAST version=\"3.0\"><Error>http://ads.example/error</Error></VAST>" }) {
			try {
				VASTDocument.fromString(xml);
				fail("parsed: " + xml);
			} catch (InvalidVASTException expected) {
			}
		}
	}

	/**
	 * Each event becomes "EVENT url", so a single list comparison checks order, event kind and URL
	 * together.
	 */
	private static void assertEvents(List<TrackingEvent> events, String... expected) {
		String[] actual = new String[events.size()];
		for (int i = 0; i < actual.length; i++) {
			actual[i] = events.get(i).getEvent() + " " + events.get(i).getUrl();
		}
		assertEquals(Arrays.asList(expected), Arrays.asList(actual));
	}
}
