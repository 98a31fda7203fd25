/*
 * A RelativeLayout that fetches a banner ad through an AdRequest, renders its HTML or content URL
 * in a WebView, scales it to the measured view size and can refresh it on a timer. Control runs
 * from showAd to startAdRequest, then requestListener.onRequestFinished calls loadAd;
 * webViewClient.onPageFinished either uses the size the ad reports or injects a script whose
 * prompt webChromeClient catches, and both paths end in onBannerSizeDetermined, which zooms the
 * page, counts an impression and schedules the next refresh. The private State field drives these
 * steps, and refreshInterface maps it onto the visibility of the WebView, the capture view, the
 * click interceptor and a fallback banner from an additional ad network that is used when the
 * request fails. onMeasure records the target size and reports zero size unless a banner is on
 * screen, and a showAd call made before any size is known waits in WAITING until a measure pass
 * supplies one.
 */
package ru.prinotix.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.EnumSet;
import java.util.Locale;
import java.util.UUID;

import ru.prinotix.ads.openrtb.BannerSlot;

@SuppressLint("SetJavaScriptEnabled")
public class BannerAdView extends RelativeLayout {
    /**
     * What the view does after a tap that the ad accepted, that is, when ad.onClick returned true;
     * each constant implements onClick against the view.
     */
    public enum OnClickBehavior {
        DO_NOTHING {
            @Override
            void onClick(BannerAdView bannerView) {}
        },
        CLOSE_AD {
            @Override
            void onClick(BannerAdView bannerView) {
                // Stops loading, cancels any pending refresh and hides the banner and click
                // interceptor, leaving the view IDLE until showAd is called again.
                bannerView.resetState();
            }
        },
        REFRESH_AD {
            @Override
            void onClick(BannerAdView bannerView) {
                // refreshAd restarts the current request, so a banner shown through showAd(Ad),
                // which clears request, does nothing further on click.
                if (bannerView.request != null)
                    bannerView.refreshAd();
            }
        };

        abstract void onClick(BannerAdView bannerView);
    }

    /**
     * Message code for refreshHandler; the two bounds below are in milliseconds and are enforced
     * by checkRefreshInterval, where 0 disables refresh.
     */
    private static final int MESSAGE_REFRESH = 1;
    private static final long MIN_INTERVAL = 20000L;
    private static final long MAX_INTERVAL = 200000L;

    /**
     * Static and reassigned by every non-edit-mode constructor; it posts size results, resize
     * runnables and size rechecks to the main looper.
     */
    private static Handler mainThreadHandler;

    /**
     * A random UUID per instance unless setPlacementId replaces it; it is applied to the request
     * on each start and passed to ad.onImpression.
     */
    private String placementId;
    private AdRequest request;
    private BannerAd ad;
    private OnClickBehavior onClickBehavior;
    /**
     * Delivers MESSAGE_REFRESH after refreshInterval, which calls refreshAd on this view.
     */
    private RefreshHandler refreshHandler = new RefreshHandler(this);
    /**
     * Milliseconds between refreshes, 0 for none; showAd(long) stores the raw value, and
     * showAd(AdRequest, long) replaces it with the clamped one.
     */
    private long refreshInterval;
    private RelativeLayout webViewContainer;
    private WebView webView;
    private CaptureView captureView;
    private View clicksInterceptor;
    /**
     * Banner content size, -1 when unknown; pictureAvailable turns true in onBannerSizeDetermined
     * and false again in loadAd and resetState.
     */
    private int pictureWidth, pictureHeight;
    private boolean pictureAvailable;
    private State state = State.IDLE;

    /**
     * Measured size in pixels, -1 until onMeasure sees a nonzero measurement; showAd(long) waits
     * while either is -1.
     */
    private int targetViewWidth = -1, targetViewHeight = -1;
    /**
     * Upper bound on the zoom in resizeBanner, multiplied there by the display density.
     */
    private final float MAX_SCALE = 1.0f;

    /**
     * Taken from AdsManager at construction; while null, a failed request ends in FAILED with no
     * fallback.
     */
    private AdNetwork additionalAdNetwork;
    private AdNetwork.AdNetworkConfig additionalAdNetworkConfig;
    /**
     * Fallback banner view, found or created under the id android.R.id.custom and removed again by
     * ensureAdditionalAdBannerDoesntExist.
     */
    private View additionalAdBanner;

