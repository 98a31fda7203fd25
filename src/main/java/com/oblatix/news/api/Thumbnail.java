package com.oblatix.news.api;

public final class Thumbnail {
	@lombok.NonNull private final String url;
	private final int width;
	private final int height;

	@lombok.Generated
	Thumbnail(@lombok.NonNull String url, int width, int height) {
		if (url == null) {
			throw new NullPointerException("url");
		} else {
			this.url = url;
			this.width = width;
			this.height = height;
		}
	}

	@lombok.Generated
	public static Thumbnail.ThumbnailBuilder builder() {
		return new Thumbnail.ThumbnailBuilder();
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
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (!(o instanceof Thumbnail)) {
			return false;
		} else {
			Thumbnail other = (Thumbnail)o;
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
				return true;
			}
		}
	}

	@lombok.Generated
	public int hashCode() {
		int result = 1;
		Object $url = this.getUrl();
		result = result * 59 + ($url == null ? 43 : $url.hashCode());
		result = result * 59 + this.getWidth();
		result = result * 59 + this.getHeight();
		return result;
	}

	@lombok.Generated
	public String toString() {
		return "Thumbnail(url=" + this.getUrl() + ", width=" + this.getWidth() + ", height=" + this.getHeight() + ")";
	}

	@lombok.Generated
	public static class ThumbnailBuilder {
		@lombok.Generated
		private String url;
		@lombok.Generated
		private int width;
		@lombok.Generated
		private int height;

		@lombok.Generated
		ThumbnailBuilder() {
		}

		@lombok.Generated
		public Thumbnail.ThumbnailBuilder url(String url) {
			this.url = url;
			return this;
		}

		@lombok.Generated
		public Thumbnail.ThumbnailBuilder width(int width) {
			this.width = width;
			return this;
		}

		@lombok.Generated
		public Thumbnail.ThumbnailBuilder height(int height) {
			this.height = height;
			return this;
		}

		@lombok.Generated
		public Thumbnail build() {
			return new Thumbnail(this.url, this.width, this.height);
		}

		@lombok.Generated
		public String toString() {
			return "Thumbnail.ThumbnailBuilder(url=" + this.url + ", width=" + this.width + ", height=" + this.height + ")";
		}
	}
}
