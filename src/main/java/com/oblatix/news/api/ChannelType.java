package com.oblatix.news.api;

/**
 * Enumerates the types of a channel.
 *
 *
 */
public enum ChannelType {
    /**
     * Fallback value when a channel's type cannot be determined.
     */
    UNKNOWN,
    /**
     * Reported by getType for any channel with children, whatever type was imposed.
     */
    GROUP,
    NEWS,
    PHOTO_GALLERY,
    VIDEO_GALLERY,
    LINK_LIST
}
