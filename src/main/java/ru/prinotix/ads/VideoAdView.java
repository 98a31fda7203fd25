/*
 * Plays one video ad inside a RelativeLayout. It either sends an AdRequest holding a single
 * VideoSlot or takes a prefetched VideoAd, then caches the ad and plays its URI in a
 * VideoViewPlus, with a time bar, skip button, countdown and title laid over the video. A private
 * State value drives the view: showAd moves it through WAITING (no size yet), SENDING_REQUEST,
 * LOADING_VIDEO and PLAYING, and refreshInterface maps each state to the overlay views that are
 * visible. The request listener, the four MediaPlayer callbacks and a 250 ms updateProgress loop
 * on a main-looper Handler advance the state, report positions and impressions to the ad, and
 * notify the optional VideoAdViewListener. Skip, click, completion and player error each end in
 * finishPlayback, whose resetState stops the player, cancels the request and caching, and drops
 * the ad; the host must forward onPause and onResume.
 */
package ru.prinotix.ads;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

import ru.prinotix.ads.openrtb.VideoSlot;

/**
 * Vide ad view for display Ad for slot on the screen.
 */
public class VideoAdView extends RelativeLayout {

    /** Listener for video events */
    public interface VideoAdViewListener {
        /** Called when ad loading was started */
        void onLoadingStarted(VideoAdView videoAdView);

        /** Called when ad loading failed. */
        void onLoadingFailed(VideoAdView videoAdView, String message);

        /** Called when video is ready for playback */
        void onVideoReady(VideoAdView videoAdView);

        /**
         * Called when playback was started.
         * Ad is visible at this moment.
         */
        void onVideoStarted(VideoAdView videoAdView);

        /** Called when video was skipped by user. */
        void onVideoSkipped(VideoAdView videoAdView);

        /** Called when video playback finished successfully. */
        void onVideoFinished(VideoAdView videoAdView);

        /** Called when playback failed */
        void onVideoFailed(VideoAdView videoAdView, String message);

        /** Called when video was interrupted (stopped or replaced by other ad) */
        void onVideoInterrupted(VideoAdView videoAdView);

        /** Called when use clicks on the ad to open detailed page */
        void onVideoClicked(VideoAdView videoAdView, String clickUrl);
    }

    /**
     * Carries the request, ad, state, time-bar range and playback position across instance-state
     * saving. The Parcel constructor must read the values in exactly the order writeToParcel
     * writes them, or each field would be filled from another field's slot.
     */
    private static class SavedState extends BaseSavedState {
        AdRequest request;
        VideoAd ad;
        State state;

        int maxProgress;
        int currentProgress;
        /**
         * Playback position in the player's units; zero when nothing was playing and the view was
         * not suspended at save time.
         */
        int currentTime;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            request = (AdRequest) in.readValue(AdRequest.class.getClassLoader());
            ad = (VideoAd) in.readValue(VideoAd.class.getClassLoader());
            state = (State) in.readValue(State.class.getClassLoader());

            maxProgress = in.readInt();
            currentProgress = in.readInt();
            currentTime = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeValue(request);
            out.writeValue(ad);
            out.writeValue(state);
            out.writeInt(maxProgress);
            out.writeInt(currentProgress);
            out.writeInt(currentTime);
        }

        /**
         * Parcelable requires this static creator so the framework can rebuild a SavedState; it
         * just delegates to the private Parcel constructor.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * IDLE and WAITING come before any request, SENDING_REQUEST while the ad is fetched,
     * LOADING_VIDEO until the player reports it is prepared, PLAYING after that. FAILED follows a
     * failed request, while finishPlayback passes through FINISHED and then resetState leaves
     * IDLE.
     */
    private enum State {
        IDLE, WAITING, SENDING_REQUEST, LOADING_VIDEO, PLAYING, FAILED, FINISHED
    }

    /** Listener for video events. */
    private VideoAdViewListener listener;

