/*
 * An immutable navigation position: a section, optionally a channel within it, and optionally a
 * category within that channel. The constructors enforce this nesting, and all three fields may be
 * null.
 */
package com.oblatix.news.core;

import com.oblatix.news.api.Channel;
import com.oblatix.news.api.Section;

public final class Coordinates {
    public final Section section;
    public final Channel channel;
    public final String category;

    public Coordinates(Section section, Channel channel, String category) {
        // A channel needs a section and a category needs a channel. For example, (s, null, "x")
        // throws, while (null, null, null) is accepted.
        if (section == null && channel != null) {
            throw new IllegalArgumentException("Argument 'section' must not be null if 'channel' is not null");
        }
        if (channel == null && category != null) {
            throw new IllegalArgumentException("Argument 'channel' must not be null if 'tag' is not null");
        }

        this.section = section;
        this.channel = channel;
        this.category = category;
    }

    public Coordinates(Section section, Channel channel) {
        this(section, channel ,null);
    }

    public Coordinates(Section section) {
        this(section, null, null);
    }
}
