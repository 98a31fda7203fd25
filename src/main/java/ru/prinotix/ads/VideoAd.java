/*
 * Declares what a video ad must supply for playback: media URI, click-through URL, duration, skip
 * offset and timed event reporting.
 */
package ru.prinotix.ads;

abstract class VideoAd extends Ad {
    abstract protected String getUri();
    abstract protected String getClickThroughUrl();
    abstract protected int getDuration();
    abstract protected int canSkipAfter();

    abstract protected void reportEvents(long currentTimeMs);
}
