/*
 * Full-screen activity that shows one banner ad on a dark background. The static show overloads
 * start it with no extra, with an AdRequest holding exactly one BannerSlot, or with a BannerAd.
 * onCreate reads whichever extra is present and hands it to BannerAdView.showAd. The listener
 * switches between the spinner and the banner and finishes the activity when loading fails or the
 * banner is clicked. The loading flag it keeps is what onBackPressed checks.
 */
package ru.prinotix.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import ru.prinotix.ads.openrtb.BannerSlot;

public class InterstitialBannerActivity extends Activity {

    /**
     * onCreate checks the request extra first, so if an intent carries both keys, the request is
     * used.
     */
    public static final String INTENT_PARAM_AD_REQUEST = "ad_request";
    public static final String INTENT_PARAM_AD = "ad";

    /**
     * With no extras, onCreate calls showAd() without arguments.
     */
    public static void show(Context packageContext) {
        Intent intent = new Intent(packageContext, InterstitialBannerActivity.class);
        packageContext.startActivity(intent);
    }

    /**
     * Checks run before the activity starts; for example, a request with two slots, or one slot
     * that is not a BannerSlot, throws here and nothing is launched.
     */
    public static void show(Context packageContext, AdRequest request) throws IllegalArgumentException {
        if (request.getSlots().size() != 1) {
            throw new IllegalArgumentException("Request must contain exactly 1 slot. Perform request manually and call showAd(Ad)");
        }
        if (!(request.getSlots().get(0) instanceof BannerSlot)) {
            throw new IllegalArgumentException("Request must contain BannerSlot, not " + request.getSlots().get(0).getClass().getSimpleName());
        }

        Intent intent = new Intent(packageContext, InterstitialBannerActivity.class);
        intent.putExtra(INTENT_PARAM_AD_REQUEST, request);
        packageContext.startActivity(intent);
    }

    /**
     * Only BannerAd instances are accepted, so onCreate never receives another kind of ad.
     */
    public static void show(Context packageContext, Ad ad) throws IllegalArgumentException {
        if (!(ad instanceof BannerAd)) {
            throw new IllegalArgumentException("InterstitialBannerActivity expects BannerAd, " + ad.getClass().getSimpleName() + " passed");
        }
        Intent intent = new Intent(packageContext, InterstitialBannerActivity.class);
        intent.putExtra(INTENT_PARAM_AD, ad);
        packageContext.startActivity(intent);
    }

    private BannerAdView bannerView;
    private ProgressBar loadingIndicator;
    /**
     * True from onCreate until the banner is displayed or loading fails.
     */
    private boolean loading;
    /**
     * Start time in ms of the 10 s window in which back is ignored.
     */
    private long launchTime;
    private BannerAdView.BannerAdViewListener adViewListener = new BannerAdView.BannerAdViewListener() {
        @Override
        public void onLoadingStarted(BannerAdView view) {
            // The banner stays hidden and the spinner shows until onBannerDisplayed swaps them.
            bannerView.setVisibility(View.INVISIBLE);
            loadingIndicator.setVisibility(View.VISIBLE);
            loading = true;
        }

        @Override
        public void onLoadingFailed(BannerAdView view, String errorDescription) {
            loading = false;
            // A failed load closes the interstitial, because there is nothing to show.
            finish();
        }

        @Override
        public void onBannerDisplayed(BannerAdView view) {
            loading = false;
            bannerView.setVisibility(View.VISIBLE);
            loadingIndicator.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onBannerClicked(BannerAdView view, String url) {
            // A click closes the interstitial; the url is not used here.
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RelativeLayout root = new RelativeLayout(this);
        root.setBackgroundResource(android.R.color.background_dark);

        setContentView(root);

        bannerView = new BannerAdView(this);
        bannerView.setBannerAdViewListener(adViewListener);
        // The banner starts hidden so nothing partial shows before onBannerDisplayed.
        bannerView.setVisibility(View.INVISIBLE);
        root.addView(bannerView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        loadingIndicator = new ProgressBar(this, null, android.R.attr.progressBarStyle);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.addView(loadingIndicator, params);
        loadingIndicator.setVisibility(View.INVISIBLE);

        Intent intent = getIntent();
        if (intent.hasExtra(INTENT_PARAM_AD_REQUEST)) {
            AdRequest request = intent.getParcelableExtra(INTENT_PARAM_AD_REQUEST);
            bannerView.showAd(request);
        } else if (intent.hasExtra(INTENT_PARAM_AD)) {
            Ad ad =  intent.getParcelableExtra(INTENT_PARAM_AD);
            bannerView.showAd(ad);
        } else {
            bannerView.showAd();
        }

        // Set after showAd so that back is blocked from launch.
        loading = true;
        launchTime = System.currentTimeMillis();
    }

    // While loading, back is ignored for the first 10 seconds
    @Override
    public void onBackPressed() {
        // Example: while still loading, back at 4 s is ignored and back at 12 s closes; once the
        // banner is shown, back closes at once.
        if (loading) {
            long now = System.currentTimeMillis();
            if (now - launchTime > 10000L) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }
}
