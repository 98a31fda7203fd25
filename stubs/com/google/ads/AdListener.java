// Stand-in for the AdMob SDK (com.google.ads, 6.x): an ad service, not rebuilt. Only what
// ru.prinotix.ads.AdNetwork calls.
package com.google.ads;

/**
 * Callbacks of an {@link Ad}, called on the main thread.
 */
public interface AdListener {

    void onReceiveAd(Ad ad);

    void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

    void onPresentScreen(Ad ad);

    void onDismissScreen(Ad ad);

    void onLeaveApplication(Ad ad);
}