    private BannerAdViewListener listener;

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Only the two loading states react, so a page that finishes in any other state, for
            // example after resetState moved to IDLE, changes nothing.
            if (state == State.LOADING_BANNER || state == State.REFRESHING_BANNER) {
                AdsLog.v("Loaded banner");
                state = State.SHOWING_BANNER;

                // loadAd cleared pictureAvailable; when the ad supplied a size it is used
                // directly, otherwise the injected script measures the page and reports back
                // through onJsPrompt.
                if (!pictureAvailable) {
                    if (pictureWidth > 0 && pictureHeight > 0) {
                        // size is already known from the ad
                        onBannerSizeDetermined(pictureWidth, pictureHeight);
                    } else {
                        // we cannot determine size of banner, use javascript to get size
                        webView.loadUrl(getJavascriptCode());
                    }
                }

                // With the state now SHOWING_BANNER, a new measure pass lets onMeasure report the
                // real size instead of 0x0.
                requestLayout();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            AdsLog.v("On page error");

            // Errors outside the loading states are only logged; during a load they end in FAILED
            // and the listener gets the WebView's description.
            if (state == State.LOADING_BANNER || state == State.REFRESHING_BANNER) {
                AdsLog.v("Failed to load banner");
                state = State.FAILED;
                refreshInterface();
                if (listener != null)
                    listener.onLoadingFailed(BannerAdView.this, description);
            }
        }
    };

    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            // Only the prompt sent by getJavascriptCode is handled; "320,50" splits into "320" and
            // "50", while the -1 limit keeps a trailing empty part, so "320," yields two parts and
            // is rejected by the empty check.
            if ("HTMLOUT.gotContentSize".equals(message) && defaultValue != null) {
                String[] size = defaultValue.split(",", -1);
                if (size.length == 2
                        && !TextUtils.isEmpty(size[0]) && TextUtils.isDigitsOnly(size[0])
                        && !TextUtils.isEmpty(size[1]) && TextUtils.isDigitsOnly(size[1])) {
                    new JavaScriptInterface().gotContentSize(size[0], size[1]);
                }
            }
            // Returning true after cancelling tells the WebView the prompt was handled, so no
            // dialog appears for any prompt, recognized or not.
            result.cancel();
            return true;
        }
    };

    /**
     * A plain inner class called directly from onJsPrompt; it moves the size report to the main
     * thread before touching layout.
     */
    private class JavaScriptInterface {
        public void gotContentSize(final String width, final String height) {
            AdsLog.v("Banner content size: " + width + " x " + height);

            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // onJsPrompt only passes non-empty digit strings, so the null fallbacks of 10
                    // are not reached from that path.
                    onBannerSizeDetermined(width == null ? 10 : Integer.parseInt(width),
                            height == null ? 10 : Integer.parseInt(height));
                }
            });
        }
    }

    /**
     * Attached only to the current request; showAd and showAd(Ad) detach it from a replaced
     * request so late results cannot change this view.
     */
    private AdRequest.AdRequestListener requestListener = new AdRequest.AdRequestListener() {
        @Override
        public void onRequestStarted(AdRequest request) {
            AdsLog.v("Ad request started");

            if (listener != null)
                listener.onLoadingStarted(BannerAdView.this);
        }

        @Override
        public void onRequestFinished(AdRequest request, boolean successful) {
            AdsLog.v("Ad request finished");

            // A first load (SENDING_REQUEST) becomes LOADING_BANNER with nothing on screen; any
            // other state, such as REFRESHING_REQUEST from refreshAd, becomes REFRESHING_BANNER
            // and keeps the old banner drawn while the new one loads.
            if (successful) {
                ad = (BannerAd) request.getAd();
                if (state == State.SENDING_REQUEST) {
                    state = State.LOADING_BANNER;
                } else {
                    state = State.REFRESHING_BANNER;
                }
                loadAd();
            } else {
                // On failure the additional network, when configured, gets a chance before the
                // view gives up; showAdditionalAd sets LOADING_EXTERNAL itself.
                if (additionalAdNetwork != null) {
                    showAdditionalAd();
                } else {
                    state = State.FAILED;
                    if (listener != null)
                        listener.onLoadingFailed(BannerAdView.this, request.getErrorDescription());
                }
            }

            // Runs after both branches so the visibility of all layers matches whichever state was
            // just set.
            refreshInterface();
        }
    };

    public BannerAdView(Context context) {
        this(context,null,0);
    }

    public BannerAdView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    /**
     * CLOSE_AD is the default click behavior; in edit mode only a placeholder is built, so none of
     * the WebView, capture or interceptor fields exist there.
     */
    @SuppressWarnings({ "deprecation", "unused" })
    public BannerAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        onClickBehavior = OnClickBehavior.CLOSE_AD;

        if(isInEditMode()) {
            View fakeBackground = new View(context);
            fakeBackground.setBackgroundColor(Color.BLACK);
            addView(fakeBackground, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            TextView fakeText = new TextView(context);
            fakeText.setText("BannerAdView");
            fakeText.setGravity(Gravity.CENTER);
            fakeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
            fakeText.setTextColor(Color.WHITE);

            addView(fakeText, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        } else {
            // Set before any ad work because size results and layout runnables are posted through
            // it.
            mainThreadHandler = new Handler(Looper.getMainLooper());

            placementId = UUID.randomUUID().toString();

            webViewContainer = new RelativeLayout(context);
            LayoutParams params = new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT
            );
            addView(webViewContainer, params);

            webView = new WebView(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setWebViewClient(webViewClient);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebChromeClient(webChromeClient);
            webView.getSettings().setSupportZoom(false);
            // WebView app cache settings apply only when AdsManager provides a cache directory;
            // then cached content is used before the network.
            if (AdsManager.getInstance().getCacheDir() != null) {
                webView.getSettings().setAppCachePath(
                        AdsManager.getInstance().getCacheDir().getAbsolutePath());
                webView.getSettings().setAppCacheEnabled(true);
                webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            }
            // Returning true for ACTION_MOVE consumes drag events so the page cannot scroll, while
            // taps still reach the view.
            webView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // disable scrolling/flinging
                    return event.getAction() == MotionEvent.ACTION_MOVE;
                }
            });
            webView.setHorizontalScrollBarEnabled(false);
            webView.setVerticalScrollBarEnabled(false);

            params = new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT
            );
            params.addRule(CENTER_IN_PARENT);
            webViewContainer.addView(webView, params);

            // Added after webViewContainer so it is drawn above it; during a refresh it paints the
            // background and the container's current content over the loading page.
            captureView = new CaptureView(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                captureView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            params = new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT
            );
            addView(captureView, params);

            // Added last, so it lies on top of every other layer and receives taps over the whole
            // view; a tap acts only when an ad exists and ad.onClick returns true.
            clicksInterceptor = new View(context);
            clicksInterceptor.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ad != null && ad.onClick(getContext())) {
                        onClickBehavior.onClick(BannerAdView.this);
                        if (listener != null)
                            listener.onBannerClicked(BannerAdView.this, ad.getClickThroughUrl());
                    }
                }
            });
            addView(clicksInterceptor, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            // Removes and destroys any child already holding android.R.id.custom, so
            // ensureAdditionalAdBannerExists later starts from a new fallback view.
            if (AdsManager.getInstance().getAdditionalAdNetwork() != null) {
                additionalAdNetwork = AdsManager.getInstance().getAdditionalAdNetwork();
                additionalAdNetworkConfig = AdsManager.getInstance().getAdditionalAdNetworkConfig();

                ensureAdditionalAdBannerDoesntExist();
            }

            // The state is still IDLE here, so every layer starts hidden.
            refreshInterface();
        }
    }

    /**
     * Holds request, ad, state, refresh interval and click behavior across recreation; the Parcel
     * constructor must read the values in the same order writeToParcel writes them.
     */
    private static class SavedState extends BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Creator<BannerAdView.SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        AdRequest request;
        BannerAd ad;
        State state;
        long refreshInterval;
        OnClickBehavior onClickBehavior;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);

            // readValue needs a class loader able to build the stored types, so each value is read
            // with the loader of its own class.
            ClassLoader loader = AdRequest.class.getClassLoader();
            request = (AdRequest) in.readValue(loader);
            loader = Ad.class.getClassLoader();
            ad = (BannerAd) in.readValue(loader);
            loader = State.class.getClassLoader();
            state = (State) in.readValue(loader);
            refreshInterval = in.readLong();
            loader = OnClickBehavior.class.getClassLoader();
            onClickBehavior = (OnClickBehavior) in.readValue(loader);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            dest.writeValue(request);
            dest.writeValue(ad);
            dest.writeValue(state);
            dest.writeLong(refreshInterval);
            dest.writeValue(onClickBehavior);
        }
    }

    /**
     * Android saves view state only for views with an id, so this runs only when the view has one.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        AdsLog.v("Saving BannerAdView state");

        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);

        savedState.request = request;
        savedState.ad = ad;
        savedState.state = state;
        savedState.refreshInterval = refreshInterval;
        savedState.onClickBehavior = onClickBehavior;

        return savedState;
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onRestoreInstanceState(Parcelable in) {
        AdsLog.v("Restoring BannerAdView state");

        // State saved by something other than this class is handed to the superclass unchanged.
        if (!(in instanceof SavedState)) {
            super.onRestoreInstanceState(in);
            return;
        }
        SavedState ss = (SavedState) in;
        super.onRestoreInstanceState(ss.getSuperState());

        request = ss.request;
        ad = ss.ad;
        state = ss.state;
        refreshInterval = ss.refreshInterval;
        onClickBehavior = ss.onClickBehavior;

        // Requests still in flight, including those served by the external network, are restarted
        // with the listener attached to the restored request; the external banner is not restored,
        // and the view returns to SENDING_REQUEST.
        if (state == State.SENDING_REQUEST
            || state == State.REFRESHING_REQUEST
            || state == State.LOADING_EXTERNAL
            || state == State.SHOWING_EXTERNAL) {
            // the request was not completed before saving, resend it
            request.addAdRequestListener(requestListener);
            startAdRequest();
            state = State.SENDING_REQUEST;
        } else if (state == State.LOADING_BANNER || state == State.REFRESHING_BANNER) {
            loadAd();
        } else if (state == State.SHOWING_BANNER) {
            state = State.LOADING_BANNER;
            loadAd();
        }

        refreshInterface();
    }

    /**
     * Reuses a child that already has android.R.id.custom, otherwise asks the network for a view
     * sized to the current target, which is still -1 before the first measure; the new view starts
     * GONE.
     */
    private void ensureAdditionalAdBannerExists() {
        if (additionalAdNetwork == null || additionalAdBanner != null) {
            return;
        }

        additionalAdBanner = findViewById(android.R.id.custom);
        if (additionalAdBanner == null) {
            additionalAdBanner = additionalAdNetwork.createBannerView(additionalAdNetworkConfig, getContext(), targetViewWidth, targetViewHeight);
            additionalAdBanner.setId(android.R.id.custom);
            additionalAdBanner.setVisibility(GONE);
            addView(additionalAdBanner, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Looks the view up by id when the field is empty, then removes it from the layout and lets
     * the network release it.
     */
    private void ensureAdditionalAdBannerDoesntExist() {
        if (additionalAdNetwork != null) {
            if (additionalAdBanner == null)
                additionalAdBanner = findViewById(android.R.id.custom);

            if (additionalAdBanner != null) {
                removeView(additionalAdBanner);
                additionalAdNetwork.destroy(additionalAdNetworkConfig, additionalAdBanner);
                additionalAdBanner = null;
            }
        }
    }

    private void ensureAdditionalAdBannerHidden() {
        if (additionalAdBanner != null) {
            additionalAdBanner.setVisibility(GONE);
        }
    }

    /**
     * Creates the fallback view, switches to LOADING_EXTERNAL and asks the network to fill it
     * using the failed request's bid request; the callback moves on to SHOWING_EXTERNAL or FAILED.
     */
    private void showAdditionalAd() {
        ensureAdditionalAdBannerExists();

        state = State.LOADING_EXTERNAL;
        refreshInterface();

        if (listener != null)
            listener.onLoadingStarted(BannerAdView.this);

        AdsLog.d("No banner ad from PrinoTix, loading from " + additionalAdNetwork.toString());

        AdNetwork.UnifiedAdListener callback = new AdNetwork.UnifiedAdListener() {
            @Override
            public void onLoadingFinished(View bannerView) {
                AdsLog.d("Displaying banner from " + additionalAdNetwork.toString());

                state = State.SHOWING_EXTERNAL;
                refreshInterface();

                if (listener != null)
                    listener.onBannerDisplayed(BannerAdView.this);
            }

            @Override
            public void onLoadingFailed(View bannerView, String errorDescription) {
                AdsLog.d("Cannot load banner from " + additionalAdNetwork.toString()
                        + ", error: " + errorDescription);

                state = State.FAILED;
                refreshInterface();
                if (listener != null)
                    listener.onLoadingFailed(BannerAdView.this, errorDescription);
            }

            @Override
            public void onBannerClicked(View bannerView) {
                if (listener != null)
                    listener.onBannerClicked(BannerAdView.this, "");
            }
        };

        additionalAdNetwork.showAd(additionalAdNetworkConfig, additionalAdBanner, request.getBidRequest(), callback);
    }

    /**
     * Picks the zoom that fits the picture into the target without exceeding one CSS pixel per dp:
     * target 720x100 px, picture 320x50, density 2 gives scaleX 2.25, scaleY 2, scale 2, body zoom
     * 1.0, size 640x100.
     */
    private void resizeBanner() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;

        float scaleX = (float) targetViewWidth / pictureWidth;
        float scaleY = (float) targetViewHeight / pictureHeight;
        float scale = Math.min(scaleX, scaleY);

        // limit upscaling to MAX_SCALE
        scale = Math.min(scale, MAX_SCALE * density);

        // zoom is applied to the html body, so the display density is divided out
        float htmlBodyScale = scale / density;

        AdsLog.v("Html body scale: " + htmlBodyScale);

        LayoutParams params = (LayoutParams) webView.getLayoutParams();
        // Math.ceil rounds the scaled picture up and the target caps it, so a layout size never
        // exceeds the view.
        params.width = (int) Math.min(targetViewWidth, Math.ceil(pictureWidth * scale));
        params.height = (int) Math.min(targetViewHeight, Math.ceil(pictureHeight * scale));

        // shrink by one dp on each side that does not fill the target size
        if (params.width == targetViewWidth && params.height < targetViewHeight) {
            // The compound subtraction truncates to int: at density 1.5 a height of 100 becomes
            // 98.
            params.height -= 1.0f * density;
        }

        // In the 720x100 example the height fills the target and the width of 640 does not, so the
        // width becomes 638.
        if (params.height == targetViewHeight && params.width < targetViewWidth) {
            params.width -= 1.0f * density;
        }

        // Runs after the two tests above, yet each side still shrinks at most once, since those
        // branches only fire when one side equals the target.
        if (params.width < targetViewWidth && params.height < targetViewHeight) {
            params.width -= 1.0f * density;
            params.height -= 1.0f * density;
        }

        AdsLog.v("Width diag: pic:" + pictureWidth + " scale:" + scaleX + " final:" + params.width + " max:" + targetViewWidth);
        AdsLog.v("Height diag: pic:" + pictureHeight + " scale:" + scaleY + " final:" + params.height + " max:" + targetViewHeight);

        // Locale.US keeps a decimal point in the number, since some locales would format 1.0 as
        // "1,0" and break the script.
        webView.loadUrl(String.format(Locale.US, "javascript:document.body.style.zoom = %f;", htmlBodyScale));
    }

    /**
     * Reached from onPageFinished or the script report; it needs a non-null ad and repeats for
     * each load and refresh, so each shown banner counts one impression.
     */
    private void onBannerSizeDetermined(int width, int height) {
        pictureWidth = width;
        pictureHeight = height;
        pictureAvailable = true;
        resizeBanner();

        webView.requestLayout();

        // force refresh layout to handle dynamic banner size
        postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshInterface();
                requestLayout();
            }
        }, 500);

        ad.onImpression(placementId);

        // The timer starts only once a banner is on screen, and removing queued messages first
        // keeps a single refresh pending.
        if (refreshInterval > 0) {
            refreshHandler.removeMessages(MESSAGE_REFRESH);
            refreshHandler.sendEmptyMessageDelayed(MESSAGE_REFRESH, refreshInterval);
        }

        if (listener != null)
            listener.onBannerDisplayed(BannerAdView.this);
    }

    // measures the largest child of the page body and reports it through a prompt handled by webChromeClient
    private String getJavascriptCode() {
        StringBuilder b = new StringBuilder();

        b.append("javascript:(function() { ");
        b.append("\tvar child = document.body.firstChild;");
        b.append("\tvar width = 0;");
        b.append("\tvar height = 0;");
        // Only top-level nodes of the body are measured; width and height maxima may come from
        // different children, and text nodes have no offset size, so their comparisons are false
        // and they are skipped.
        b.append("\twhile (child) {");
        b.append("\t\tif (child.offsetWidth > width)");
        b.append("\t\t\twidth = child.offsetWidth;");
        b.append("\t\tif (child.offsetHeight > height)");
        b.append("\t\t\theight = child.offsetHeight;");
        b.append("\t\tchild = child.nextSibling;");
        b.append("\t}");
        // prompt is the channel back to Java; webChromeClient.onJsPrompt matches this exact
        // message and parses the "width,height" value.
        b.append("\tprompt('HTMLOUT.gotContentSize', width + ',' + height);");
        b.append("})()");

        return b.toString();
    }

    /**
     * Turns a MESSAGE_REFRESH message into a refreshAd call on the view; other message codes are
     * ignored.
     */
    private static class RefreshHandler extends WeakReferenceHandler<BannerAdView> {
        public RefreshHandler(BannerAdView reference) {
            super(reference);
        }

        @Override
        protected void handleMessage(BannerAdView object, Message msg) {
            if (msg.what == MESSAGE_REFRESH) {
                object.refreshAd();
            }
        }
    }

    /**
     * Negative values become 0 and nonzero values are clamped: 5000 becomes 20000, 300000 becomes
     * 200000, and 60000 stays.
     */
    private static long checkRefreshInterval(long interval) {
        if (interval < 0) {
            AdsLog.w("Got refresh interval = " + interval + ", assuming 0 was passed");
            interval = 0;
        }
        if (interval == 0) {
            // ok
        } else if (interval < MIN_INTERVAL) {
            AdsLog.w("Invalid refresh interval = " + interval + ", interval must be at least "
                    + MIN_INTERVAL + "ms; assuming interval = " + MIN_INTERVAL);
            interval = MIN_INTERVAL;
        } else if (interval > MAX_INTERVAL) {
            AdsLog.w("Invalid refresh interval = " + interval + ", interval must be at most "
                    + MAX_INTERVAL + "ms; assuming interval = " + MAX_INTERVAL);
            interval = MAX_INTERVAL;
        }
        return interval;
    }

    public void showAd() {
        showAd(0);
    }

    /**
     * Cancels any pending refresh; once both target dimensions are known it builds a request at
     * that size, otherwise it enters WAITING and onMeasure posts recheckSize to retry.
     */
    public void showAd(long refreshInterval) {
        refreshHandler.removeMessages(MESSAGE_REFRESH);
        this.refreshInterval = refreshInterval;

        if (targetViewWidth != -1 && targetViewHeight != -1) {
            showAd(targetViewWidth, targetViewHeight, refreshInterval);
        } else {
            state = State.WAITING;
        }
    }


    public void showAd(int width, int height) {
        showAd(width, height, 0);
    }

    /**
     * Builds a banner AdRequest for exactly the given size and hands it to the request overload.
     */
    public void showAd(int width, int height, long refreshInterval) {
        AdRequest request = new AdRequest(AdRequest.AdType.BANNER, width, height);
        showAd(request, refreshInterval);
    }

    /**
     * Posted after each measure pass while WAITING and reissues showAd(long) with the stored
     * interval once both target dimensions are set.
     */
    private Runnable recheckSize = new Runnable() {
        @Override
        public void run() {
            if (state == State.WAITING) {
                if (targetViewWidth != -1 && targetViewHeight != -1) {
                    showAd(refreshInterval);
                }
            }
        }
    };

    /**
     * Requires a non-null request; the placement id is set on every start, so setPlacementId
     * affects the next request or refresh.
     */
    private void startAdRequest() {
        request.setPlacementId(placementId);
        request.start();
    }

    public void showAd(AdRequest request) {
        showAd(request, 0);
    }

    /**
     * Rejects requests without exactly one slot or whose slot is not a BannerSlot, before any
     * state is changed.
     */
    public void showAd(AdRequest request, long refreshInterval) throws IllegalArgumentException {
        if (request.getSlots().size() != 1) {
            throw new IllegalArgumentException(
                    "Request must contain exactly 1 slot. Perform request manually and call showAd(Ad)");
        }

        if (!(request.getSlots().get(0) instanceof BannerSlot)) {
            throw new IllegalArgumentException(
                    "Request must contain BannerSlot, not " + request.getSlots().get(0).getClass().getSimpleName());
        }

        // Clears any pending refresh message and the old banner before the new request replaces
        // the old one, which may still be running and no longer reports here.
        resetState();

        this.refreshInterval = checkRefreshInterval(refreshInterval);
        if (this.request != null)
            this.request.removeAdRequestListener(requestListener);
        this.request = request;
        this.request.addAdRequestListener(requestListener);

        // A request that already finished successfully is shown without starting it again; any
        // other, including a finished failed one, is started.
        if (request.isFinished() && request.isSuccessful()) {
            ad = (BannerAd) request.getAd();
            state = State.LOADING_BANNER;

            if (listener != null)
                listener.onLoadingStarted(BannerAdView.this);

            loadAd();
        } else {
            startAdRequest();
            state = State.SENDING_REQUEST;
        }

        refreshInterface();
    }

    /**
     * Rejects anything but a BannerAd before changing state; a directly supplied ad never
     * refreshes, because the interval is set to 0 and no request remains.
     */
    public void showAd(Ad ad) throws IllegalArgumentException {
        if (!(ad instanceof BannerAd)) {
            throw new IllegalArgumentException("BannerAdView expects BannerAd, " + ad.getClass().getSimpleName() + " passed");
        }

        resetState();

        this.refreshInterval = 0;
        // A direct ad has no request: an earlier one neither reports here nor is refreshed.
        if (request != null)
            request.removeAdRequestListener(requestListener);
        request = null;

        this.ad = (BannerAd) ad;
        this.state = State.LOADING_BANNER;

        refreshInterface();

        if (listener != null)
            listener.onLoadingStarted(BannerAdView.this);

        loadAd();
    }

    /**
     * Refreshes only with an active connection; when offline nothing is requested and no new timer
     * is set, so periodic refresh stops until showAd is called again.
     */
    private void refreshAd() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();

        if (ni != null && ni.isConnected()) {
            startAdRequest();
            state = State.REFRESHING_REQUEST;

            // Redraws the capture view from the current banner before showing it, so the old
            // picture stays on screen while the request runs.
            captureView.invalidate();
            captureView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs an ad; the ad's size for the current target is used when both values are positive,
     * otherwise -1 marks the size as unknown for onPageFinished.
     */
    private void loadAd() {
        if (ad == null) throw new NullPointerException();

        pictureAvailable = false;

        // will set respective values in onBannerSizeDetermined
        if (ad.getWidth(targetViewWidth) > 0 && ad.getHeight(targetViewHeight) > 0) {
            pictureWidth = ad.getWidth(targetViewWidth);
            pictureHeight = ad.getHeight(targetViewHeight);
        } else {
            pictureWidth = -1;
            pictureHeight = -1;
        }

        // Clears the previous page so it is not shown under the new content while it loads.
        webView.clearView();

        // Inline HTML content takes precedence; the content URL is loaded only when the content is
        // empty.
        if (!TextUtils.isEmpty(ad.getContent())) {
            AdsLog.v("Loading banner: " + ad.getContent());
            webView.loadDataWithBaseURL("http://mobile.ads.example/", ad.getContent(), "text/html", "UTF-8", null);
        } else {
            AdsLog.v("Loading banner from url: " + ad.getContentUrl());
            webView.loadUrl(ad.getContentUrl());
        }

        webView.requestLayout();
    }

    /**
     * Leaves ad, request, listener and the external banner alone; it only cancels the refresh,
     * forgets the picture size and restores the WebView to full-size, hidden layout.
     */
    private void resetState() {
        refreshHandler.removeMessages(MESSAGE_REFRESH);
        state = State.IDLE;
        pictureAvailable = false;
        pictureWidth = -1;
        pictureHeight = -1;
        webView.stopLoading();
        webView.setVisibility(View.INVISIBLE);
        LayoutParams params = (LayoutParams) webView.getLayoutParams();
        params.width = LayoutParams.MATCH_PARENT;
        params.height = LayoutParams.MATCH_PARENT;
        webView.requestLayout();
        clicksInterceptor.setVisibility(View.INVISIBLE);
        requestLayout();
    }


    /**
     * Hides the fallback banner first, so only SHOWING_EXTERNAL leaves it visible; each case then
     * sets the three layers this view owns.
     */
    private void refreshInterface() {
        AdsLog.v("Refreshing banner view for state " + state);

        ensureAdditionalAdBannerHidden();

        switch (state) {
            case IDLE:
            case FAILED:
                // IDLE -> nothing is shown

                webView.setVisibility(View.INVISIBLE);
                clicksInterceptor.setVisibility(View.INVISIBLE);
                captureView.setVisibility(View.INVISIBLE);
                break;

            case WAITING:
                // WAITING -> the target size is not known yet

                webView.setVisibility(View.INVISIBLE);
                clicksInterceptor.setVisibility(View.INVISIBLE);
                captureView.setVisibility(View.INVISIBLE);
                break;

            case LOADING_BANNER:
            case SENDING_REQUEST:
                // LOADING_* -> nothing is shown until the banner is ready

                webView.setVisibility(View.INVISIBLE);
                clicksInterceptor.setVisibility(View.INVISIBLE);
                captureView.setVisibility(View.INVISIBLE);
                break;

            case REFRESHING_BANNER:
            case REFRESHING_REQUEST:
                // REFRESHING_* -> keep the current banner drawn through the capture view

                webView.setVisibility(View.VISIBLE);
                clicksInterceptor.setVisibility(View.VISIBLE);
                captureView.setVisibility(View.VISIBLE);
                break;

            case SHOWING_BANNER:
                // SHOWING_* -> show the picture once its size is known

                webView.setVisibility(pictureAvailable ? View.VISIBLE : View.INVISIBLE);
                // In SHOWING_BANNER taps are caught only when the ad has a click-through URL.
                clicksInterceptor.setVisibility(TextUtils.isEmpty(ad.getClickThroughUrl()) ?
                        View.INVISIBLE : View.VISIBLE);
                captureView.setVisibility(View.INVISIBLE);
                break;

            case LOADING_EXTERNAL:
                webView.setVisibility(View.INVISIBLE);
                clicksInterceptor.setVisibility(View.INVISIBLE);
                captureView.setVisibility(View.INVISIBLE);
                break;

            case SHOWING_EXTERNAL:
                webView.setVisibility(View.INVISIBLE);
                clicksInterceptor.setVisibility(View.INVISIBLE);
                captureView.setVisibility(View.INVISIBLE);
                additionalAdBanner.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * The refreshing states count as showing because the previous banner remains on screen through
     * the capture view.
     */
    public boolean isShowingAd() {
        return EnumSet.of(
                State.REFRESHING_BANNER,
                State.REFRESHING_REQUEST,
                State.SHOWING_BANNER,
                State.SHOWING_EXTERNAL).contains(state);
    }

    /**
     * The refreshing states also count here, so both methods return true during a refresh; WAITING
     * counts as loading.
     */
    public boolean isLoadingAd() {
        return EnumSet.of(
                State.REFRESHING_BANNER,
                State.REFRESHING_REQUEST,
                State.SENDING_REQUEST,
                State.LOADING_BANNER,
                State.LOADING_EXTERNAL,
                State.WAITING).contains(state);
    }

    /**
     * Only a shrink in either dimension while an external banner is loading or shown resets the
     * view and destroys that banner, so a later one is created at the new size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (oldw > 0 && oldh > 0 && (w < oldw || h < oldh) &&
                (state == State.LOADING_EXTERNAL || state == State.SHOWING_EXTERNAL)) {
            // banner size decreased, destroy external banner view
            AdsLog.w("Banner size decreased, destroying external banner view...");

            resetState();

            ensureAdditionalAdBannerDoesntExist();

            // The layout request is posted so it runs after the current size change instead of
            // during it.
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    /**
     * Posted from onMeasure when the target size changes; it resizes only while a sized banner is
     * showing and both target dimensions are known.
     */
    private Runnable resizeBanner = new Runnable() {
        @Override
        public void run() {
            if (state == State.SHOWING_BANNER && pictureWidth > 0 && pictureHeight > 0 && targetViewWidth != -1 && targetViewHeight != -1) {
                resizeBanner();
            }
        }
    };

    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Explicit sizes act as minimums and WRAP_CONTENT becomes a fixed default: on a phone at
     * density 2, width WRAP_CONTENT gives 640 px, and an AT_MOST spec of 1080 is reduced to 640.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minWidth = Integer.MIN_VALUE;
        int minHeight = Integer.MIN_VALUE;

        ViewGroup.LayoutParams params = getLayoutParams();

        if (params.width > 0) {
            minWidth = params.width;
        } else if (params.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            if (AdsManager.getInstance().isTablet())
                minWidth = dpToPx(768);
            else
                minWidth = dpToPx(320);
        }

        if (params.height > 0) {
            minHeight = params.height;
        } else if (params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            if (AdsManager.getInstance().isTablet())
                minHeight = dpToPx(90);
            else
                minHeight = dpToPx(50);
        }

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (widthSize < minWidth) {
            widthSize = minWidth;
            // A spec smaller than the minimum, such as UNSPECIFIED with size 0, is raised to the
            // minimum and made EXACTLY so children are measured at that size.
            if (widthMode == MeasureSpec.UNSPECIFIED)
                widthMode = MeasureSpec.EXACTLY;
        }

        if (params.width == ViewGroup.LayoutParams.WRAP_CONTENT && widthSize > minWidth)
            widthSize = minWidth;

        if (heightSize < minHeight) {
            heightSize = minHeight;
            if (heightMode == MeasureSpec.UNSPECIFIED)
                heightMode = MeasureSpec.EXACTLY;
        }

        if (params.height == ViewGroup.LayoutParams.WRAP_CONTENT && heightSize > minHeight)
            heightSize = minHeight;

        super.onMeasure(
                MeasureSpec.makeMeasureSpec(widthSize, widthMode),
                MeasureSpec.makeMeasureSpec(heightSize, heightMode)
        );

        int oldTargetWidth = targetViewWidth;
        int oldTargetHeight = targetViewHeight;

        // Zero measurements are ignored, so the targets keep their last nonzero values and stay -1
        // until one arrives.
        if (getMeasuredWidth() != 0)
            targetViewWidth = getMeasuredWidth();
        if (getMeasuredHeight() != 0)
            targetViewHeight = getMeasuredHeight();

        if (oldTargetWidth != targetViewWidth || oldTargetHeight != targetViewHeight) {
            AdsLog.v("Changing banner target size from: " + oldTargetWidth + "x" + oldTargetHeight + " to: " + targetViewWidth + "x" + targetViewHeight);

            // Removing the queued runnable before posting keeps a single resize pending however
            // many measure passes occur.
            if (state == State.SHOWING_BANNER) {
                mainThreadHandler.removeCallbacks(resizeBanner);
                mainThreadHandler.post(resizeBanner);
            }
        }

        // The children were already measured at full size above and the target recorded; only the
        // reported size drops to 0x0, collapsing the view until a banner is on screen.
        if (!EnumSet.of(State.SHOWING_BANNER, State.REFRESHING_BANNER, State.REFRESHING_REQUEST, State.SHOWING_EXTERNAL).contains(state)
                && !isInEditMode()) {
            setMeasuredDimension(0, 0);
        }

        if (state == State.WAITING) {
            mainThreadHandler.removeCallbacks(recheckSize);
            mainThreadHandler.post(recheckSize);
        }
    }

    public Ad getAd() {
        return ad;
    }

    public String getPlacementId() {
        return placementId;
    }

    /**
     * Sets placement id to be passed to Ad Server
     *
     * Using placement id allows to track how many times ad has been shown on the same place,
     * or how many times it has been clicked.
     *
     * placementId can be set to any value you like.
     *
     * If placementId is not set, it's value is assigned automatically, guaranteeing uniqueness
     * for each instance of AdView.
     *
     * There is no guarantees that placement id has valid value; it is just been passed to Ad Server.
     *
     * Must be set before calling showAd.
     *
     * @param placementId name of the placement
     */
    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public OnClickBehavior getOnClickBehavior() {
        return onClickBehavior;
    }

    /**
     * Null is rejected because the click handler calls onClick on this value without a check.
     */
    public void setOnClickBehavior(OnClickBehavior onClickBehavior) {
        if (onClickBehavior == null) {
            throw new NullPointerException("Null behavior is not allowed, did you mean OnClickBehavior.DO_NOTHING?");
        }

        this.onClickBehavior = onClickBehavior;
    }

    public BannerAdViewListener getBannerAdViewListener() {
        return listener;
    }

    public void setBannerAdViewListener(BannerAdViewListener listener) {
        this.listener = listener;
    }

    private class CaptureView extends View {
        public CaptureView(Context context) {
            super(context);
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
        }

        /**
         * Paints the layout background and then the WebView container into this view's canvas,
         * reproducing the banner as it was at the last invalidate.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            Drawable background = BannerAdView.this.getBackground();
            if (background != null) {
                background.draw(canvas);
            }
            BannerAdView.this.webViewContainer.draw(canvas);
        }
    }

    /**
     * Receives stage callbacks for both the ad request banner and the external fallback; external
     * clicks report an empty URL.
     */
    public interface BannerAdViewListener {
        public void onLoadingStarted(BannerAdView bannerView);
        public void onBannerDisplayed(BannerAdView bannerView);
        public void onLoadingFailed(BannerAdView bannerView, String errorDescription);
        public void onBannerClicked(BannerAdView bannerView, String clickThroughUrl);
    }

    /**
     * showAd moves IDLE or WAITING to SENDING_REQUEST or LOADING_BANNER, onPageFinished ends
     * loading in SHOWING_BANNER, and refreshAd moves to REFRESHING_REQUEST then REFRESHING_BANNER.
     */
    private enum State {
        IDLE,                   // nothing happens
        WAITING,                // waiting for layout to determine target view size
        SENDING_REQUEST,        // sending ad request
        REFRESHING_REQUEST,     // sending ad request
        LOADING_BANNER,         // trying to load the banner
        REFRESHING_BANNER,      // trying to load the banner while old one is still displayed
        SHOWING_BANNER,         // banner loaded and displayed
        FAILED,                 // failed to load banner
        LOADING_EXTERNAL,       // loading banner from the additional ad network
        SHOWING_EXTERNAL,       // showing banner from the additional ad network
    }
}
