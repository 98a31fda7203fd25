/*
 * Collects a VideoClicks element's ClickThrough URL and its ClickTracking URLs, lets a
 * wrapper-level VideoClick be merged in, and carries the result across Android Parcels. The
 * tracking list is written and read back as one list after the click-through string.
 */
package ru.prinotix.ads.vast;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VideoClick implements Parcelable {

	public static final Parcelable.Creator<VideoClick> CREATOR = new Parcelable.Creator<VideoClick>() {

		@Override
		public VideoClick createFromParcel(final Parcel source) {
			return new VideoClick(source);
		}

		@Override
		public VideoClick[] newArray(final int size) {
			return new VideoClick[size];
		}
	};

	private String clickThroughUrl;
	/**
	 * Starts empty so fromXml and applyLowerLevelClick can append without null checks.
	 */
	private List<String> clickTrackingUrls = new ArrayList<String>();

	public static VideoClick fromXml(final XmlPullParser xml) throws XmlPullParserException, IOException {
		final VideoClick clicks = new VideoClick();
		xml.require(XmlPullParser.START_TAG, null, "VideoClicks");
		// A repeated ClickThrough overwrites the earlier one, while each ClickTracking is appended
		// in document order.
		while (xml.next() != XmlPullParser.END_TAG) {
			if (xml.getEventType() == XmlPullParser.START_TAG) {
				final String name = xml.getName();
				if (name.equals("ClickThrough")) {
					clicks.clickThroughUrl = XmlUtils.readText(xml);
				} else if (name.equals("ClickTracking")) {
					clicks.clickTrackingUrls.add(XmlUtils.readText(xml));
				} else {
					// Unknown children are skipped so the loop's END_TAG test only meets the
					// VideoClicks end tag.
					XmlUtils.skip(xml);
				}
			}
		}
		return clicks;
	}

	private VideoClick() {
	}

	private VideoClick(final Parcel source) {
		clickThroughUrl = source.readString();
		clickTrackingUrls = new ArrayList<String>();
		// A null class loader is enough here because the list holds only strings.
		source.readList(clickTrackingUrls, null);
	}

	/** Merge VideoClick object of lowerLevel (Wrapper) with this one */
	void applyLowerLevelClick(final VideoClick lowerLevelClick) {
		// A non-empty lower-level ClickThrough replaces this one, and its tracking URLs are
		// appended after this object's own. Example: this has A with [t1] and the wrapper has B
		// with [t2], giving B with [t1, t2]; if the wrapper's ClickThrough is empty, A stays.
		if (!TextUtils.isEmpty(lowerLevelClick.clickThroughUrl)) {
			clickThroughUrl = lowerLevelClick.clickThroughUrl;
		}
		clickTrackingUrls.addAll(lowerLevelClick.clickTrackingUrls);
	}

	public String getClickThroughUrl() {
		return clickThroughUrl;
	}

	public List<String> getClickTrackingUrls() {
		// Read-only view over the live list, so later merges are still visible through it.
		return Collections.unmodifiableList(clickTrackingUrls);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(clickThroughUrl);
		dest.writeList(clickTrackingUrls);
	}

	@Override
	public String toString() {
		return "VideoClick [clickThroughUrl=" + clickThroughUrl + ", clickTrackingUrls=" + clickTrackingUrls + "]";
	}
}
