package com.oblatix.news.api;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NonNull;

/**
 * Represents a news article that may be published on the Internet.
 *
 *
 */
@Data
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
public final class Article {
    private final long dbId;

    @NonNull
    private final String id;

    private final long pubDate;

    private final long pubDay;

    @NonNull
    private final String title;

    private final String description;

    @NonNull
    private final String content;

    private final String publisher;

    private final String author;

    private final String link;

    private final List<MediaItem> mediaItems;

    private final List<String> categories;

    /**
     * Excluded from the builder and constructor because it is initialised; it holds null (not yet
     * computed), a Thumbnail, or this reference as the marker.
     */
    private final AtomicReference<Object> thumbnail = new AtomicReference<>();

    /**
     * Call to check if the article belongs to the specified category.
     *
     * @param category is a category name.
     * @return true if the article belongs to the category.
     */
    public boolean hasCategory(String category) {
        // A null category matches every article, while an article with no categories matches no
        // named category.
        return (category == null) || ((categories != null) && (categories.indexOf(category) >= 0));
    }

    /**
     * Gets a lazily initiated thumbnail image that may be used as a preview for the article.
     *
     * @return an image or null.
     */
    public Thumbnail getThumbnail() {
        Object value = this.thumbnail.get();
        if (value == null) {
            // Double-checked locking: the second read inside the lock stops two threads from both
            // computing the thumbnail.
            synchronized (this.thumbnail) {
                value = this.thumbnail.get();
                if (value == null) {
                    Thumbnail thumb = getThumbnail(this);
                    // The reference object itself marks "computed, none found", so a missing
                    // thumbnail is looked up only once instead of on every call.
                    value = (thumb == null) ? this.thumbnail : thumb;
                    this.thumbnail.set(value);
                }
            }
        }

        // Maps that marker back to null for callers.
        return (Thumbnail) ((value == this.thumbnail) ? null : value);
    }

    /**
     * Checks if this article has additional media items defined.
     *
     * @return true if one or more media items are present.
     */
    public boolean hasMedia() {
        return (mediaItems != null) && (mediaItems.size() > 0);
    }

    /**
     * Checks if the article has a thumbnail image defined.
     *
     * @return true if an image is available.
     */
    public boolean hasThumbnail() {
        return getThumbnail() != null;
    }

    private static Thumbnail getThumbnail(@NonNull Article article) {
        // Only the first media item supplies the thumbnail; later items are never consulted.
        return article.hasMedia() ? article.mediaItems.get(0).getThumbnail() : null;
    }
}
