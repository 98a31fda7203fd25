/*
 * Parses one VAST MediaFile element. The attributes fill the delivery, size, bitrate, codec and
 * framework fields, the element text becomes the url, and checkValidity runs before the object is
 * returned. Only progressive files with non-zero width and height and a non-empty url come out of
 * fromXml, so Linear's media list holds only such files. Parceling writes and reads the fields in
 * one fixed order through writeToParcel and the private Parcel constructor.
 */
package ru.prinotix.ads.vast;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MediaFile implements Parcelable {

	private String id;
	private DeliveryMethod delivery;
	private String type;
	private int bitrate;
	private int minBitrate;
	private int maxBitrate;
	private int width;
	private int height;
	private boolean scalable;
	private boolean maintainAspectRatio;
	private String codec;
	private String apiFramework;
	private String url;

	/**
	 * Maps the delivery attribute text onto an enum; fromValue compares case-insensitively, so
	 * "Progressive" also matches PROGRESSIVE.
	 */
	private enum DeliveryMethod {
		STREAMING("streaming"), PROGRESSIVE("progressive");
		private final String value;

		DeliveryMethod(String val) {
			this.value = val;
		}

		public static DeliveryMethod fromValue(String value) {
			// Currently, only PROGRESSIVE delivery method is supported
			// so anything else is assumed to be STREAMING
			return value.equalsIgnoreCase(PROGRESSIVE.value) ? PROGRESSIVE : STREAMING;
		}
	}

	static MediaFile fromXml(XmlPullParser parser) throws XmlPullParserException, IOException, InvalidVASTException {
		MediaFile media = new MediaFile();
		parser.require(XmlPullParser.START_TAG, null, "MediaFile");
		// Attribute names are compared case-insensitively and unknown attributes are ignored. A
		// non-numeric width, height or bitrate makes Integer.parseInt throw NumberFormatException
		// rather than InvalidVASTException. Boolean.parseBoolean yields true only for "true" in
		// any case.
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			String attributeName = parser.getAttributeName(i);
			if (attributeName.equalsIgnoreCase("delivery")) {
				media.delivery = DeliveryMethod.fromValue(parser.getAttributeValue(i));
			} else if (attributeName.equalsIgnoreCase("type")) {
				media.type = parser.getAttributeValue(i);
			} else if (attributeName.equalsIgnoreCase("width")) {
				media.width = Integer.parseInt(parser.getAttributeValue(i));
			} else if (attributeName.equalsIgnoreCase("height")) {
				media.height = Integer.parseInt(parser.getAttributeValue(i));
			} else if (attributeName.equalsIgnoreCase("codec")) {
				media.codec = parser.getAttributeValue(i);
			} else if (attributeName.equalsIgnoreCase("id")) {
				media.id = parser.getAttributeValue(i);
			} else if (attributeName.equalsIgnoreCase("bitrate")) {
				media.bitrate = Integer.parseInt(parser.getAttributeValue(i));
			} else if (attributeName.equalsIgnoreCase("minBitrate")) {
				media.minBitrate = Integer.parseInt(parser.getAttributeValue(i));
			} else if (attributeName.equalsIgnoreCase("maxBitrate")) {
				media.maxBitrate = Integer.parseInt(parser.getAttributeValue(i));
			} else if (attributeName.equalsIgnoreCase("scalable")) {
				media.scalable = Boolean.parseBoolean(parser.getAttributeValue(i));
			} else if (attributeName.equalsIgnoreCase("maintainAspectRatio")) {
				media.maintainAspectRatio = Boolean.parseBoolean(parser.getAttributeValue(i));
			} else if (attributeName.equalsIgnoreCase("apiFramework")) {
				media.apiFramework = parser.getAttributeValue(i);
			}
		}
		// Attributes can only be read while the parser sits on the start tag, so the loop above
		// must finish before readText consumes the element's text as the url.
		media.url = XmlUtils.readText(parser);
		media.checkValidity();
		return media;
	}

	/**
	 * Throws on the first rule that fails, so reaching the return means all three rules passed. A
	 * missing delivery attribute leaves delivery null, which fails the first check just like a
	 * streaming value.
	 */
	private boolean checkValidity() throws InvalidVASTException {
		if (delivery != DeliveryMethod.PROGRESSIVE) {
			throw new InvalidVASTException("Streaming video ads are not supported");
		}
		// A width or height attribute that is absent stays 0 and is rejected here.
		if ((width == 0) || (height == 0)) {
			throw new InvalidVASTException("Width and height must be greater than 0, got: " + width + "x"
					+ height);
		}
		if (TextUtils.isEmpty(url)) {
			throw new InvalidVASTException("Empty media file url");
		}
		return true;
	}

	private MediaFile() {

	}

	public String getId() {
		return id;
	}

	public int getBitrate() {
		return bitrate;
	}

	public int getMinBitrate() {
		return minBitrate;
	}

	public int getMaxBitrate() {
		return maxBitrate;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public boolean isScalable() {
		return scalable;
	}

	public boolean isMaintainAspectRatio() {
		return maintainAspectRatio;
	}

	public String getCodec() {
		return codec;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		// The enum goes through writeValue and comes back through readValue in the Parcel
		// constructor; every field there is read in this same order.
		dest.writeValue(delivery);
		dest.writeString(type);
		dest.writeInt(bitrate);
		dest.writeInt(minBitrate);
		dest.writeInt(maxBitrate);
		dest.writeInt(width);
		dest.writeInt(height);
		// Each boolean travels as one byte, 1 or 0, and any non-zero byte reads back as true.
		dest.writeByte((byte) (scalable ? 1 : 0));
		dest.writeByte((byte) (maintainAspectRatio ? 1 : 0));
		dest.writeString(codec);
		dest.writeString(apiFramework);
		dest.writeString(url);
	}

	private MediaFile(Parcel in) {
		id = in.readString();
		delivery = (DeliveryMethod) in.readValue(null);
		type = in.readString();
		bitrate = in.readInt();
		minBitrate = in.readInt();
		maxBitrate = in.readInt();
		width = in.readInt();
		height = in.readInt();
		scalable = in.readByte() != 0x00;
		maintainAspectRatio = in.readByte() != 0x00;
		codec = in.readString();
		apiFramework = in.readString();
		url = in.readString();
	}

	public static final Parcelable.Creator<MediaFile> CREATOR = new Parcelable.Creator<MediaFile>() {
		@Override
		public MediaFile createFromParcel(Parcel in) {
			return new MediaFile(in);
		}

		@Override
		public MediaFile[] newArray(int size) {
			return new MediaFile[size];
		}
	};

	@Override
	public String toString() {
		return "MediaFile [id=" + id + ", delivery=" + delivery + ", type=" + type + ", bitrate=" + bitrate
				+ ", minBitrate=" + minBitrate + ", maxBitrate=" + maxBitrate + ", width=" + width + ", height="
				+ height + ", scalable=" + scalable + ", maintainAspectRatio=" + maintainAspectRatio + ", codec="
				+ codec + ", apiFramework=" + apiFramework + ", url=" + url + "]";
	}
}
