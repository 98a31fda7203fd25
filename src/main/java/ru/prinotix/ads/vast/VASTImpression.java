/*
 * Parses one Impression element into an optional id and a required URL, and carries both across
 * Android Parcels. fromXml is the only way to build one from XML, and it rejects an element whose
 * text is missing or empty by throwing InvalidVASTException. The parcel constructor restores the
 * two strings that writeToParcel stores.
 */
package ru.prinotix.ads.vast;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VASTImpression implements Parcelable {

	public static final Parcelable.Creator<VASTImpression> CREATOR = new Parcelable.Creator<VASTImpression>() {

		@Override
		public VASTImpression createFromParcel(final Parcel source) {
			return new VASTImpression(source);
		}

		@Override
		public VASTImpression[] newArray(final int size) {
			return new VASTImpression[size];
		}
	};

	private String id;

	private String url;

	static VASTImpression fromXml(final XmlPullParser xml) throws XmlPullParserException, IOException, InvalidVASTException {
		final VASTImpression impression = new VASTImpression();
		// Throws XmlPullParserException unless the parser sits on an Impression start tag.
		xml.require(XmlPullParser.START_TAG, null, "Impression");
		// Attributes can only be read while the parser is on the start tag, so the id is taken
		// before reading the text.
		impression.id = XmlUtils.readAttribute(xml, "id", null);
		impression.url = XmlUtils.readText(xml);
		// TextUtils.isEmpty is true for both null and "", so either case rejects the impression.
		if (TextUtils.isEmpty(impression.url)) {
			throw new InvalidVASTException("Impression element must have an url");
		}
		return impression;
	}

	private VASTImpression() {
	}

	private VASTImpression(final Parcel source) {
		// Must read in the same order writeToParcel writes: id first, then url.
		id = source.readString();
		url = source.readString();
	}

	/**
	 * @return The id attribute
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return Should be a HTTP URI
	 */
	public String getUrl() {
		return url;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(id);
		dest.writeString(url);
	}

	@Override
	public String toString() {
		return "VASTImpression [id=" + id + ", url=" + url + "]";
	}
}
