/*
 * Parses one VAST Tracking element into an event kind, a url and a firing point, and remembers
 * whether the event has been reported. fromXml picks the firing point from the event kind. It is
 * either a fixed time in milliseconds, or a percent of the ad duration when offsetTimeMs stays -1.
 * isAfterTime compares that point with the playback position. Callers such as VASTDocument set the
 * reported flag, and it survives parceling.
 */
package ru.prinotix.ads.vast;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TrackingEvent implements Parcelable {

	private Event event;
	private String url;
	private boolean reported;
	/**
	 * -1 means the firing point comes from offsetPercent instead.
	 */
	private long offsetTimeMs = -1;
	/**
	 * A percent value; 0 unless set below.
	 */
	private float offsetPercent;

	public static TrackingEvent fromXml(XmlPullParser parser) throws XmlPullParserException, IOException,
			InvalidVASTException {
		TrackingEvent event = new TrackingEvent();
		parser.require(XmlPullParser.START_TAG, null, "Tracking");
		event.event = Event.fromValue(XmlUtils.readAttribute(parser, "event", null));
		// An unknown event name, such as pause or mute, leaves event null; it is timed like a skip,
		// so it never fires by time.
		switch (event.event != null ? event.event : Event.SKIP) {
		case CREATIVE_VIEW:
			event.offsetTimeMs = 0;
			break;
		case START:
			event.offsetTimeMs = 0;
			break;
		case FIRST_QUARTILE:
			event.offsetPercent = 25;
			break;
		case MIDPOINT:
			event.offsetPercent = 50;
			break;
		case THIRD_QUARTILE:
			event.offsetPercent = 75;
			break;
		case COMPLETE:
			event.offsetPercent = 100;
			break;
		case PROGRESS:
			// A missing offset defaults to 0 ms. 00:00:10 gives 10000 ms, while 10% fails
			// parseTime and becomes offsetPercent 10.
			String offset = XmlUtils.readAttribute(parser, "offset", "00:00:00");
			try {
				event.offsetTimeMs = TimeParser.parseTime(offset);
			} catch (Exception e) {
				event.offsetPercent = PercentParser.parsePercent(offset);
			}
			break;
		case SKIP:
			event.offsetTimeMs = -1;
			// Twice the duration: for a 30000 ms ad, isAfterTime needs a position of at least
			// 60000 ms.
			event.offsetPercent = 200;
			break;
		// VI_ON_VAST_LOAD and VI_ON_VAST_EMPTY end up here, keeping offsetTimeMs -1 and
		// offsetPercent 0, so isAfterTime is true from position 0.
		default:
			// Do nothing
			break;
		}
		event.url = XmlUtils.readText(parser);
		// The url is read after the switch because readText moves the parser off the start tag,
		// and the PROGRESS case still needs its offset attribute.
		if (TextUtils.isEmpty(event.url)) {
			throw new InvalidVASTException("Tracking event must have an url");
		}
		return event;
	}

	public enum Event {
		CREATIVE_VIEW("creativeView"), START("start"), FIRST_QUARTILE("firstQuartile"), MIDPOINT("midpoint"), THIRD_QUARTILE(
				"thirdQuartile"), COMPLETE("complete"), PROGRESS("progress"), SKIP("skip", "onSkipAd"), VI_ON_VAST_LOAD(
				"onVastLoad"), VI_ON_VAST_EMPTY("onVastEmpty");

		private final String[] values;

		/**
		 * An event may accept several spellings; SKIP matches both skip and onSkipAd.
		 */
		Event(String... val) {
			this.values = val;
		}

		/**
		 * Compares case-insensitively against every spelling of every constant; a null or unknown
		 * name matches nothing and returns null.
		 */
		public static Event fromValue(String value) {
			for (Event event : Event.values()) {
				for (String str : event.values) {
					if (str.equalsIgnoreCase(value)) {
						return event;
					}
				}
			}
			return null;
		}
	}

	private TrackingEvent() {

	}

	public Event getEvent() {
		return event;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Example: offsetPercent 25 with durationMs 20000 gives 5000, so the method is true from 5000
	 * ms on. An event with offsetTimeMs 0 is true at any non-negative position.
	 */
	public boolean isAfterTime(long durationMs, long currentTimeMs) {
		if (offsetTimeMs != -1) {
			return offsetTimeMs <= currentTimeMs;
		} else {
			return durationMs * offsetPercent / 100 <= currentTimeMs;
		}
	}

	public boolean isReported() {
		return reported;
	}

	public void setReported(boolean reported) {
		this.reported = reported;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The Parcel constructor below reads the fields in exactly this order.
		dest.writeValue(event);
		dest.writeString(url);
		dest.writeByte((byte) (reported ? 1 : 0));
		dest.writeLong(offsetTimeMs);
		dest.writeFloat(offsetPercent);
	}

	private TrackingEvent(Parcel in) {
		event = (Event) in.readValue(null);
		url = in.readString();
		reported = in.readByte() != 0x00;
		offsetTimeMs = in.readLong();
		offsetPercent = in.readFloat();
	}

	@Override
	public String toString() {
		return "TrackingEvent [event=" + event + ", url=" + url + "]";
	}

	public static final Parcelable.Creator<TrackingEvent> CREATOR = new Parcelable.Creator<TrackingEvent>() {
		@Override
		public TrackingEvent createFromParcel(Parcel in) {
			return new TrackingEvent(in);
		}

		@Override
		public TrackingEvent[] newArray(int size) {
			return new TrackingEvent[size];
		}
	};
}
