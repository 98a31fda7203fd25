package com.oblatix.news.api;

import java.util.List;

/**
 * Allows us to group nest channels within other channels.
 *
 */
public interface ChannelContainer {
    /**
     * Gets a list of child channels or null if there aren't ones.
     *
     * @return values of the type Channel.
     */
    List<Channel>
    getChannels();

    /**
     * Checks if some child channels are present or not.
     *
     * @return true if present.
     */
    boolean hasChannels();
}
