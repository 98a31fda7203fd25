// Stand-in for the AdMob SDK (com.google.ads, 6.x): an ad service, not rebuilt. Only what
// ru.prinotix.ads.AdNetwork calls. It never has an ad: each load ends in NO_FILL.
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * A banner view that shows nothing.
 */
public class AdView extends View implements Ad {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;

    /**
     * Ignores both arguments; the SDK's AdView sizes itself by adSize.
     */
    public AdView(Activity activity, AdSize adSize, String publisherId) {
        super(activity);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Tells the listener, on the main thread, that no ad was received.
     */
    public void loadAd(AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.NO_FILL);
                }
            }
        });
    }

    public void stopLoading() {
        handler.removeCallbacksAndMessages(null);
    }

    public void destroy() {
        stopLoading();
        listener = null;
    }
}
