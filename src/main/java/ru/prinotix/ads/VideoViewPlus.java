/*
 * Lets callers set an info listener on any API level. The constructor puts a wrapper in
 * VideoView's prepared listener, and both setters record the caller's listeners for that wrapper
 * to use.
 */
package ru.prinotix.ads;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.widget.VideoView;

/**
 * VideoView whose setOnInfoListener also works before API 17, where VideoView has none: the
 * listener is then set on the MediaPlayer once it is prepared.
 */
class VideoViewPlus extends VideoView {

    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnInfoListener infoListener;

    public VideoViewPlus(Context context) {
        super(context);
        // The wrapper takes VideoView's only prepared listener, and callers' listeners reach it
        // only through the overridden setter below.
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 && infoListener != null) {
                    mp.setOnInfoListener(infoListener);
                }
                if (preparedListener != null) {
                    preparedListener.onPrepared(mp);
                }
            }
        });
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        // Not passed to super, which would replace the wrapper.
        preparedListener = listener;
    }

    @Override
    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        infoListener = listener;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            super.setOnInfoListener(listener);
        }
    }
}
