/*
 * Loads an image into an ImageView from a bitmap cache, a local file or the network, and only the
 * newest request for a view may change that view's image. Before starting, onPreExecute settles
 * the cheap cases: the same URI already loading, a null URI, or a memory-cache hit. Otherwise it
 * shows a progress drawable and records the task in a static map from view to task. doInBackground
 * tries the disk cache, then a file path, then an HTTP stream, and stores decoded images through
 * the cache. onPostExecute applies the result only if the task is still the one mapped to its
 * view.
 */
package com.oblatix.news.util;

import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.ImageView;

import backport.android.os.AsyncTask;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.WeakHashMap;

import lombok.NonNull;

import uk.co.senab.bitmapcache.BitmapLruCache;
import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class ImageSetAsyncTask extends AsyncTask<Void, Void, SoftReference<CacheableBitmapDrawable>> {

    private static final String TAG = "ImageSetAsyncTask";

    /**
     * Holds one entry per view naming its current task. The weak keys drop an entry once its view
     * is collected, and replacing an entry makes the older task's result be ignored.
     */
    private static final WeakHashMap<ImageView, ImageSetAsyncTask> tasks = new WeakHashMap<ImageView, ImageSetAsyncTask>();
    /**
     * Shared fallback when no Options are given. It has no cache, so tasks using it end by showing
     * the no-image drawable.
     */
    private static final Options defaultOptions = new Options();

    @NonNull
    private final WeakReference<ImageView> imageViewRef;
    @NonNull
    private final Options options;
    @Nullable
    private final String imageUri;
    private final BitmapLruCache cache;


    /**
     * A null options falls back to defaultOptions, and the cache is taken once from the chosen
     * options.
     */
    public ImageSetAsyncTask(@NonNull ImageView imageView, @Nullable String imageUri, @Nullable Options options) {
        if (imageView == null) throw new NullPointerException("imageView");
        this.imageViewRef = new WeakReference<ImageView>(imageView);
        this.imageUri = imageUri;
        this.options = options == null ? defaultOptions : options;
        this.cache = this.options.cache;
    }

    /**
     * Queued on SERIAL_EXECUTOR rather than a parallel pool.
     */
    public void exec() {
        executeOnExecutor(SERIAL_EXECUTOR);
    }

    @Override
    protected void onPreExecute() {
        // The order matters. The running-task check comes first, so a duplicate request for the
        // same URI is dropped without touching the view. A null URI or a memory-cache hit sets the
        // image directly and cancels the task, so the background load is skipped.
        if (loseToAlreadyRunningTask() || setImageIfNull() || setImageFromMemoryCache()) {
            cancel(true);
        } else {
            // Shows the progress drawable and claims the view, so any older task for it will have
            // its result ignored.
            setImageDrawable(options.progressDrawable);
            putSelfToTasks();
        }
    }

    @Override
    protected SoftReference<CacheableBitmapDrawable> doInBackground(Void ... nothing) {
        SoftReference<CacheableBitmapDrawable> bitmapRef = null;
        // Only the cache makes a drawable of the loaded bytes, so without one the no-image
        // drawable is shown.
        if (imageUri == null || cache == null) {
            return null;
        } else {
            // The disk cache is checked at the target size before any file or network read.
            CacheableBitmapDrawable bmpFromDiskCache = getImageFromDiscCache();
            if (bmpFromDiskCache != null) {
                bitmapRef = new SoftReference<CacheableBitmapDrawable>(bmpFromDiskCache);
            } else
            if (this.imageUri.startsWith("/")) {
                try (InputStream is = new FileInputStream(imageUri)) {
                    bitmapRef = new SoftReference<CacheableBitmapDrawable>(cache.put(imageUri, is, options.targetWidth, options.targetHeight, options.cacheMode));
                } catch (IOException fileNotFound) {                }
            } else {
                URI uri;
                try {
                    uri = new URI(imageUri);
                } catch (URISyntaxException parseError) {
                    Log.e(TAG, "Malformed uri '"+imageUri+"'", parseError);
                    return null;
                }
                // A file: URI is read from its path, and the decoded image is stored under that
                // path rather than under the full URI string.
                if ("file".equals(uri.getScheme())) {
                    try (InputStream is = new FileInputStream(uri.getPath())) {
                        bitmapRef = new SoftReference<CacheableBitmapDrawable>(cache.put(uri.getPath(), is, options.targetWidth, options.targetHeight, options.cacheMode));
                    } catch (IOException fileNotFound) {                    }
                } else {
                    // Any other scheme is streamed over HTTP; a network failure returns null, so
                    // the no-image drawable is shown.
                    InputStream is;
                    try {
                        is = DownloadUtil.getStream(uri);
                    } catch (IOException networkError) {
                        return null;
                    }
                    // The stream is closed whether or not cache.put succeeds, and a failed close
                    // returns null instead of the decoded image.
                    try {
                        bitmapRef = new SoftReference<CacheableBitmapDrawable>(cache.put(imageUri, is, options.targetWidth, options.targetHeight, options.cacheMode));
                    } finally {
                        try {
                            is.close();
                        } catch (IOException e) {
                            return null;
                        }
                    }
                }
            }
        }
        // The drawable is held in a SoftReference, so it may be reclaimed before onPostExecute
        // reads it. That case also falls back to the no-image drawable.
        return bitmapRef;
    }

    @Override
    protected void onPostExecute(final SoftReference<CacheableBitmapDrawable> bitmapRef) {
        // Nothing is shown once the view has been collected.
        final ImageView imageView = imageViewRef.get();
        if (imageView == null) {
            removeSelfFromTasks();
        } else {
            imageView.post(new Runnable() {
                public void run() {
                    CacheableBitmapDrawable bmp;
                    if (bitmapRef == null) {
                        bmp = null;
                    } else {
                        bmp = bitmapRef.get();
                    }
                    // Only the task still registered for this view may set its image, so a result
                    // from a task replaced by a newer request is dropped.
                    if (tasks.get(imageView) == ImageSetAsyncTask.this) {
                        removeSelfFromTasks();
                        if (bmp == null) {
                            setImageDrawable(options.noImageDrawable);
                        } else {
                            setImageDrawable(bmp);
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onCancelled() {
        // Clears the map entry only if it still points to this task, leaving a newer task's entry
        // in place.
        removeSelfFromTasks();
    }

    private void putSelfToTasks() {
        ImageView imageView = imageViewRef.get();
        if (imageView != null) tasks.put(imageView, this);
    }

    private void removeSelfFromTasks() {
        ImageView imageView = imageViewRef.get();
        if (imageView != null && tasks.get(imageView) == this) tasks.remove(imageView);
    }

    private boolean setImageIfNull() {
        boolean result;
        if (imageUri == null) {
            setImageDrawable(options.noImageDrawable);
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    private boolean loseToAlreadyRunningTask() {
        boolean lost;
        // Finds the task already registered for the same view. If its URI differs, that task is
        // cancelled without interrupting its thread, and this task later replaces its map entry.
        ImageSetAsyncTask runningTask = tasks.get(imageViewRef.get());
        if (runningTask != null && !runningTask.isCancelled() && isSameUrlTask(runningTask)) {
            lost = true;
        } else {
            if (runningTask != null && !runningTask.isCancelled()) runningTask.cancel(false);
            lost = false;
        }
        return lost;
    }

    private boolean isSameUrlTask(@NonNull ImageSetAsyncTask task) {
        if (task == null) throw new NullPointerException("task");
        // Two null URIs count as the same request.
        return imageUri == null ? task.imageUri == null : imageUri.equals(task.imageUri);
    }

    private boolean setImageFromMemoryCache() {
        boolean set;
        CacheableBitmapDrawable bitmap = getImageFromMemoryCache();
        if (bitmap == null) {
            set = false;
        } else {
            setImageDrawable(bitmap);
            set = true;
        }
        return set;
    }

    private void setImageDrawable(@Nullable Drawable drawable) {
        ImageView imageView = imageViewRef.get();
        if (imageView != null) imageView.setImageDrawable(drawable);
    }

    private CacheableBitmapDrawable getImageFromMemoryCache() {
        // Returns null when there is no cache or URI, so onPreExecute goes on to the background
        // path.
        return cache != null && imageUri != null ? cache.getFromMemoryCache(imageUri) : null;
    }

    private CacheableBitmapDrawable getImageFromDiscCache() {
        return options.cache != null && imageUri != null ? cache.getFromDiskCache(imageUri, options.targetWidth, options.targetHeight) : null;
    }

    /**
     * Settings built by chained calls. The defaults are zero target sizes, CacheMode.BOTH and no
     * cache, and with no cache no image is ever loaded.
     */
    public static class Options {

        int targetWidth = 0;
        int targetHeight = 0;
        BitmapLruCache cache = null;
        BitmapLruCache.CacheMode cacheMode = BitmapLruCache.CacheMode.BOTH;
        Drawable noImageDrawable = null;
        Drawable progressDrawable = null;

        public Options() {
        }

        public Options cache(BitmapLruCache cache) {
            this.cache = cache;
            return this;
        }

        public Options cacheMode(BitmapLruCache.CacheMode cacheMode) {
            this.cacheMode = cacheMode;
            return this;
        }

        public Options noImageDrawable(Drawable noImageDrawable) {
            this.noImageDrawable = noImageDrawable;
            return this;
        }

        public Options progressDrawable(Drawable progressDrawable) {
            this.progressDrawable = progressDrawable;
            return this;
        }

        public Options targetHeight(int targetHeight) {
            this.targetHeight = targetHeight;
            return this;
        }

        public Options targetWidth(int targetWidth) {
            this.targetWidth = targetWidth;
            return this;
        }

        public int targetWidth() {
            return targetWidth;
        }

        public int targetHeight() {
            return targetHeight;
        }

        public BitmapLruCache cache() {
            return cache;
        }

        public BitmapLruCache.CacheMode cacheMode() {
            return cacheMode;
        }

        public Drawable noImageDrawable() {
            return noImageDrawable;
        }

        public Drawable progressDrawable() {
            return progressDrawable;
        }
    }
}
