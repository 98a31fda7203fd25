/*
 * Parses a VAST Linear element into a duration, a skip rule, media files, tracking events and
 * click data, and carries them across Android Parcels. Instances come only from fromXml or from
 * CREATOR, because both constructors are private. canSkip and canSkipAfter read the skip state
 * that parsing leaves behind. A fixed offset in milliseconds is used when skipOffset is not -1,
 * and otherwise a percentage of duration when skipPercent is not -1. writeToParcel and the Parcel
 * constructor must read and write the fields in the same order.
 */
package ru.prinotix.ads.vast;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Linear implements Parcelable {

	private long duration;
	/**
	 * -1 means no time-based skip point was given; otherwise milliseconds from TimeParser.
	 */
	private long skipOffset = -1;
	/**
	 * -1 means unset; otherwise a whole-number percent from 0 to 999, as PercentParser allows one
	 * to three digits.
	 */
	private float skipPercent = -1;
	private List<MediaFile> mediaFiles = new ArrayList<>();
	private List<TrackingEvent> trackingEvents = new ArrayList<>();
	private VideoClick clicks;

	public static Linear fromXml(XmlPullParser parser) throws XmlPullParserException, IOException,
			InvalidVASTException {
		Linear linear = new Linear();
		parser.require(XmlPullParser.START_TAG, null, "Linear");
		// The skip rule is read only when the tag has a skipoffset attribute; otherwise both skip
		// fields stay -1 and the ad is never skippable.
		if (XmlUtils.readAttribute(parser, "skipoffset", null) != null) {
			// skipoffset is either a time or a percentage of the duration
			String skipString = XmlUtils.readAttribute(parser, "skipoffset", "00:00:00");
			try {
				// A value like 00:00:05 gives 5000 ms. A value like 25% makes parseTime throw, so
				// the catch reads it as a percent instead. If that also fails, the percent
				// parser's exception leaves fromXml.
				linear.skipOffset = TimeParser.parseTime(skipString);
			} catch (Exception e) {
				linear.skipPercent = PercentParser.parsePercent(skipString);
			}
		}
		// Loops over child events until an END_TAG arrives; text and other non-start events
		// between children are passed over.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (name.equals("Duration")) {
					linear.duration = TimeParser.parseTime(XmlUtils.readText(parser));
				} else if (name.equals("MediaFiles")) {
					// nextTag steps from one MediaFile start tag to the next; the END_TAG of
					// MediaFiles stops the inner loop.
					while (parser.nextTag() != XmlPullParser.END_TAG) {
						linear.mediaFiles.add(MediaFile.fromXml(parser));
					}
				} else if (name.equalsIgnoreCase("TrackingEvents")) {
					while (parser.nextTag() != XmlPullParser.END_TAG) {
						linear.trackingEvents.add(TrackingEvent.fromXml(parser));
					}
				} else if (name.equalsIgnoreCase("VideoClicks")) {
					linear.clicks = VideoClick.fromXml(parser);
				} else {
					XmlUtils.skip(parser);
				}
			}
		}
		return linear;
	}

	private Linear() {

	}

	public long getDuration() {
		return duration;
	}

	public boolean canSkip(long currentTime) {
		if (skipOffset != -1) {
			return currentTime > skipOffset;
		} else if (skipPercent != -1) {
			// Example: with a duration of 20000 ms and skipPercent 25 the threshold is 5000, so
			// canSkip(5000) is false and canSkip(5001) is true.
			return currentTime > duration * skipPercent / 100.0f;
		} else {
			// can't skip
			return false;
		}
	}

	public long canSkipAfter() {
		if (skipOffset != -1) {
			return skipOffset;
		} else if (skipPercent != -1) {
			// Uses the same threshold as canSkip, rounded to whole milliseconds; -1 tells callers
			// there is no skip rule.
			return Math.round(duration * skipPercent / 100.0f);
		} else {
			// can't skip
			return -1;
		}
	}

	public List<MediaFile> getMediaFiles() {
		// Callers get a read-only view that is backed by the parsed list.
		return Collections.unmodifiableList(mediaFiles);
	}

	public VideoClick getClicks() {
		return clicks;
	}

	public List<TrackingEvent> getTrackingEvents() {
		return trackingEvents;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(duration);
		dest.writeLong(skipOffset);
		dest.writeFloat(skipPercent);
		// A presence byte goes before each list so the reader knows whether a list follows; the
		// Parcel constructor checks for 0x01 in the same positions.
		if (mediaFiles == null) {
			dest.writeByte((byte) (0));
		} else {
			dest.writeByte((byte) (1));
			dest.writeList(mediaFiles);
		}
		dest.writeValue(clicks);
		if (trackingEvents == null) {
			dest.writeByte((byte) (0));
		} else {
			dest.writeByte((byte) (1));
			dest.writeList(trackingEvents);
		}
	}

	@SuppressWarnings("unchecked")
	private Linear(Parcel in) {
		duration = in.readLong();
		skipOffset = in.readLong();
		skipPercent = in.readFloat();
		if (in.readByte() == 0x01) {
			mediaFiles = new ArrayList<>();
			in.readList(mediaFiles, MediaFile.class.getClassLoader());
		} else {
			mediaFiles = null;
		}
		clicks = (VideoClick) in.readValue(VideoClick.class.getClassLoader());
		if (in.readByte() == 0x01) {
			trackingEvents = new ArrayList<>();
			in.readList(trackingEvents, TrackingEvent.class.getClassLoader());
		} else {
			trackingEvents = null;
		}
	}

	public static final Parcelable.Creator<Linear> CREATOR = new Parcelable.Creator<Linear>() {
		@Override
		public Linear createFromParcel(Parcel in) {
			return new Linear(in);
		}

		@Override
		public Linear[] newArray(int size) {
			return new Linear[size];
		}
	};

	@Override
	public String toString() {
		return "Linear [duration=" + duration + ", skipOffset=" + skipOffset + ", skipPercent=" + skipPercent
				+ ", mediaFiles=" + mediaFiles + ", clicks=" + clicks + ", trackingEvents=" + trackingEvents + "]";
	}
}