    // Runtime values
    private State state = State.IDLE;
    /**
     * Set only once a request succeeds or a prefetched ad is passed in; resetState nulls it, so
     * the callbacks below use it before they call finishPlayback.
     */
    private VideoAd ad;
    private AdRequest request;
    /**
     * True between onPause and onResume; makes onSaveInstanceState use videoPosition instead of
     * asking the suspended player.
     */
    private boolean suspended;
    /**
     * Position stored by onPause or restored from SavedState; onResume seeks here, and resetState
     * sets it back to zero.
     */
    private int videoPosition;
    /**
     * Runs updateProgress and checkImpressionRunnable on the main looper so they may change views;
     * it stays null in edit mode.
     */
    private Handler mainThreadHandler;

    // Views
    private RelativeLayout subcontainer;
    private ProgressBar loadingIndicator;
    /**
     * Black cover stacked above the player while waiting or loading; refreshInterface hides it in
     * PLAYING so the video shows through.
     */
    private View screen;
    private ProgressBar timeBar;
    private Button skipButton;
    private TextView adTitle;
    /**
     * Countdown text in the same bottom-right corner as skipButton; updateProgress shows one or
     * the other, never both.
     */
    private TextView skipAfter;

    private VideoViewPlus videoView;

    // Display properties
    private Appearance appearance;
    /**
     * Holds one %s (or %1$s) placeholder that refreshTimes fills with an m:ss time.
     */
    private String skipAfterFormat;

    public VideoAdView(Context context) {
        this(context, null);
    }

    public VideoAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoAdView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // In a layout editor only a black stub with a label is built; the handler, player and
        // overlay fields stay null there.
        if (isInEditMode()) {
            // Display stub instead of video view
            View v = new View(context);
            v.setBackgroundColor(Color.BLACK);
            addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );

            TextView stub = new TextView(context);
            stub.setText("VideoAdView");
            stub.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            stub.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            stub.setTextColor(Color.WHITE);
            addView(stub, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
        } else {
            mainThreadHandler = new Handler(Looper.getMainLooper());
            appearance = AdsManager.getInstance().getGlobalAppearance();

            // Every video player is placed in such subcontainer for easier
            // hiding everything below player.
            subcontainer = new RelativeLayout(context);
            subcontainer.setBackgroundColor(Color.BLACK);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            addView(subcontainer, params);
            // Kept hidden until a state that shows the ad; refreshInterface controls its
            // visibility after this.
            subcontainer.setVisibility(INVISIBLE);

            // Player
            videoView = new VideoViewPlus(context);
            videoView.setZOrderMediaOverlay(true);
            // These listener fields, defined further down, move the state forward once playback
            // begins.
            videoView.setOnCompletionListener(completionListener);
            videoView.setOnErrorListener(errorListener);
            videoView.setOnPreparedListener(preparedListener);
            videoView.setOnInfoListener(infoListener);
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            params2.addRule(RelativeLayout.CENTER_IN_PARENT);
            subcontainer.addView(videoView, params2);

            // Screen
            screen = new View(context);
            screen.setBackgroundColor(Color.BLACK);
            RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // Added after the player so it is drawn on top and covers the player until PLAYING.
            subcontainer.addView(screen, params3);

            // Loading indicator
            loadingIndicator = new ProgressBar(context, null, android.R.attr.progressBarStyle);
            RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params4.addRule(RelativeLayout.CENTER_IN_PARENT);
            subcontainer.addView(loadingIndicator, params4);

            float density = getResources().getDisplayMetrics().density;
            // Base spacing of 16 dp in pixels, with halves and quarters derived from it: at
            // density 2.0 this gives 32, 16 and 8 px.
            int buttonMargin = Math.round(16.0f * density);
            int buttonMargin2 = buttonMargin / 2;
            int buttonMargin4 = buttonMargin / 4;

            // Time progress bar
            timeBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            // Starts at 0 of 100; once an ad is known the max becomes ad.getDuration(), so
            // progress can be set straight from the player position.
            timeBar.setProgressDrawable(appearance.getProgressDrawable(getContext()));
            timeBar.setBackgroundDrawable(appearance.getProgressBackgroundDrawable(getContext()));
            timeBar.setMax(100);
            timeBar.setProgress(0);
            RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    buttonMargin4);
            params5.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            subcontainer.addView(timeBar, params5);
            timeBar.setVisibility(INVISIBLE);

            int style = appearance.getTextStyle(getContext());

