/*
 * Base for ads built from a parsed VAST document. createAd picks the concrete subclass, and
 * subclasses implement impression, click, skip and caching while reporting caching progress to
 * registered listeners. Listeners live in a copy-on-write list, so they can be added or removed
 * while notifications iterate over it.
 */
package ru.prinotix.ads;

import android.content.Context;
import android.os.Parcelable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.prinotix.ads.vast.VASTDocument;

public abstract class Ad implements Parcelable {

    protected List<AdListener> listeners = new CopyOnWriteArrayList<AdListener>();

    protected Ad() {
        super();
    }

    static Ad createAd(VASTDocument document) throws InvalidAdException {
        Ad ad;
        // A linear creative wins when both a linear and a companion are present. A companion alone
        // gives a banner, and having neither throws InvalidAdException.
        if (document.getLinear() != null) {
            ad = new LinearVideoAd(document.getLinear(), document.getImpressions(),
                                   document.getTrackingEvents(), document.getClickEvent());
        } else if (document.getCompanion() != null) {
            ad = new BannerAd(document.getCompanion(), document.getImpressions(),
                              document.getTrackingEvents());
        } else {
            throw new InvalidAdException("Unknown ad type");
        }

        return ad;
    }

    public void addAdListener(AdListener listener) {
        this.listeners.add(listener);
    }

    public void removeAdListener(AdListener listener) {
        this.listeners.remove(listener);
    }

    abstract void setRequestHashCode(int hashCode);

    abstract int getRequestHashCode();


    protected abstract void onImpression();

    protected abstract boolean onClick(Context context);

    protected abstract void onSkip();

    public abstract void cache();

    public abstract void cancelCaching();

    public abstract boolean isCaching();

    public abstract float getCachingProgress();

    public abstract boolean isCached();

    static class InvalidAdException extends Exception {

        private static final long serialVersionUID = 6353329435747226233L;

        /**
         * The constructors are private, so only code inside Ad can create this exception.
         */
        private InvalidAdException() {
            super();
        }

        private InvalidAdException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        private InvalidAdException(String detailMessage) {
            super(detailMessage);
        }

        private InvalidAdException(Throwable throwable) {
            super(throwable);
        }
    }

    /**
     * Receives an ad's caching results: success, progress updates or failure.
     */
    public interface AdListener {
        public void onAdCached(Ad ad);

        public void onAdCacheProgress(Ad ad, float progress);

        public void onAdCachingFailed(Ad ad);
    }
}
