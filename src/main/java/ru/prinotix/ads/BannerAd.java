/*
 * Wraps a VAST companion banner as an Ad. Caching loads the companion's inline HTML, or else its
 * content URL, into an off-screen WebView. The WebView's client callbacks tell the registered
 * listeners about progress, success or failure, and then release the WebView. The webView field
 * acts as the "caching in progress" flag and cached as the "done" flag. Impressions and
 * creativeView events are reported once through EventsTracker. A click opens the click-through
 * URL, queues click tracking and drops the AdsCache entry keyed by requestHash. The companion,
 * both lists, both flags and the hash survive parcelling.
 */
package ru.prinotix.ads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.prinotix.ads.vast.CompanionAd;
import ru.prinotix.ads.vast.TrackingEvent;
import ru.prinotix.ads.vast.VASTImpression;

/**
 * Рекламный показ с баннером
 */
class BannerAd extends Ad {
    
    /**
     * Impression URLs sent by onImpression; null again after unparcelling if it was null when
     * written.
     */
    private List<VASTImpression> vastImpressions;
    private List<TrackingEvent> trackingEvents;
    /**
     * Source of the content, content URL, sizes and click URLs; every getter below delegates to
     * it.
     */
    private CompanionAd companion;
    
    /**
     * Key handed to AdsCache.deleteCache after a successful click; set through setRequestHashCode
     * and kept across parcelling.
     */
    private int requestHash;
    
    private boolean cached;
    /**
     * Non-null only while a cache load runs, so isCaching reads it directly; callbacks compare
     * their view against it so a cancelled WebView stops reporting.
     */
    private WebView webView;
    /**
     * Fraction from 0 to 1; for example, chrome progress 40 becomes 0.4.
     */
    private float loadingProgress;
    
    /**
     * Makes onImpression report at most once; it is parcelled so a restored ad does not report
     * again.
     */
    private boolean impressionReported;
    
