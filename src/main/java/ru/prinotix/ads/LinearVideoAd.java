/*
 * Plays a VAST linear creative as a video ad: it picks a media file, downloads it into the app
 * cache with an AsyncTask, and reports impressions, timed tracking events, clicks and skips
 * through EventsTracker. The caching state lives in one LocalFileState, which cache() creates
 * before it starts a DownloadTask. The task fills that state from its background thread and its
 * main-thread callbacks, and tells the ad's listeners about progress, success or failure. getUri()
 * reads that state to choose between the remote URL, a SimpleWebServer URL for a file still
 * downloading, and the finished local path. The ad is Parcelable, and only a finished cache file
 * survives the round trip.
 */
package ru.prinotix.ads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import ru.prinotix.ads.vast.Linear;
import ru.prinotix.ads.vast.MediaFile;
import ru.prinotix.ads.vast.TrackingEvent;
import ru.prinotix.ads.vast.VASTImpression;
import ru.prinotix.ads.vast.VideoClick;

class LinearVideoAd extends VideoAd {
    private static int nextFileId = 0;
    /**
     * Hands out the cache file names pv_ad_0.mp4, pv_ad_1.mp4 and so on. The counter is static and
     * synchronized, so two ads never get the same name within a process. It starts again at 0
     * after a restart, which is why onPreExecute deletes any existing file first. Returns null
     * when AdsManager has no cache directory.
     */
    private static synchronized File getUniqueFile() {
        File dir = AdsManager.getInstance().getCacheDir();
        if (dir != null)
            return new File(dir, "pv_ad_" + (nextFileId++) + ".mp4");
        else
            return null;
    }

    private Linear linear;
    private List<VASTImpression> vastImpressions;
    private List<TrackingEvent> trackingEvents;
    private VideoClick videoClick;

    /**
     * Chosen once in the constructor; every download and every uncached URI uses this file.
     */
    private MediaFile mediaFile;
    /**
     * Null until cache() runs; cancelCaching() sets it back to null only while a download is still
     * active.
     */
    private LocalFileState localFileState;
    /**
     * Makes onImpression() send impressions at most once per ad, and it is carried across
     * parceling.
     */
    private boolean impressionReported;
    /**
     * Key into AdsCache, set through setRequestHashCode; onClick deletes that cache entry.
     */
    private int requestHash;

    LinearVideoAd(Linear linear, List<VASTImpression> vastImpressions, List<TrackingEvent> trackingEvents, VideoClick videoClick) {
        this.linear = linear;
        this.vastImpressions = vastImpressions;
        this.trackingEvents = trackingEvents;
        this.videoClick = videoClick;

        mediaFile = selectBestMediaFile();
    }

    /**
     * Takes the first entry of the Linear's media files, whatever its format or size.
     */
    private MediaFile selectBestMediaFile() {
        // currently the first media file is used
        return linear.getMediaFiles().get(0);
    }

    @Override
    public int canSkipAfter() {
        return (int) linear.canSkipAfter();
    }

    @Override
    public float getCachingProgress() {
        return localFileState != null ? localFileState.loadingProgress : 0f;
    }

    @Override
    public boolean isCaching() {
        // A download whose background work failed stops counting as caching before onPostExecute
        // runs, because doInBackground sets loadingFailedWithError directly.
        return localFileState != null && !localFileState.loadingFinished && !localFileState.loadingFailedWithError;
    }

    @Override
    public boolean isCached() {
        return localFileState != null && localFileState.loadingFinished;
    }