            // Skip button
            //noinspection deprecation
            skipButton = new Button(context) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    // Enforces a minimum of ten by five half-margins: at density 2.0 a button
                    // measured at 120×60 px grows to 160×80 px, while a larger side is kept.
                    if (getMeasuredWidth() < buttonMargin2 * 10 ||
                            getMeasuredHeight() < buttonMargin2 * 5) {
                        // Too small button - resize it to minimum size.
                        int minWidth = buttonMargin2 * 10;
                        int minHeight = buttonMargin2 * 5;
                        minWidth = Math.max(getMeasuredWidth(), minWidth);
                        minHeight = Math.max(getMeasuredHeight(), minHeight);
                        setMeasuredDimension(minWidth, minHeight);
                    }
                }
            };

            // A style of 0 means the appearance offers no text style, so only the default text
            // color is applied.
            if (style != 0) {
                //noinspection deprecation
                skipButton.setTextAppearance(context, style);
            } else {
                skipButton.setTextColor(appearance.getDefaultTextColor());
            }
            skipButton.setBackgroundDrawable(appearance.getSkipButtonDrawable(getContext()));
            skipButton.setGravity(Gravity.CENTER);
            skipButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks without an ad do nothing. ad.onSkip must run before finishPlayback,
                    // because finishPlayback's resetState sets ad to null.
                    if (ad != null) {
                        ad.onSkip();
                        finishPlayback();

                        if (listener != null) {
                            listener.onVideoSkipped(VideoAdView.this);
                        }
                    }
                }
            });
            RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params6.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params6.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params6.bottomMargin = buttonMargin2;
            params6.rightMargin = buttonMargin2;
            subcontainer.addView(skipButton, params6);
            skipButton.setVisibility(INVISIBLE);

            adTitle = new TextView(getContext());
            if (style != 0) {
                //noinspection deprecation
                adTitle.setTextAppearance(context, style);
            } else {
                adTitle.setTextColor(appearance.getDefaultTextColor());
            }
            adTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            RelativeLayout.LayoutParams params7 = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, Math.round(48.0f * density));
            params7.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params7.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params7.bottomMargin = buttonMargin2;
            params7.leftMargin = buttonMargin4;
            subcontainer.addView(adTitle, params7);

            skipAfter = new TextView(getContext());
            if (style != 0) {
                //noinspection deprecation
                skipAfter.setTextAppearance(context, style);
            } else {
                skipAfter.setTextColor(appearance.getDefaultTextColor());
            }
            skipAfter.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            RelativeLayout.LayoutParams params8 = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, Math.round(48.0f * density));
            params8.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params8.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params8.bottomMargin = buttonMargin2;
            params8.rightMargin = buttonMargin4;
            subcontainer.addView(skipAfter, params8);
            skipAfter.setVisibility(INVISIBLE);

            String skip, adStr, skipAfterFormatStr;
            // Looked up by name in the host app's resources so an app can supply its own text;
            // each is null when the app defines none.
            skip = getStringById("prinotix_skip");
            adStr = getStringById("prinotix_ad");
            skipAfterFormatStr = getStringById("prinotix_skip_after");
            // An app-supplied format without a %s or %1$s placeholder fails at construction, not
            // later inside String.format.
            if (skipAfterFormatStr != null &&
                    skipAfterFormatStr.indexOf("%s") == -1 &&
                    skipAfterFormatStr.indexOf("%1$s") == -1) {
                throw new RuntimeException("prinotix_skip_after string must contain a %s placeholder.");
            }

            // Missing strings fall back to Russian text when the default locale's language is
            // "ru", and to English text otherwise.
            if (Locale.getDefault().getLanguage().equalsIgnoreCase("ru")) {
                if (skip == null) {
                    skip = "Пропустить";
                }
                if (adStr == null) {
                    adStr = "Реклама";
                }
                if (skipAfterFormatStr == null) {
                    skipAfterFormatStr = "Пропустить через %s";
                }
            } else {
                if (skip == null) {
                    skip = "Skip";
                }
                if (adStr == null) {
                    adStr = "Ad";
                }
                if (skipAfterFormatStr == null) {
                    skipAfterFormatStr = "Skip after %s";
                }
            }

            skipButton.setText(skip);
            adTitle.setText(adStr);
            skipAfterFormat = skipAfterFormatStr;

            subcontainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps count only while playing. If ad.onClick returns true, the listener gets
                    // the click-through URL, read before finishPlayback clears ad, and playback
                    // then ends.
                    if (state == State.PLAYING && ad != null) {
                        if (ad.onClick(getContext())) {
                            if (listener != null) {
                                listener.onVideoClicked(VideoAdView.this,
                                        ad.getClickThroughUrl());
                            }
                            finishPlayback();
                        }
                    }
                }
            });

            // Starts from a cleared IDLE state, so the subcontainer is hidden until showAd is
            // called.
            resetState();
            refreshInterface();
        }
    }

    /**
     * Must be forwarded by the host. Playback restarts only in LOADING_VIDEO or PLAYING, seeking
     * to the position onPause stored.
     */
    public void onResume() {
        suspended = false;

        videoView.resume();
        if (state == State.LOADING_VIDEO || state == State.PLAYING) {
            videoView.seekTo(videoPosition);
            videoView.start();
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onPause() {
        suspended = true;

        // Stores the position before suspending, for onResume and for onSaveInstanceState while
        // suspended.
        videoPosition = videoView.getCurrentPosition();
        videoView.suspend();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts again the progress loop that a detach stopped, while an ad loads or plays.
        if (state == State.LOADING_VIDEO || state == State.PLAYING) {
            // Removing first ensures a second attach never leaves two loops running at once.
            mainThreadHandler.removeCallbacks(updateProgress);
            mainThreadHandler.post(updateProgress);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A view taken out of its window, e.g. with its destroyed activity, stops the progress
        // loop of an ad that loads or plays, which would otherwise hold it on the main looper.
        if (state == State.LOADING_VIDEO || state == State.PLAYING) {
            mainThreadHandler.removeCallbacks(updateProgress);
        }
        super.onDetachedFromWindow();
    }

    /** Retrieves string resource by its name, or null if there is none. */
    private String getStringById(String name) {
        int id = getResources().getIdentifier(name, "string",
                getContext().getPackageName());
        // getIdentifier returns 0 when the package has no string with that name, which becomes
        // null here.
        return id == 0 ? null : getContext().getString(id);
    }

    // Preserve instance state.
    @Override
    protected Parcelable onSaveInstanceState() {
        AdsLog.v("Saving VideoAdView state");

        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.request = request;
        ss.ad = ad;
        ss.state = state;

        ss.maxProgress = timeBar.getMax();
        ss.currentProgress = timeBar.getProgress();

        // While suspended, the player is not asked; otherwise a paused or stopped player saves 0,
        // so restore starts from the beginning.
        if (suspended) {
            ss.currentTime = videoPosition;
        } else {
            ss.currentTime = videoView.isPlaying() ? videoView.getCurrentPosition() : 0;
        }

        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        AdsLog.v("Restoring VideoAdView state");

        // A state that is not ours goes to the superclass unchanged, and this view's fields keep
        // their values.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
        } else {
            SavedState ss = (SavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());

            request = ss.request;
            ad = ss.ad;
            this.state = ss.state;

            timeBar.setMax(ss.maxProgress);
            timeBar.setProgress(ss.currentProgress);
            videoPosition = ss.currentTime;

            // Registers this view's listener on the restored request so its result reaches this
            // view; the null check covers states saved without a request.
            if (request != null) {
                request.addAdRequestListener(requestListener);
            }

            // A pending request is started again; a loading or playing ad is started again from
            // its URI, and videoPosition stays for onResume to seek to.
            switch (this.state)
            {
                case SENDING_REQUEST:
                    request.start();
                    break;
                case LOADING_VIDEO:
                case PLAYING:
                    startPlayback();
                    break;
            }

            refreshInterface();
        }
    }

    /** Resets all state back to IDLE and interrupts current playback and loading processes */
    private void resetState() {
        AdsLog.v("Reseting videoAdView state");

        // The interrupted callback fires only for active states (WAITING, SENDING_REQUEST,
        // LOADING_VIDEO, PLAYING). It has to run before state becomes IDLE, because the check
        // reads the old state.
        if (state != State.IDLE && state != State.FAILED && state != State.FINISHED &&
                listener != null) {
            listener.onVideoInterrupted(this);
        }

        state = State.IDLE;

        // Stops the player, cancels any request in flight and any caching, so no late callback
        // acts for the old ad.
        videoView.stopPlayback();
        if (request != null) {
            request.cancel();
            request = null;
        }

        if (ad != null) {
            ad.cancelCaching();
            ad = null;
        }

        timeBar.setProgress(0);
        timeBar.setMax(100);
        videoPosition = 0;

        // Ends the 250 ms progress loop that startPlayback started.
        mainThreadHandler.removeCallbacks(updateProgress);
    }

    /** Hides or shows appropriate views depending on current state. */
    private void refreshInterface() {
        AdsLog.v("refreshing interface in state " + state);
        // In IDLE, FAILED and FINISHED only the subcontainer and player are hidden; the child
        // views keep their visibility but vanish with their parent.
        switch (state) {
            case SENDING_REQUEST:
            case LOADING_VIDEO:
                subcontainer.setVisibility(VISIBLE);
                screen.setVisibility(VISIBLE);
                videoView.setVisibility(VISIBLE);
                loadingIndicator.setVisibility(VISIBLE);
                timeBar.setVisibility(INVISIBLE);
                skipButton.setVisibility(INVISIBLE);
                adTitle.setVisibility(VISIBLE);
                skipAfter.setVisibility(INVISIBLE);
                break;
            case PLAYING:
                subcontainer.setVisibility(VISIBLE);
                screen.setVisibility(INVISIBLE);
                videoView.setVisibility(VISIBLE);
                loadingIndicator.setVisibility(INVISIBLE);
                timeBar.setVisibility(VISIBLE);
                int curPosition = 0;
                if (videoView.isPlaying()) {
                    curPosition = videoView.getCurrentPosition();
                }
                // An ad returning -1 from canSkipAfter cannot be skipped. Otherwise skipping is
                // allowed once the position reaches that value, e.g. at 5000 with the player at
                // 5200.
                boolean canSkip = ad.canSkipAfter() != -1 && curPosition >= ad.canSkipAfter();
                skipButton.setVisibility(canSkip ? VISIBLE : INVISIBLE);
                adTitle.setVisibility(VISIBLE);
                break;
            case FAILED:
            case FINISHED:
                subcontainer.setVisibility(INVISIBLE);
                videoView.setVisibility(INVISIBLE);
                break;
            case WAITING:
                subcontainer.setVisibility(VISIBLE);
                screen.setVisibility(VISIBLE);
                videoView.setVisibility(VISIBLE);
                loadingIndicator.setVisibility(VISIBLE);
                timeBar.setVisibility(INVISIBLE);
                skipButton.setVisibility(INVISIBLE);
                adTitle.setVisibility(VISIBLE);
                skipAfter.setVisibility(INVISIBLE);
                break;
            case IDLE:
                subcontainer.setVisibility(INVISIBLE);
                videoView.setVisibility(INVISIBLE);
                break;
        }
    }

    /** Creates string with time from number of seconds. */
    private String timeToString(int time) {
        // Takes whole seconds: 75 gives "1:15", 5 gives "0:05".
        int minutes = time / 60;
        int seconds = time % 60;
        return String.format(Locale.getDefault(), "%d:%02d", minutes, seconds);
    }

    /** Updates the countdown text shown until the ad can be skipped */
    private void refreshTimes() {
        if (videoView.isPlaying()) {
            // Countdown rounds to whole seconds: with canSkipAfter 5000 and position 1200, (5000 −
            // 1200 + 500) / 1000 = 4, shown as "0:04".
            if (ad.canSkipAfter() != -1 && !(videoView.getCurrentPosition() >= ad.canSkipAfter())) {
                skipAfter.setText(String.format(skipAfterFormat, timeToString((
                                ad.canSkipAfter() - videoView.getCurrentPosition() + 500) / 1000)));
            }
        } else {
            // A paused or stopped player leaves no stale countdown text.
            skipAfter.setText("");
        }
    }

    /** Request ad for this slot and start video playback. */
    public void showAd() {
        resetState();
        // Before layout the size is 0, so the request waits in WAITING until onSizeChanged
        // supplies a size.
        if (getWidth() != 0 && getHeight() != 0) {
            showAd(getWidth(), getHeight());
        } else {
            state = State.WAITING;
            refreshInterface();
        }
    }

    /** Request ad for this slot and start video playback. */
    public void showAd(int screenWidth, int screenHeight) {
        showAd(new AdRequest(AdRequest.AdType.VIDEO, screenWidth, screenHeight));
    }

    /**
     * Perform reqested ad request and after it is loaded,
     * starts its playback.
     */
    public void showAd(AdRequest request) {
        // Both checks run before resetState, so a rejected request leaves the current ad playing.
        if (request.getSlots().size() != 1) {
            throw new IllegalArgumentException("Request must contain exactly 1 slot. " +
                    "Perform request manually and call showAd(Ad)");
        }

        if (!(request.getSlots().get(0) instanceof VideoSlot)) {
            throw new IllegalArgumentException("Request must contain VideoSlot, not " +
                    request.getSlots().get(0).getClass().getSimpleName());
        }

        resetState();

        this.request = request;
        // The listener is attached before start(), so callbacks raised by start reach this view.
        this.request.addAdRequestListener(requestListener);
        this.request.start();

        state = State.SENDING_REQUEST;

        // requestLayout and refreshInterface show the loading indicator over the black screen
        // while the request runs.
        requestLayout();
        refreshInterface();
    }

    /**
     * Shows video ad without sending additional ad request.
     * Ad should be prefetched earlier.
     */
    public void showAd(Ad ad) {
        // A prefetched ad skips the request stage and goes straight to LOADING_VIDEO; the time
        // bar's max is taken from its duration.
        if (!(ad instanceof VideoAd)) {
            throw new IllegalArgumentException("VideoAdView expects VideoAd, " +
                    ad.getClass().getSimpleName() + " passed");
        }

        resetState();

        this.ad = (VideoAd) ad;
        timeBar.setMax(this.ad.getDuration());

        state = State.LOADING_VIDEO;

        startPlayback();
    }

    /** Get current ad. */
    public Ad getAd() {
        return ad;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A delayed showAd() call waits for the view to get a size
        if (state == State.WAITING && w > 0 && h > 0) {
            showAd(w, h);
        }
    }

    /**
     * May be null; every callback site checks for null before calling it.
     */
    public VideoAdViewListener getVideoAdViewListener() {
        return listener;
    }

    public void setVideoAdViewListener(VideoAdViewListener listener) {
        this.listener = listener;
    }

    /**
     * Connects the request's outcome to this view: success starts playback of the returned ad, and
     * failure moves to FAILED and reports the error description.
     */
    private AdRequest.AdRequestListener requestListener = new AdRequest.AdRequestListener() {
        @Override
        public void onRequestStarted(AdRequest request) {
            if (listener != null) {
                listener.onLoadingStarted(VideoAdView.this);
            }

            refreshInterface();
        }

        @Override
        public void onRequestFinished(AdRequest request, boolean success) {
            if (success) {
                // The cast relies on showAd(AdRequest) having accepted only a VideoSlot request.
                ad = (VideoAd) request.getAd();
                timeBar.setMax(ad.getDuration());
                state = State.LOADING_VIDEO;

                startPlayback();
            } else {
                state = State.FAILED;
                refreshInterface();

                if (listener != null) {
                    listener.onLoadingFailed(VideoAdView.this, request.getErrorDescription());
                }
            }
        }
    };

    /**
     * Every 250 ms while the player runs, it updates the time bar, toggles skip button against
     * countdown, refreshes the countdown text and passes the position to ad.reportEvents.
     */
    private Runnable updateProgress = new Runnable() {
        private int previousPosition = 0;

        @Override
        public void run() {
            if (videoView.isPlaying()) {
                int pos = videoView.getCurrentPosition();
                timeBar.setProgress(pos);

                if (ad.canSkipAfter() != -1) {
                    boolean canSkip = pos >= ad.canSkipAfter();
                    skipButton.setVisibility(canSkip ? VISIBLE : INVISIBLE);
                    skipAfter.setVisibility(canSkip ? INVISIBLE : VISIBLE);
                } else {
                    skipButton.setVisibility(INVISIBLE);
                    skipAfter.setVisibility(INVISIBLE);
                }

                refreshTimes();
                ad.reportEvents(pos);

                // An unchanged position across two ticks (250 ms) is taken as a stall, e.g.
                // buffering, so the loading indicator shows until the position moves again.
                if (previousPosition == pos) {
                    loadingIndicator.setVisibility(VISIBLE);
                } else {
                    loadingIndicator.setVisibility(INVISIBLE);
                }

                previousPosition = pos;
            }

            // Reposts itself every 250 ms whether or not the video is playing; only resetState()
            // and a detach from the window stop the loop.
            mainThreadHandler.postDelayed(updateProgress, 250);
        }
    };

    /**
     * Passes the full duration to reportEvents, so the end position is reported even though the
     * last tick came before the end; this happens before finishPlayback clears ad.
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            ad.reportEvents(ad.getDuration());
            finishPlayback();

            if (listener != null) {
                listener.onVideoFinished(VideoAdView.this);
            }
        }
    };

    /**
     * Returning true marks the error as handled by this listener, so the MediaPlayer does not also
     * call the completion listener.
     */
    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            finishPlayback();

            if (listener != null) {
                listener.onVideoFailed(VideoAdView.this,
                        "Cannot play video: MediaPlayer error: " + what + " " + extra);
            }
            return true;
        }
    };

    /**
     * Moves LOADING_VIDEO to PLAYING. Both listener calls happen even when the state is no longer
     * LOADING_VIDEO.
     */
    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            AdsLog.v("On prepaired");
            // Prepared, video is playing
            if (listener != null) {
                listener.onVideoReady(VideoAdView.this);
            }
            if (state == State.LOADING_VIDEO) {
                state = State.PLAYING;
                // MEDIA_INFO_VIDEO_RENDERING_START exists only from API 17 (JELLY_BEAN_MR1); older
                // systems detect the first shown frame by polling the position instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    mainThreadHandler.postDelayed(checkImpressionRunnable, 100);
                }
            }
            if (listener != null) {
                listener.onVideoStarted(VideoAdView.this);
            }
        }
    };

    /**
     * Checks every 50 ms until the position leaves 0, then records the impression once and
     * refreshes the overlays; it stops silently if the state leaves PLAYING.
     */
    private Runnable checkImpressionRunnable = new Runnable() {
        @Override
        public void run() {
            if (state == State.PLAYING) {
                if (videoView.getCurrentPosition() == 0) {
                    // Playing, but not played yet
                    mainThreadHandler.postDelayed(this, 50);
                } else {
                    ad.onImpression();
                    refreshInterface();
                }
            }
        }
    };

    private MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            AdsLog.v("Info: " + what + " " + extra);
            // On API 17 and later the first rendered frame marks the impression and triggers the
            // refresh that shows the playing overlays.
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                ad.onImpression();
                refreshInterface();
            }
            return true;
        }
    };

    // Video Playback
    private void startPlayback()
    {
        // Also sets LOADING_VIDEO when called from a restore with a PLAYING state, so
        // preparedListener moves it to PLAYING again.
        state = State.LOADING_VIDEO;
        refreshInterface();

        // A failure to cache or start is only logged; the state stays LOADING_VIDEO and no
        // listener is told.
        try {
            ad.cache();
            AdsLog.d("Playing ad from " + ad.getUri().toString());
            videoView.setVideoURI(Uri.parse(ad.getUri()));
            videoView.start();
        } catch (Exception e) {
            AdsLog.e("Cannot playback ad", e);
        }

        // Starts the progress loop, which keeps running until resetState or a detach removes it.
        mainThreadHandler.post(updateProgress);
    }

    private void finishPlayback() {
        // Stop everything and send pending events right away
        state = State.FINISHED;
        resetState();
        refreshInterface();
        EventsTracker.getInstance().forceSend();
    }

    /**
     * Also true while waiting for a size or sending the request, not only during actual video
     * playback.
     */
    public boolean isPlaying() {
        return state != State.IDLE && state != State.FAILED && state != State.FINISHED;
    }
}
