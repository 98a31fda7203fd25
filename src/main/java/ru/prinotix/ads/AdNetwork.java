/*
 * Lists the supported ad networks, currently only AdMob, as enum constants that each know their
 * config class and implement a three-step banner lifecycle. A caller creates the banner view with
 * createBannerView, passes that same view to showAd with an OpenRTB bid request, and finally
 * releases it with destroy. showAd turns the bid request's targeting data into the network's own
 * request. Network callbacks are passed on as UnifiedAdListener events, so callers handle one set
 * of events whatever the network.
 */
package ru.prinotix.ads;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.view.View;

import com.google.ads.AdSize;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import ru.prinotix.ads.openrtb.BidRequest;
import ru.prinotix.ads.openrtb.User;

/**
 * Represents available ad networks. For each network, there has to be also {@link AdNetworkConfig}
 * subclass holding at least all information required for sending bid request and possibility to
 * display banner, e.g. publisher ID from AdMob.
 */
public enum AdNetwork {

    ADMOB(AdMobConfig.class) {
        // context must be an Activity, because it is cast to Activity for the view constructor.
        // Pixel sizes are converted to dp and compared with the standard sizes in order: BANNER,
        // IAB_MRECT, IAB_BANNER, then IAB_LEADERBOARD. The first exact match on both width and
        // height is used.
        @Override
        View createBannerView(AdNetworkConfig config, Context context, int width, int height) {
            AdsLog.d("AdMob: creating view");
            Resources res = context.getResources();
            AdSize adSize;
            if (Appearance.pxToDp(res, width) == AdSize.BANNER.getWidth() && Appearance.pxToDp(res, height) == AdSize.BANNER.getHeight()) {
                AdsLog.v("AdMob: selecting banner size BANNER");
                adSize = AdSize.BANNER;
            } else if (Appearance.pxToDp(res, width) == AdSize.IAB_MRECT.getWidth() && Appearance.pxToDp(res, height) == AdSize.IAB_MRECT.getHeight()) {
                AdsLog.v("AdMob: selecting banner size IAB_MRECT");
                adSize = AdSize.IAB_MRECT;
            } else if (Appearance.pxToDp(res, width) == AdSize.IAB_BANNER.getWidth() && Appearance.pxToDp(res, height) == AdSize.IAB_BANNER.getHeight()) {
                AdsLog.v("AdMob: selecting banner size IAB_BANNER");
                adSize = AdSize.IAB_BANNER;
            } else if (Appearance.pxToDp(res, width) == AdSize.IAB_LEADERBOARD.getWidth() && Appearance.pxToDp(res, height) == AdSize.IAB_LEADERBOARD.getHeight()) {
                AdsLog.v("AdMob: selecting banner size IAB_LEADERBOARD");
                adSize = AdSize.IAB_LEADERBOARD;
            } else {
                // With no standard match, a width equal to the full display width in pixels
                // becomes AdSize.FULL_WIDTH; any other width keeps its dp value. Heights in
                // [32,50), [50,90) and [90,140) snap down to 32, 50 or 90, so 75 dp becomes 50.
                // Heights under 32, or 140 and up, are kept as they are.
                int bannerWidth = width == res.getDisplayMetrics().widthPixels ? AdSize.FULL_WIDTH : Appearance.pxToDp(res, width);
                int bannerHeight = Appearance.pxToDp(res, height);
                if (bannerHeight >= 32 && bannerHeight < 50) {
                    bannerHeight = 32;
                } else if (bannerHeight >= 50 && bannerHeight < 90) {
                    bannerHeight = 50;
                } else if (bannerHeight >= 90 && bannerHeight < 140) {
                    bannerHeight = 90;
                }
                adSize = new AdSize(bannerWidth, bannerHeight);
                AdsLog.v("AdMob: selecting banner size custom: " + bannerWidth + " x " + bannerHeight);
            }

            return new com.google.ads.AdView((Activity) context, adSize,
                    ((AdMobConfig) config).getPublisherId());
        }

        // bannerView must be the AdView that createBannerView returned for this network, since it
        // is cast back here.
        @Override
        void showAd(AdNetworkConfig config, View bannerView, BidRequest bidRequest, final UnifiedAdListener listener) {
            com.google.ads.AdRequest adRequest = new com.google.ads.AdRequest();
            // Keywords from the app, its content and the user are merged into a TreeSet, which
            // drops duplicates and sorts them.
            Set<String> keywords = new TreeSet<String>();
            keywords.addAll(bidRequest.getApp().getKeywords());
            keywords.addAll(bidRequest.getApp().getContent().getKeywords());
            keywords.addAll(bidRequest.getUser().getKeywords());
            adRequest.addKeywords(keywords);
            List<String> testDevices = ((AdMobConfig) config).getTestDevices();
            if (testDevices != null) {
                for (String testDevice : testDevices) {
                    adRequest.addTestDevice(testDevice);
                }
            }
            // A year of birth is sent only when it is positive, as the first of February of that
            // year.
            if (bidRequest.getUser().getYearOfBirth() > 0) {
                Calendar birthdayCalendar = new GregorianCalendar(
                        bidRequest.getUser().getYearOfBirth(), Calendar.FEBRUARY, 1);
                adRequest.setBirthday(birthdayCalendar);
            }
            User.Gender gender = bidRequest.getUser().getGender();
            // Gender is set only when present, and OTHER maps to UNKNOWN.
            if (gender != null) {
                com.google.ads.AdRequest.Gender admobGender = com.google.ads.AdRequest.Gender.UNKNOWN;
                switch (gender) {
                    case FEMALE:
                        admobGender = com.google.ads.AdRequest.Gender.FEMALE;
                        break;
                    case MALE:
                        admobGender = com.google.ads.AdRequest.Gender.MALE;
                        break;
                    case OTHER:
                        admobGender = com.google.ads.AdRequest.Gender.UNKNOWN;
                        break;
                }
                adRequest.setGender(admobGender);
            }
            Location location = bidRequest.getUserLocation();
            if (location != null) {
                adRequest.setLocation(location);
            }
            // The listener is attached before loadAd so that results go to the unified listener. A
            // received ad finishes loading, and a failure passes the error code as text. Opening a
            // screen and leaving the app both count as a click, and dismissing is ignored.
            AdsLog.d("AdMob: starting request");
            ((com.google.ads.AdView) bannerView).setAdListener(new com.google.ads.AdListener() {
                @Override
                public void onReceiveAd(com.google.ads.Ad ad) {
                    AdsLog.d("AdMob: request finished");
                    listener.onLoadingFinished((View) ad);
                }

                @Override
                public void onPresentScreen(com.google.ads.Ad ad) {
                    listener.onBannerClicked((View) ad);
                }

                @Override
                public void onLeaveApplication(com.google.ads.Ad ad) {
                    listener.onBannerClicked((View) ad);
                }

                @Override
                public void onFailedToReceiveAd(com.google.ads.Ad ad, com.google.ads.AdRequest.ErrorCode err) {
                    AdsLog.d("AdMob: request failed: " + err);
                    listener.onLoadingFailed((View) ad, err.toString());
                }

                @Override
                public void onDismissScreen(com.google.ads.Ad ad) {

                }
            });
            ((com.google.ads.AdView) bannerView).loadAd(adRequest);
        }

        // Stops any pending load before destroying the view.
        @Override
        void destroy(AdNetworkConfig config, View bannerView) {
            AdsLog.d("AdMob: destroying view");
            com.google.ads.AdView adView = (com.google.ads.AdView) bannerView;
            adView.stopLoading();
            adView.destroy();
        }
    };

