package com.oblatix.news.api;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Defines a hierarchy of objects which content may be presented to a user.
 *
 *
 */
@Getter
@EqualsAndHashCode(exclude = {"section", "parent"})
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public final class Channel implements ChannelContainer {
    private final long dbId;

    @NonNull
    private final String id;

    @NonNull
    private final ChannelType imposedType;

    @NonNull
    private final String title;

    private final String shortDescription;

    private final String description;

    private final String previewUrl;

    private final Section section;

    private final Channel parent;

    /**
     * Mutable and not final, so addChannel can grow it after construction; it stays null until the
     * first child is added, and hasChannels treats null and empty alike.
     */
    private List<Channel> channels;

    /**
     * Checks if the channel has some child channels to use.
     *
     * @return true if it groups other channels together.
     */
    public boolean hasChannels() {
        return (channels != null) && (channels.size() > 0);
    }

    /**
     * Adds a new sub-channel to the channel.
     *
     * @param c is a channel to be published under this channel.
     */
    public void addChannel(@NonNull Channel c) {
        // Lazily created so leaf channels carry no empty list.
        if (channels == null) {
            channels = new ArrayList<>();
        }

        // The list is used as it stands, so a list passed to the builder is the one that gets
        // appended to.
        channels.add(c);
    }

    public ChannelType getType() {
        // Any child channel overrides the imposed type, so a channel becomes GROUP as soon as
        // addChannel is called, even if it was built as NEWS.
        return hasChannels() ? ChannelType.GROUP : imposedType;
    }

    /**
     * Gets a string representation of this object.
     *
     * @return the channel id and title.
     */
    public String toString() {
        // Written by hand instead of generated, so the parent and children are left out of the
        // output.
        return "Channel('" + id + ", " + title + ")";
    }

    /**
     * Constructs a complex object of type Channel.
     *
     */
    @Accessors(fluent = true, chain = true)
    @Setter
    @ToString
    @NoArgsConstructor(access = AccessLevel.PACKAGE)
    public static class ChannelBuilder {
        private long dbId;

        private String id;

        private ChannelType imposedType;

        private String title;

        private String shortDescription;

        private String description;

        private String previewUrl;

        private Section section;

        private Channel parent;

        private List<Channel> channels;

        /**
         *  Creates a new instance of a complex object.
         *
         * @return a new object created.
         */
        public Channel build() {
            // Lombok null checks on id, imposedType and title run in this constructor, so leaving
            // any of them unset fails here rather than in the setters.
            return new Channel(dbId,
                    id,
                    imposedType,
                    title,
                    shortDescription,
                    description,
                    previewUrl,
                    section,
                    parent,
                    channels);
        }
    }

    /**
     * Creates a new builder to construct a complex object.
     *
     * @return an object allowing us to build an instance.
     */
    public static ChannelBuilder builder() {
        return new ChannelBuilder();
    }
}