    @Override
    public void cache() {
        // Any existing state, whether downloading, finished or failed, makes this a no-op, so
        // repeated calls start at most one download.
        if (localFileState != null)
            return;

        final File cacheFile = getUniqueFile();
        if (cacheFile == null) {
            AdsLog.w("Cannot cache video ad: check that sd card is writable and you've declared WRITE_EXTERNAL_STORAGE permission");
            // The failure is posted to the calling thread's looper, so listeners hear about it
            // after cache() has returned rather than from inside it.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    for (Ad.AdListener listener : listeners) {
                        listener.onAdCachingFailed(LinearVideoAd.this);
                    }
                }
            });
            return;
        }

        AdsLog.d("Caching video from " + mediaFile.getUrl() + " to " + cacheFile.getAbsolutePath());

        // The state must be assigned before the DownloadTask is constructed, because the task
        // copies localFileState into its own state field at that moment.
        localFileState = new LocalFileState();
        localFileState.cacheFile = cacheFile;
        localFileState.activeDownloadTask = new DownloadTask(mediaFile.getUrl());
        localFileState.activeDownloadTask.execute();
    }

    @Override
    public void cancelCaching() {
        if (localFileState == null)
            return;

        AdsLog.d("Cancelling video ad caching");

        // Only a running download is torn down; once onPostExecute has cleared activeDownloadTask,
        // a finished or failed state and its file stay in place.
        if (localFileState.activeDownloadTask != null) {
            // cancel(true) interrupts the worker, and doInBackground also checks isCancelled after
            // each read and deletes its own copy of the file.
            localFileState.activeDownloadTask.cancel(true);
            localFileState.activeDownloadTask = null;

            localFileState.cacheFile.delete();
            localFileState = null;
        }
    }

    @Override
    public void reportEvents(long currentTimeMs) {
        boolean requaresForceSend = false;
        // Each call sends every unreported event whose time has been reached, as judged by
        // TrackingEvent.isAfterTime with the ad's duration and the given time. An event is marked
        // reported before it is queued, so later calls skip it.
        for (TrackingEvent event : trackingEvents) {
            if (event.isReported() || !event.isAfterTime(getDuration(), currentTimeMs))
                continue;

            AdsLog.v("Reporting video ad event " + event);
            event.setReported(true);

            EventsTracker.getInstance().addEvent(event.getUrl());
            if (event.getEvent() == TrackingEvent.Event.START)
                requaresForceSend = true;
        }

        // Only a START event in this pass triggers an immediate send, and only once even if
        // several were queued.
        if (requaresForceSend)
            EventsTracker.getInstance().forceSend();
    }

    @Override
    protected String getUri() {
        String uri;
        // While downloading, playback goes through SimpleWebServer's URL for the partial cache
        // file. Once the download finishes, the plain file path is used, and with no cache state
        // the remote media URL is returned.
        if (isCaching()) {
            SimpleWebServer.launchIfNotRunning();
            uri = SimpleWebServer.getUrl(localFileState.cacheFile);
        }
        else uri = isCached() ? localFileState.cacheFile.getAbsolutePath() : mediaFile.getUrl();
        return uri;
    }

    @Override
    protected String getClickThroughUrl() {
        return null; // this is stub method
    }

    @Override
    protected int getDuration() {
        return (int) linear.getDuration();
    }

    @Override
    protected void onImpression() {
        // The flag is set before sending, so each impression URL is queued only once per ad.
        if (impressionReported)
            return;

        impressionReported = true;
        for (VASTImpression impression : vastImpressions) {
            AdsLog.v("Reporting impression: " + impression.getUrl());
            // Each impression is forced out on its own, so with three impressions forceSend runs
            // three times.
            EventsTracker.getInstance().addEvent(impression.getUrl());
            EventsTracker.getInstance().forceSend();
        }
    }

    @Override
    protected boolean onClick(Context context) {
        // Returns false with no side effects when there is no click element or its click-through
        // URL is empty.
        if (videoClick == null || TextUtils.isEmpty(videoClick.getClickThroughUrl()))
            return false;

        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoClick.getClickThroughUrl()));
            // Tracking URLs are queued only after the activity starts; if startActivity throws,
            // nothing is tracked and false is returned.
            context.startActivity(browserIntent);

            for (String trackingUrl : videoClick.getClickTrackingUrls()) {
                AdsLog.v("Reporting click event: " + trackingUrl);
                EventsTracker.getInstance().addEvent(trackingUrl);
            }
            // After a click, the cached entry for this request is dropped, using the hash set by
            // setRequestHashCode.
            AdsCache.getInstance().deleteCache(requestHash);
            return true;
        }
        catch (Exception e) {
            AdsLog.e("Cannot proceed click event", e);
            return false;
        }
    }

    @Override
    protected void onSkip() {
        // Queues each unreported SKIP event once. Unlike reportEvents, it ignores time, marks the
        // event after queuing it, and does not force a send.
        for (TrackingEvent event : trackingEvents) {
            if (event.getEvent() != TrackingEvent.Event.SKIP)
                continue;

            if (event.isReported())
                continue;

            AdsLog.v("Reporting skip event: " + event.getUrl());

            EventsTracker.getInstance().addEvent(event.getUrl());
            event.setReported(true);
        }
    }

    /**
     * Shared between the ad and its DownloadTask: the background thread sets
     * loadingFailedWithError, while progress, loadingFinished and activeDownloadTask change in the
     * main-thread callbacks.
     */
    private class LocalFileState {
        boolean loadingFailedWithError;
        boolean loadingFinished;
        File cacheFile;
        float loadingProgress;

        DownloadTask activeDownloadTask;
    }

    /**
     * Streams the media URL into the state's cache file and publishes progress as Float fractions
     * from 0 to 1.
     */
    private class DownloadTask extends AsyncTask<Void, Float, Void> {
        private String url;
        private CacheFileInfo info;
        // The state this download was started for; the background thread touches only this one,
        // since cancelCaching and cache() may have replaced the outer field meanwhile.
        private LocalFileState state = localFileState;

        public DownloadTask(String url) {
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (localFileState != null) {
                localFileState.cacheFile.delete();
                try {
                    localFileState.cacheFile.createNewFile();
                    info = new CacheFileInfo(localFileState.cacheFile, -1, "video/mp4", false);
                    CacheList.getInstance().addFileInfo(info);
                }
                catch (IOException ex) {
                    AdsLog.e("Cannot create cache file", ex);
                    // Cancelling here skips doInBackground and onPostExecute, so listeners are
                    // told about this failure from here, posted like a missing cache directory's.
                    cancel(true);
                    localFileState.loadingFailedWithError = true;
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            for (Ad.AdListener listener : listeners) {
                                listener.onAdCachingFailed(LinearVideoAd.this);
                            }
                        }
                    });
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            InputStream in = null;
            OutputStream out = null;
            try {
                URL urlObj = new URL(url);
                URLConnection urlConnection = urlObj.openConnection();
                // A connect or a read that takes longer than 15 seconds ends in the catch block as
                // a failed download.
                urlConnection.setConnectTimeout(15000);
                urlConnection.setReadTimeout(15000);
                urlConnection.connect();
                int fileLength = urlConnection.getContentLength();
                if (fileLength == -1)
                    fileLength = 3 * 1024 * 1024; // assumed size when the length is unknown, used for progress only

                in = new BufferedInputStream(urlConnection.getInputStream());
                out = new BufferedOutputStream(new FileOutputStream(state.cacheFile), 8096);

                // CacheFileInfo gets the server's length, or the assumed 3 MB when the length is
                // unknown.
                if (info != null)
                    info.setContentSize(fileLength);

                byte[] buf = new byte[8096];
                long total = 0;
                int length;
                int k = 0;
                // The loop checks isCancelled after each read, so a cancelled download stops
                // within one more buffer.
                while ((length = in.read(buf)) != -1) {
                    if (isCancelled())
                        break;

                    total += length;
                    k++;
                    // Progress goes out every 100 reads and is capped at 0.99 until the stream
                    // ends. With an unknown length and full 8096-byte reads, the 100th read gives
                    // 809600 / 3145728 ≈ 0.26, and a 5 MB file would otherwise pass 1.
                    if (k % 100 == 0) {
                        publishProgress(Math.min(0.99f,(float)total / fileLength));
                    }

                    out.write(buf, 0, length);
                }
                // Flushed here, so that a failing last write counts as a failed download.
                out.flush();
                // 1 is published only after the whole stream has been written and flushed.
                publishProgress(1f);
            }
            catch (Exception ex) {
                // The failure is only recorded in the state here; listeners hear of it from
                // onPostExecute.
                AdsLog.e("Failed to cache video from " + url, ex);
                if (state != null) {
                    state.loadingFailedWithError = true;
                    state.cacheFile.delete();
                }
            }
            finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception ex) {
                }

                // The file info is marked complete whether the download succeeded, failed or was
                // cancelled.
                if (info != null)
                    info.setComplete(true);

                // Cleanup runs on the background thread on this download's own state;
                // cancelCaching has already cleared the outer one.
                if (isCancelled()) {
                    if (state != null) {
                        state.cacheFile.delete();
                        state = null;
                    }
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            super.onProgressUpdate(values);
            // Progress is stored on the current outer state, which is null after cancelCaching, so
            // late updates are then dropped.
            if (localFileState != null) {
                AdsLog.v("Video download progress: " + values[0]);
                localFileState.loadingProgress = values[0];
                for (Ad.AdListener listener : listeners)
                    listener.onAdCacheProgress(LinearVideoAd.this, localFileState.loadingProgress);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (localFileState != null) {
                localFileState.activeDownloadTask = null;
                if (localFileState.loadingFailedWithError) {
                    AdsLog.e("Video caching error");
                    ArrayList<Ad.AdListener> listeners = new ArrayList<>(LinearVideoAd.this.listeners);
                    for (Ad.AdListener listener : listeners)
                        listener.onAdCachingFailed(LinearVideoAd.this);
                }
                else {
                    AdsLog.d("Video caching complete");
                    // loadingFinished is set only here, so isCached() becomes true only after a
                    // download that did not fail.
                    localFileState.loadingFinished = true;
                    ArrayList<Ad.AdListener> listeners = new ArrayList<>(LinearVideoAd.this.listeners);
                    for (Ad.AdListener listener : listeners) {
                        listener.onAdCached(LinearVideoAd.this);
                    }
                }
            }
        }
    }

    public static final Parcelable.Creator<LinearVideoAd> CREATOR = new Parcelable.Creator<LinearVideoAd>() {
        @Override
        public LinearVideoAd createFromParcel(Parcel source) {
            return new LinearVideoAd(source);
        }

        @Override
        public LinearVideoAd[] newArray(int size) {
            return new LinearVideoAd[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so a change to one must be
     * mirrored in the other.
     */
    private LinearVideoAd(Parcel source) {
        linear = (Linear) source.readValue(Linear.class.getClassLoader());

        // A leading byte of 1 marks a list that is present, and 0 marks a null one.
        if (source.readByte() == 1) {
            vastImpressions = new ArrayList<>();
            source.readList(vastImpressions, VASTImpression.class.getClassLoader());
        }
        else vastImpressions = null;
        if (source.readByte() == 1) {
            trackingEvents = new ArrayList<>();
            source.readList(trackingEvents, TrackingEvent.class.getClassLoader());
        }
        else trackingEvents = null;

        videoClick = (VideoClick) source.readValue(VideoClick.class.getClassLoader());
        mediaFile = (MediaFile) source.readValue(MediaFile.class.getClassLoader());
        // A cache file is restored only as a finished download with progress 1, so isCached() is
        // true and cache() does nothing.
        if (source.readByte() != 0) {
            localFileState = new LocalFileState();
            localFileState.cacheFile = new File(source.readString());
            localFileState.loadingFinished = true;
            localFileState.loadingProgress = 1f;
        }

        impressionReported = source.readByte() != 0;
        requestHash = source.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(linear);

        if (vastImpressions == null)
            dest.writeByte((byte) 0);
        else {
            dest.writeByte((byte) 1);
            dest.writeList(vastImpressions);
        }

        if (trackingEvents == null)
            dest.writeByte((byte) 0);
        else {
            dest.writeByte((byte) 1);
            dest.writeList(trackingEvents);
        }
        dest.writeValue(videoClick);

        dest.writeValue(mediaFile);
        // An unfinished or failed download is written as 0, so the restored ad has no state and
        // would download again on cache().
        if (localFileState != null && localFileState.loadingFinished) {
            dest.writeByte((byte) 1);
            dest.writeString(localFileState.cacheFile.getAbsolutePath());
        }
        else dest.writeByte((byte) 0);

        dest.writeByte((byte)(impressionReported ? 1 : 0));
        dest.writeInt(requestHash);
    }

    @Override
    void setRequestHashCode(int hashCode) {
        requestHash = hashCode;
    }

    @Override
    int getRequestHashCode() {
        return requestHash;
    }
}
