/*
 * Holds a description of content that is filled through setters and addCategory and written out as
 * OpenRTB-style JSON by toJSON. getProducer creates the nested Producer on demand. toJSON leaves
 * out fields still at their default, so only values a caller set reach the request. The object
 * moves between Android components as a Parcelable, where the private constructor reads fields in
 * exactly the order writeToParcel writes them. equals and hashCode both cover every field.
 */
package ru.prinotix.ads.openrtb;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Content implements Parcelable {
	
	/**
	 * toJSON sends the number each constant carries, not its ordinal, as "videoquality".
	 */
	public enum VideoQuality {
		// Unknown video quality
		UNKNOWN(0),
		// Professionally produced
		PROFESSIONALLY_PRODUCED(1),
		// Prosumer
		PROSUMER(2),
		// User-generated
		USER_GENERATED(3);

		private final int val;
		
		private VideoQuality(int val) {
			this.val = val;
		}
	}
	
	public enum ContentContext {
		VIDEO(1), GAME(2), MUSIC(3), APPLICATION(4), TEXT(5);
		
		private final int val;
		
		private ContentContext(int val) {
			this.val = val;
		}
	}
	
	/**
	 * DIRECT carries 1 and INDIRECT carries 0, so declaration order differs from the numbers sent
	 * as "sourcerelationship".
	 */
	public enum SourceRelationship {
		// Direct from its original source
		DIRECT(1),
		// Indirect
		INDIRECT(0);
		
		private final int val;
		
		private SourceRelationship(int val) {
			this.val = val;
		}
	}
	
	private int episode;
	private String title;
	private String series;
	private String season;
	private String url;
	private List<String> categories = new ArrayList<>();
	private VideoQuality videoQuality;
	private List<String> keywords = new ArrayList<>();
	private String contentRating;
	private String userRating;
	private ContentContext context;
	private boolean live;
	private SourceRelationship sourceRelationship;
	private Producer producer;
	/**
	 * Sent as "len" only when above zero.
	 */
	private int lenght;
	
	Content() {}
	
	/**
	 * Must read with the same types and in the same order as writeToParcel writes, or every later
	 * field shifts. Enums and producer come back through readValue, so a null written with
	 * writeValue returns as null.
	 */
	private Content(Parcel in) {
		episode = in.readInt();
		title = in.readString();
		series = in.readString();
		season = in.readString();
		url = in.readString();
		categories = new ArrayList<String>();
		in.readList(categories, null);
		videoQuality = (VideoQuality) in.readValue(null);
		keywords = new ArrayList<String>();
		in.readList(keywords, null);
		contentRating = in.readString();
		userRating = in.readString();
		context = (ContentContext) in.readValue(null);
		live = in.readByte() != 0;
		sourceRelationship = (SourceRelationship) in.readValue(null);
		producer = (Producer) in.readValue(Producer.class.getClassLoader());
		lenght = in.readInt();
	}
	
	public void setEpisode(int episode) {
		this.episode = episode;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setSeries(String series) {
		this.series = series;
	}
	
	public void setSeason(String season) {
		this.season = season;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public void addCategory(String category) {
		categories.add(category);
	}
	
	public void setVideoQuality(VideoQuality videoQuality) {
		this.videoQuality = videoQuality;
	}
	
	/**
	 * Arrays.asList keeps the list backed by the caller's array, so later writes into that array
	 * show up here.
	 */
	public void setKeywords(String... keywords) {
		this.keywords = Arrays.asList(keywords);
	}
	
	public void setKeywords(List<String> keywords) {
		// Copies the list, so later changes to the caller's list do not reach this object.
		this.keywords = new ArrayList<String>(keywords);
	}
	
	public List<String> getKeywords() {
		return Collections.unmodifiableList(keywords);
	}
	
	public void setContentRating(String contentRating) {
		this.contentRating = contentRating;
	}
	
	public void setUserRating(int userRating) {
		// Stored as text, so 4 becomes "4" and is sent as a JSON string under "userrating".
		this.userRating = Integer.toString(userRating);
	}
	
	public void setContext(ContentContext context) {
		this.context = context;
	}
	
	public void setLive(boolean live) {
		this.live = live;
	}
	
	public void setSourceRelationship(SourceRelationship sourceRelationship) {
		this.sourceRelationship = sourceRelationship;
	}
	
	public void setLenght(int lenght) {
		this.lenght = lenght;
	}
	
	public Producer getProducer() {
		// Creates an empty Producer on the first call and keeps it. Merely calling this method
		// therefore makes toJSON emit a "producer" object.
		if(producer == null) {
			producer = new Producer();
		}
		return producer;
	}
	
	/**
	 * Uses OpenRTB key names and skips null values, empty lists, episode 0, live false and a
	 * length of zero or less. For example, episode 3, title "Pilot" and live true give
	 * {"episode":3,"title":"Pilot","livestream":true}. Enums are sent as their numbers.
	 */
	JSONObject toJSON() throws InvalidRequestException, JSONException {
		JSONObject json = new JSONObject();
		if(episode != 0) {
			json.put("episode", episode);
		}
		if(title != null) {
			json.put("title", title);
		}
		if(series != null) {
			json.put("series", series);
		}
		if (season != null) {
			json.put("season", season);
		}
		if (url != null) {
			json.put("url", url);
		}
		if (categories.size() > 0) {
			json.put("cat", new JSONArray(categories));
		}
		if (videoQuality != null) {
			json.put("videoquality", videoQuality.val);
		}
		if (keywords.size() > 0) {
			json.put("keywords", new JSONArray(keywords));
		}
		if (contentRating != null) {
			json.put("contentrating", contentRating);
		}
		if (userRating != null) {
			json.put("userrating", userRating);
		}
		if (context != null) {
			json.put("context", context.val);
		}
		if (live) {
			json.put("livestream", live);
		}
		if (sourceRelationship != null) {
			json.put("sourcerelationship", sourceRelationship.val);
		}
		if (producer != null) {
			// Any InvalidRequestException or JSONException from Producer.toJSON passes through to
			// the caller.
			json.put("producer", producer.toJSON());
		}
		if (lenght > 0) {
			json.put("len", lenght);
		}
		return json;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order of these writes defines the parcel layout that the private constructor reads
		// back.
		dest.writeInt(episode);
		dest.writeString(title);
		dest.writeString(series);
		dest.writeString(season);
		dest.writeString(url);
		dest.writeList(categories);
		dest.writeValue(videoQuality);
		dest.writeList(keywords);
		dest.writeString(contentRating);
		dest.writeString(userRating);
		dest.writeValue(context);
		// The boolean takes one byte: 1 for true, 0 for false.
		dest.writeByte((byte) (live ? 1 : 0));
		dest.writeValue(sourceRelationship);
		dest.writeValue(producer);
		dest.writeInt(lenght);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Content [episode=");
		builder.append(episode);
		builder.append(", ");
		if (title != null) {
			builder.append("title=");
			builder.append(title);
			builder.append(", ");
		}
		if (series != null) {
			builder.append("series=");
			builder.append(series);
			builder.append(", ");
		}
		if (season != null) {
			builder.append("season=");
			builder.append(season);
			builder.append(", ");
		}
		if (url != null) {
			builder.append("url=");
			builder.append(url);
			builder.append(", ");
		}
		if (categories != null) {
			builder.append("categories=");
			builder.append(categories);
			builder.append(", ");
		}
		if (videoQuality != null) {
			builder.append("videoQuality=");
			builder.append(videoQuality);
			builder.append(", ");
		}
		if (keywords != null) {
			builder.append("keywords=");
			builder.append(keywords);
			builder.append(", ");
		}
		if (contentRating != null) {
			builder.append("contentRating=");
			builder.append(contentRating);
			builder.append(", ");
		}
		if (userRating != null) {
			builder.append("userRating=");
			builder.append(userRating);
			builder.append(", ");
		}
		if (context != null) {
			builder.append("context=");
			builder.append(context);
			builder.append(", ");
		}
		builder.append("live=");
		builder.append(live);
		builder.append(", ");
		if (sourceRelationship != null) {
			builder.append("sourceRelationship=");
			builder.append(sourceRelationship);
			builder.append(", ");
		}
		if (producer != null) {
			builder.append("producer=");
			builder.append(producer);
			builder.append(", ");
		}
		builder.append("lenght=");
		builder.append(lenght);
		builder.append("]");
		return builder.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((categories == null) ? 0 : categories.hashCode());
		result = prime * result + ((contentRating == null) ? 0 : contentRating.hashCode());
		result = prime * result + ((context == null) ? 0 : context.hashCode());
		result = prime * result + episode;
		result = prime * result + ((keywords == null) ? 0 : keywords.hashCode());
		result = prime * result + lenght;
		result = prime * result + (live ? 1231 : 1237);
		result = prime * result + ((producer == null) ? 0 : producer.hashCode());
		result = prime * result + ((season == null) ? 0 : season.hashCode());
		result = prime * result + ((series == null) ? 0 : series.hashCode());
		result = prime * result + ((sourceRelationship == null) ? 0 : sourceRelationship.hashCode());
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		result = prime * result + ((userRating == null) ? 0 : userRating.hashCode());
		result = prime * result + ((videoQuality != null) ? videoQuality.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof Content))
			return false;
		Content other = (Content) obj;
		if (categories == null) {
			if (other.categories != null)
				return false;
		} else if (!categories.equals(other.categories))
			return false;
		if (contentRating == null) {
			if (other.contentRating != null)
				return false;
		} else if (!contentRating.equals(other.contentRating))
			return false;
		if (context != other.context)
			return false;
		if (episode != other.episode)
			return false;
		if (keywords == null) {
			if (other.keywords != null)
				return false;
		} else if (!keywords.equals(other.keywords))
			return false;
		if (lenght != other.lenght)
			return false;
		if (live != other.live)
			return false;
		if (producer == null) {
			if (other.producer != null)
				return false;
		} else if (!producer.equals(other.producer))
			return false;
		if (season == null) {
			if (other.season != null)
				return false;
		} else if (!season.equals(other.season))
			return false;
		if (series == null) {
			if (other.series != null)
				return false;
		} else if (!series.equals(other.series))
			return false;
		if (sourceRelationship != other.sourceRelationship)
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!url.equals(other.url))
			return false;
		if (userRating == null) {
			if (other.userRating != null)
				return false;
		} else if (!userRating.equals(other.userRating))
			return false;
		if (videoQuality != other.videoQuality)
			return false;
		return true;
	}

	/**
	 * Lets Android rebuild a Content from a parcel through the private constructor.
	 */
	public static final Parcelable.Creator<Content> CREATOR = new Parcelable.Creator<Content>() {
		
		@Override
		public Content[] newArray(int size) {
			return new Content[size];
		}
		
		@Override
		public Content createFromParcel(Parcel in) {
			return new Content(in);
		}
	};
}
