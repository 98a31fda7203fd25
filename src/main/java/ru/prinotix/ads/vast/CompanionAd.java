/*
 * Reads one VAST Companion element from a pull parser into a size, click-through and
 * click-tracking URLs, tracking events, and a static or HTML resource, and can pass the result on
 * as a Parcelable. Sizes can be plain numbers scaled by the element's density attribute, or
 * percentages of a container the caller supplies. getContentUrl and getContent together tell the
 * caller whether to load a URL or embed inline HTML. fromXml must start with the parser on the
 * Companion start tag.
 */
package ru.prinotix.ads.vast;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CompanionAd implements Parcelable {
	/**
	 * Null when the attribute is missing or cannot be parsed; getWidth and getHeight then return
	 * -1.
	 */
	private SizeSpec width;
	private SizeSpec height;
	private String companionClickThrough;
	private String companionClickTracking;
	private List<TrackingEvent> trackingEvents = new ArrayList<TrackingEvent>();
	/**
	 * Only the last StaticResource or HTMLResource element read is kept.
	 */
	private StaticResource staticResources;
	private HTMLResource htmlResource;
	
	/**
	 * Attribute names are matched without regard to case. A density that is not a number makes
	 * Float.parseFloat throw NumberFormatException, which fromXml does not catch.
	 */
	public static CompanionAd fromXml(XmlPullParser parser) throws XmlPullParserException, IOException, InvalidVASTException {
		CompanionAd companion = new CompanionAd();
		parser.require(XmlPullParser.START_TAG, null, "Companion");

		// Used when no density attribute is present, so a width of 300 stays 300 pixels.
		float adDensity = 1.0f;
		for(int i = 0; i < parser.getAttributeCount(); i++) {
			if(parser.getAttributeName(i).equalsIgnoreCase("width")) {
				companion.width = SizeSpec.fromString(parser.getAttributeValue(i));
			} else if(parser.getAttributeName(i).equalsIgnoreCase("height")) {
				companion.height = SizeSpec.fromString(parser.getAttributeValue(i));
			} else if(parser.getAttributeName(i).equalsIgnoreCase("density")) {
				adDensity = Float.parseFloat(parser.getAttributeValue(i));
			}
		}
		// Density is applied after all attributes are read, so it works even when it appears
		// before width or height.
		if(companion.width != null) {
			companion.width.resourceDensity = adDensity;
		}
		if(companion.height != null) {
			companion.height.resourceDensity = adDensity;
		}
		
		// For this loop to stop on the Companion end tag, each branch must consume its whole child
		// element.
		while (parser.next() != XmlPullParser.END_TAG) {
			// Text and whitespace events between children are ignored.
			if(parser.getEventType() != XmlPullParser.START_TAG) continue;
			String name = parser.getName();
			if(name.equalsIgnoreCase("StaticResource")) {
				companion.staticResources = new StaticResource();
				companion.staticResources.type = parser.getAttributeValue(null, "creativeType");
				companion.staticResources.url = XmlUtils.readText(parser);
			} else if(name.equalsIgnoreCase("HTMLResource")) {
				companion.htmlResource = new HTMLResource();
				String content = XmlUtils.readText(parser).trim();
				if(content.startsWith("http://") || content.startsWith("https://")) {
					companion.htmlResource.url = content;
				} else {
					companion.htmlResource.html = content;
				}
			} else if(name.equalsIgnoreCase("CompanionClickThrough")) {
				companion.companionClickThrough = XmlUtils.readText(parser);
			} else if(name.equalsIgnoreCase("CompanionClickTracking")) {
				companion.companionClickTracking = XmlUtils.readText(parser);
			} else if(name.equalsIgnoreCase("TrackingEvents")) {
				// nextTag skips whitespace, and each child of TrackingEvents is handed to
				// TrackingEvent.fromXml until the closing tag.
				while (parser.nextTag() != XmlPullParser.END_TAG) {
					companion.trackingEvents.add(TrackingEvent.fromXml(parser));
				}
			} else {
				// Unknown child elements are skipped so that parsing continues.
				XmlUtils.skip(parser);
			}
		}
		return companion;
	}

	private CompanionAd() {
		
	}

	/**
	 * Reads fields in writeToParcel order. The tracking list is preceded by a flag byte: 1 means a
	 * list follows and 0 restores null.
	 */
	private CompanionAd(Parcel in) {
		width = (SizeSpec) in.readValue(SizeSpec.class.getClassLoader());
		height = (SizeSpec) in.readValue(SizeSpec.class.getClassLoader());
		companionClickThrough = in.readString();
		companionClickTracking = in.readString();
		if(in.readByte() == 1) {
			trackingEvents = new ArrayList<TrackingEvent>();
			in.readList(trackingEvents, TrackingEvent.class.getClassLoader());
		} else {
			trackingEvents = null;
		}
		staticResources = (StaticResource) in.readValue(StaticResource.class.getClassLoader());
		htmlResource = (HTMLResource) in.readValue(HTMLResource.class.getClassLoader());
	}
	
	/**
	 * container is the size that percentages refer to. For example, "50%" with a container of 640
	 * gives 320, and "300" with density 2 gives 600.
	 */
	public int getWidth(int container) {
		return width == null ? -1 : width.getPixelSize(container);
	}
	
	public int getHeight(int container) {
		return height == null ? -1 : height.getPixelSize(container);
	}
	
	public String getClickThrough() {
		return companionClickThrough;
	}
	
	public String getClickTracking() {
		return companionClickTracking;
	}
	
	public List<TrackingEvent> getTrackingEvents() {
		return trackingEvents;
	}
	
	/*
	 * Checks which methods of content embedding is available and returns URL if available.
	 */
	public String getContentUrl() {
		// Inline HTML takes priority and yields null so that the caller uses getContent; otherwise
		// the HTML URL wins over the static resource URL.
		String url = null;
		if(htmlResource != null && htmlResource.html != null) {
			url = null;
		} else if(htmlResource != null && htmlResource.url != null) {
			url = htmlResource.url;
		} else if(staticResources != null){
			url = staticResources.url; 
		}
		return url;
	}
	
	/*
	 * Returns HTML text to embed or null if empty.
	 */
	public String getContent() {
		String content = null;
		if(htmlResource != null && htmlResource.html != null) {
			content = htmlResource.html;
		}
		return content;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The size and resource holders are Serializable, so writeValue can store them; the order
		// here must match the Parcel constructor.
		dest.writeValue(width);
		dest.writeValue(height);
		dest.writeString(companionClickThrough);
		dest.writeString(companionClickTracking);
		if(trackingEvents == null) {
			dest.writeByte((byte) 0);
		} else {
			dest.writeByte((byte) 1);
			dest.writeList(trackingEvents);
		}
		dest.writeValue(staticResources);
		dest.writeValue(htmlResource);
	}
	
	
	public static final Parcelable.Creator<CompanionAd> CREATOR = new Creator<CompanionAd>() {
		
		@Override
		public CompanionAd[] newArray(int size) {
			return new CompanionAd[size];
		}
		
		@Override
		public CompanionAd createFromParcel(Parcel in) {
			return new CompanionAd(in);
		}
	};
	
	private static class StaticResource implements Serializable {
		private static final long serialVersionUID = 1L;
		String type;
		String url;
	}
	
	private static class HTMLResource implements Serializable {
		private static final long serialVersionUID = 1L;
		String url;
		String html;
	}
	
	/**
	 * After parsing, at most one of dip and percent is non-zero.
	 */
	private static class SizeSpec implements Serializable  {
		private static final long serialVersionUID = 1L;
		float resourceDensity = 1.0f;
		
		int dip;
		int percent;
		
		public static SizeSpec fromString(String str) {
			try {
				SizeSpec spec = new SizeSpec();
				// "50%" sets percent to 50 and "300" sets dip to 300. Text such as "abc", or a
				// null string, throws inside the try and yields null.
				Pattern percent = Pattern.compile("^(\\d+)%$");
				Matcher m = percent.matcher(str);
				if(m.find()) {
					spec.percent = Integer.parseInt(m.group(1));
				} else {
					spec.dip = Integer.parseInt(str);
				}
				return spec;
			} catch(Exception e) {
				return null;
			}
		}
		
		public int getPixelSize(int relative) {
			// A dip of 0 falls through to the percent branch. Integer division truncates, so 33%
			// of 50 gives 1650 / 100 = 16.
			if(dip != 0) {
				return Math.round(dip * resourceDensity); 
			} else {
				return (percent * relative) / 100;
			}
		}
	}
}