    private WebViewClient webViewClient = new WebViewClient(){
        
        // Only the running load's WebView reports, once: a page can finish after an error, or
        // finish more than once on redirects, and listeners must hear only one outcome.
        
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if(view == webView) {
                // Both fields change before listeners run, so a listener calling isCached or
                // getCachingProgress already sees the finished state (1.0).
                cached = true;
                webView = null;
                for (AdListener adCacheListener : listeners) {
                    adCacheListener.onAdCached(BannerAd.this);
                }
            }
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if(view == webView) {
                // cached stays false, so getCachingProgress falls back to 0 and a later cache()
                // call can retry.
                webView = null;
                for (AdListener adCacheListener : listeners) {
                    adCacheListener.onAdCachingFailed(BannerAd.this);
                }
            }
        }
    };
    
    private WebChromeClient webChromeClient = new WebChromeClient(){
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Integer percent scaled to the 0..1 range that getCachingProgress returns while
            // loading.
            loadingProgress = newProgress / 100.0f;
            for (AdListener adCacheListener : listeners) {
                adCacheListener.onAdCacheProgress(BannerAd.this, loadingProgress);
            }
        }
    };
    
    BannerAd(CompanionAd companion,List<VASTImpression> vastImpressions,List<TrackingEvent> trackingEvents) {
        super();
        this.companion = companion;
        this.vastImpressions = vastImpressions;
        this.trackingEvents = trackingEvents;
    }
    
    /* Parcelable implementation */
    protected BannerAd(Parcel in) {
        super();
        // The field initializers already built clients, but they are rebuilt here for each
        // unparcelled instance.
        webViewClient = new WebViewClient(){
        
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if(view == webView) {
                    cached = true;
                    webView = null;
                    for (AdListener adCacheListener : listeners) {
                        adCacheListener.onAdCached(BannerAd.this);
                    }
                }
            }
        
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if(view == webView) {
                    webView = null;
                    for (AdListener adCacheListener : listeners) {
                        adCacheListener.onAdCachingFailed(BannerAd.this);
                    }
                }
            }
        };
    
        webChromeClient = new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                loadingProgress = newProgress / 100.0f;
                for (AdListener adCacheListener : listeners) {
                    adCacheListener.onAdCacheProgress(BannerAd.this, loadingProgress);
                }
            }
        };
    
        // Fields must be read in exactly the order writeToParcel writes them: companion, two
        // flag-and-list pairs, impressionReported, cached, requestHash.
        companion = (CompanionAd) in.readValue(CompanionAd.class.getClassLoader());
        // Flag byte 0x01 means a list follows; any other value restores null without reading a
        // list.
        if (in.readByte() == 0x01) {
            vastImpressions = new ArrayList<VASTImpression>();
            in.readList(vastImpressions, VASTImpression.class.getClassLoader());
        } else {
            vastImpressions = null;
        }
        if (in.readByte() == 0x01) {
            trackingEvents = new ArrayList<TrackingEvent>();
            in.readList(trackingEvents, TrackingEvent.class.getClassLoader());
        } else {
            trackingEvents = null;
        }
        impressionReported = in.readByte() != 0x00;
        // The WebView is not parcelled, so a restored ad is either cached or idle, never caching.
        cached = in.readByte() != 0x00;
        requestHash = in.readInt();
    }
    
    @Override
    protected void onImpression() {
        // With no placement, an empty placement id goes with every event.
        onImpression("");
    }
    
    /**
     * Sends every impression URL, then every CREATIVE_VIEW tracking event not yet marked reported,
     * then calls forceSend; all of this happens only on the first call.
     */
    void onImpression(String placementId) {
        if(!impressionReported) {
            impressionReported = true;
            for (VASTImpression vastImpression : vastImpressions) {
                AdsLog.v("Reporting impression: " + vastImpression.getUrl());
                EventsTracker.getInstance().addEvent(vastImpression.getUrl(), placementId);
            }
            for (TrackingEvent trackingEvent : trackingEvents) {
                // The reported flag lives on each event object, so an event already sent elsewhere
                // is skipped here; other event types are left alone.
                if(!trackingEvent.isReported() && trackingEvent.getEvent() == TrackingEvent.Event.CREATIVE_VIEW) {
                    AdsLog.v("Reporting video ad event " + trackingEvent);
                    trackingEvent.setReported(true);
                    EventsTracker.getInstance().addEvent(trackingEvent.getUrl(), placementId);
                }
            }
            EventsTracker.getInstance().forceSend();
        }
    }
    
    public String getClickThroughUrl() {
        return companion.getClickThrough();
    }
    
    @Override
    protected boolean onClick(Context context) {
        // Without a click-through URL nothing happens and the click counts as unhandled.
        if(!TextUtils.isEmpty(companion.getClickThrough())) {
            try{
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(companion.getClickThrough()));
                context.startActivity(intent);
                // репорт на CLICK_TRACKING
                if(!TextUtils.isEmpty(companion.getClickTracking())) {
                    AdsLog.v("Reporting click event: " + companion.getClickTracking());
                    EventsTracker.getInstance().addEvent(companion.getClickTracking());
                }
                // Reached only after startActivity succeeded. Any exception from parsing or
                // starting the activity skips click tracking and this deletion, and returns false.
                AdsCache.getInstance().deleteCache(requestHash);
                return true;
            }catch(Exception ex) {
                AdsLog.e("Cannot proceed click event", ex);
                return false;
            }
        }
        return false;
    }
    
    @Override
    protected void onSkip() {
    
    }
    
    @Override
    public float getCachingProgress() {
        // For example, a load at 40% gives 0.4, a finished load gives 1.0, and an idle or failed
        // ad gives 0.
        return isCaching() ? loadingProgress : (cached ? 1.0f : 0.0f);
    }
    
    @Override
    public boolean isCaching() {
        return webView != null;
    }
    
    @Override
    public boolean isCached() {
        return cached;
    }
    
    @Override
    public void cache() {
        // Does nothing while a load is running or after success, so repeated calls never start a
        // second WebView.
        if(webView == null && !cached) {
            AdsLog.d("Caching banner");
            File cachedir = AdsManager.getInstance().getCacheDir();
            if(cachedir == null) {
                // no cache dir
                // cannot cache because of missing sdcard
                AdsLog.w("Cannot cache banner ad: check that sd card is writable and you've declared WRITE_EXTERNAL_STORAGE permission");
                // The failure is posted, not called inline, so listeners hear it after cache()
                // returns, just as with a WebView outcome. new Handler() binds to the calling
                // thread's Looper, so cache() needs a thread that has one.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        for (AdListener adCacheListener : listeners) {
                            adCacheListener.onAdCachingFailed(BannerAd.this);
                        }
                    }
                });
            }else{
                // Built on the application context, so no activity is held while loading
                // off-screen.
                webView = new WebView(AdsManager.getInstance().getApplicationContext());
                webView.setWebViewClient(webViewClient);
                webView.setWebChromeClient(webChromeClient);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setSupportZoom(false);
                webView.getSettings().setAppCachePath(cachedir.getAbsolutePath());
                webView.getSettings().setAppCacheEnabled(true);
                // Uses any stored copy before the network, with the application cache kept in the
                // SDK cache directory.
                webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                // Inline content wins over the content URL; the base URL lets relative references
                // in the HTML resolve.
                if(!TextUtils.isEmpty(getContent())) {
                    webView.loadDataWithBaseURL("http://mobile.ads-sdk.example/", getContent(), "text/html", "UTF-8", null);
                }else{
                    webView.loadUrl(getContentUrl());
                }
            }
        }
    }
    
    @Override
    public void cancelCaching() {
        // Once webView is nulled, late callbacks from the destroyed view fail the identity check,
        // so listeners hear no outcome and cached keeps its value.
        if(webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
    }
    
    String getContent() {
        return companion.getContent();
    }
    
    String getContentUrl() {
        return companion.getContentUrl();
    }
    
    /**
     * The size argument is passed to the companion unchanged.
     */
    int getWidth(int size) {
        return companion.getWidth(size);
    }
    
    int getHeight(int size) {
        return companion.getHeight(size);
    }
    
    @Override
    void setRequestHashCode(int hash) {
        requestHash = hash;
    }
    
    @Override
    int getRequestHashCode() {
        return requestHash;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order mirrors the Parcel constructor; changing one side without the other corrupts
        // unparcelling.
        dest.writeValue(companion);
        if (vastImpressions == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(vastImpressions);
        }
        if (trackingEvents == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(trackingEvents);
        }
        dest.writeByte((byte) (impressionReported ? 0x01 : 0x00));
        dest.writeByte((byte) (cached ? 0x01 : 0x00));
        dest.writeInt(requestHash);
    }
    
    /**
     * Parcelable requires this creator; it rebuilds through the Parcel constructor, which also
     * gives each instance fresh WebView clients.
     */
    public static final Parcelable.Creator<BannerAd> CREATOR = new Parcelable.Creator<BannerAd>() {
        @Override
        public BannerAd createFromParcel(Parcel in) {
            return new BannerAd(in);
        }
        
        @Override
        public BannerAd[] newArray(int size) {
            return new BannerAd[size];
        }
    };
}