    /**
     * The config subclass this network expects; createBannerView and showAd cast the given config
     * to it.
     */
    private Class<? extends AdNetworkConfig> configClass;

    private AdNetwork(Class<? extends AdNetworkConfig> configClass) {
        this.configClass = configClass;
    }

    Class<? extends AdNetworkConfig> getConfigClass() {
        return configClass;
    }

    abstract View createBannerView(AdNetworkConfig config, Context context, int width, int height);

    abstract void showAd(AdNetworkConfig config, View bannerView, BidRequest bidRequest,
            UnifiedAdListener listener);

    abstract void destroy(AdNetworkConfig config, View bannerView);

    /**
     * Network-independent events that each network's callbacks are turned into.
     */
    interface UnifiedAdListener {

        public abstract void onLoadingFinished(View view);

        public abstract void onLoadingFailed(View view, String message);

        public abstract void onBannerClicked(View view);

    }

    /**
     * Empty base type. Each network's settings extend it, and that network casts them back.
     */
    public static abstract class AdNetworkConfig {
    }

    /**
	 * Configuration class required for AdMob SDK to work
	 */
    public static abstract class AdMobConfig extends AdNetworkConfig {

        //region API
        /**
         * AdMob publisher id
         */
        public abstract String getPublisherId();

        /**
         * List of test devices that should receive test ads.
         */
        public abstract List<String> getTestDevices();
        //endregion
    }
}
