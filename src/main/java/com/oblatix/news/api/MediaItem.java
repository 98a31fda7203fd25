package com.oblatix.news.api;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public final class MediaItem {
	@lombok.NonNull private final MediaItemType type;
	@lombok.NonNull private final String url;
	private final int width;
	private final int height;
	private final String author;
	private final String title;
	private final String description;
	private final List<Thumbnail> thumbnails;
	private final AtomicReference<Object> thumbnail = new AtomicReference<>();

	@lombok.Generated
	MediaItem(@lombok.NonNull MediaItemType type, @lombok.NonNull String url, int width, int height, String author, String title, String description, List<Thumbnail> thumbnails) {
		if (type == null) {
			throw new NullPointerException("type");
		} else if (url == null) {
			throw new NullPointerException("url");
		} else {
			this.type = type;
			this.url = url;
			this.width = width;
			this.height = height;
			this.author = author;
			this.title = title;
			this.description = description;
			this.thumbnails = thumbnails;
		}
	}

	@lombok.Generated
	public static MediaItem.MediaItemBuilder builder() {
		return new MediaItem.MediaItemBuilder();
	}

	@lombok.NonNull
	@lombok.Generated
	public MediaItemType getType() {
		return this.type;
	}

	@lombok.NonNull
	@lombok.Generated
	public String getUrl() {
		return this.url;
	}

	@lombok.Generated
	public int getWidth() {
		return this.width;
	}

	@lombok.Generated
	public int getHeight() {
		return this.height;
	}

	@lombok.Generated
	public String getAuthor() {
		return this.author;
	}

	@lombok.Generated
	public String getTitle() {
		return this.title;
	}

	@lombok.Generated
	public String getDescription() {
		return this.description;
	}

	@lombok.Generated
	public List<Thumbnail> getThumbnails() {
		return this.thumbnails;
	}

	@lombok.Generated
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (!(o instanceof MediaItem)) {
			return false;
		} else {
			MediaItem other = (MediaItem)o;
			Object this$type = this.getType();
			Object other$type = other.getType();
			if (this$type == null) {
				if (other$type != null) {
					return false;
				}
			} else if (!this$type.equals(other$type)) {
				return false;
			}

			Object this$url = this.getUrl();
			Object other$url = other.getUrl();
			if (this$url == null) {
				if (other$url != null) {
					return false;
				}
			} else if (!this$url.equals(other$url)) {
				return false;
			}

			if (this.getWidth() != other.getWidth()) {
				return false;
			} else if (this.getHeight() != other.getHeight()) {
				return false;
			} else {
				Object this$author = this.getAuthor();
				Object other$author = other.getAuthor();
				if (this$author == null) {
					if (other$author != null) {
						return false;
					}
				} else if (!this$author.equals(other$author)) {
					return false;
				}

				Object this$title = this.getTitle();
				Object other$title = other.getTitle();
				if (this$title == null) {
					if (other$title != null) {
						return false;
					}
				} else if (!this$title.equals(other$title)) {
					return false;
				}

				Object this$description = this.getDescription();
				Object other$description = other.getDescription();
				if (this$description == null) {
					if (other$description != null) {
						return false;
					}
				} else if (!this$description.equals(other$description)) {
					return false;
				}

				Object this$thumbnails = this.getThumbnails();
				Object other$thumbnails = other.getThumbnails();
				if (this$thumbnails == null) {
					if (other$thumbnails != null) {
						return false;
					}
				} else if (!this$thumbnails.equals(other$thumbnails)) {
					return false;
				}

				Object this$thumbnail = this.getThumbnail();
				Object other$thumbnail = other.getThumbnail();
				if (this$thumbnail == null) {
					if (other$thumbnail != null) {
						return false;
					}
				} else if (!this$thumbnail.equals(other$thumbnail)) {
					return false;
				}

				return true;
			}
		}
	}

	@lombok.Generated
	public int hashCode() {
		int result = 1;
		Object $type = this.getType();
		result = result * 59 + ($type == null ? 43 : $type.hashCode());
		Object $url = this.getUrl();
		result = result * 59 + ($url == null ? 43 : $url.hashCode());
		result = result * 59 + this.getWidth();
		result = result * 59 + this.getHeight();
		Object $author = this.getAuthor();
		result = result * 59 + ($author == null ? 43 : $author.hashCode());
		Object $title = this.getTitle();
		result = result * 59 + ($title == null ? 43 : $title.hashCode());
		Object $description = this.getDescription();
		result = result * 59 + ($description == null ? 43 : $description.hashCode());
		Object $thumbnails = this.getThumbnails();
		result = result * 59 + ($thumbnails == null ? 43 : $thumbnails.hashCode());
		Object $thumbnail = this.getThumbnail();
		result = result * 59 + ($thumbnail == null ? 43 : $thumbnail.hashCode());
		return result;
	}

	@lombok.Generated
	public String toString() {
		return "MediaItem(type=" + this.getType() + ", url=" + this.getUrl() + ", width=" + this.getWidth() + ", height=" + this.getHeight() + ", author=" + this.getAuthor() + ", title=" + this.getTitle() + ", description=" + this.getDescription() + ", thumbnails=" + this.getThumbnails() + ", thumbnail=" + this.getThumbnail() + ")";
	}

	public boolean hasThumbnail() {
		return this.getThumbnail() != null;
	}

	public Thumbnail getThumbnail() {
		// Lazily computed; the reference itself is stored to cache a null result.
		Object thumb = this.thumbnail.get();
		if (thumb == null) {
			synchronized(this.thumbnail) {
				thumb = this.thumbnail.get();
				if (thumb == null) {
					Thumbnail thumbValue = getThumbnail(this);
					thumb = thumbValue == null ? this.thumbnail : thumbValue;
					this.thumbnail.set(thumb);
				}
			}
		}

		return (Thumbnail) (thumb == this.thumbnail ? null : thumb);
	}

	private static Thumbnail getThumbnail(@lombok.NonNull MediaItem item) {
		if (item == null) {
			throw new NullPointerException("item");
		} else {
			return item.thumbnails != null && item.thumbnails.size() > 0 ?
					item.thumbnails.get(0) :
					(item.type == MediaItemType.PHOTO ? Thumbnail.builder().url(item.url).width(item.width).height(item.height).build() : null);
		}
	}

	@lombok.Generated
	public static class MediaItemBuilder {
		@lombok.Generated
		private MediaItemType type;
		@lombok.Generated
		private String url;
		@lombok.Generated
		private int width;
		@lombok.Generated
		private int height;
		@lombok.Generated
		private String author;
		@lombok.Generated
		private String title;
		@lombok.Generated
		private String description;
		@lombok.Generated
		private List<Thumbnail> thumbnails;

		@lombok.Generated
		MediaItemBuilder() {
		}

		@lombok.Generated
		public MediaItem.MediaItemBuilder type(MediaItemType type) {
			this.type = type;
			return this;
		}

		@lombok.Generated
		public MediaItem.MediaItemBuilder url(String url) {
			this.url = url;
			return this;
		}

		@lombok.Generated
		public MediaItem.MediaItemBuilder width(int width) {
			this.width = width;
			return this;
		}

		@lombok.Generated
		public MediaItem.MediaItemBuilder height(int height) {
			this.height = height;
			return this;
		}

		@lombok.Generated
		public MediaItem.MediaItemBuilder author(String author) {
			this.author = author;
			return this;
		}

		@lombok.Generated
		public MediaItem.MediaItemBuilder title(String title) {
			this.title = title;
			return this;
		}

		@lombok.Generated
		public MediaItem.MediaItemBuilder description(String description) {
			this.description = description;
			return this;
		}

		@lombok.Generated
		public MediaItem.MediaItemBuilder thumbnails(List<Thumbnail> thumbnails) {
			this.thumbnails = thumbnails;
			return this;
		}

		@lombok.Generated
		public MediaItem build() {
			return new MediaItem(this.type, this.url, this.width, this.height, this.author, this.title, this.description, this.thumbnails);
		}

		@lombok.Generated
		public String toString() {
			return "MediaItem.MediaItemBuilder(type=" + this.type + ", url=" + this.url + ", width=" + this.width + ", height=" + this.height + ", author=" + this.author + ", title=" + this.title + ", description=" + this.description + ", thumbnails=" + this.thumbnails + ")";
		}
	}
}
