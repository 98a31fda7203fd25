// Replacement for Android-BitmapCache's BitmapLruCache (Maven Central's 2.2.1 and 2.3 lack the form
// called here): a memory LRU of decoded bitmaps plus plain files on disk,
// both keyed by the image URL. Written from its callers in this project.
package uk.co.senab.bitmapcache;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ru.solnonix.shared.BitmapFactoryWrap;

public class BitmapLruCache {
    private static final String TAG = "BitmapLruCache";

    /**
     * BOTH keeps a decoded bitmap in memory as well as on disk; DISK keeps it on disk only.
     */
    public enum CacheMode {
        BOTH, DISK
    }

    private final Resources mResources;
    private final File mDiskDir;
    private final LruCache<String, CacheableBitmapDrawable> mMemory;

    public BitmapLruCache(Resources resources, File diskDir, int memoryBytes) {
        mResources = resources;
        mDiskDir = diskDir;
        // Evicted bitmaps are simply dropped here, whereas the library's memory cache marks them
        // uncached so they can be recycled.
        mMemory = new LruCache<String, CacheableBitmapDrawable>(memoryBytes) {
            @Override
            protected int sizeOf(String key, CacheableBitmapDrawable value) {
                return value.getBitmap().getByteCount();
            }
        };
    }

    public CacheableBitmapDrawable getFromMemoryCache(String url) {
        return mMemory.get(url);
    }

    public CacheableBitmapDrawable getFromDiskCache(String url, int targetWidth, int targetHeight) {
        File file = getFile(url);
        return file.exists() ? decode(file, targetWidth, targetHeight) : null;
    }

    /**
     * Stores the stream's bytes on disk under the URL and decodes them, scaled down to the target
     * size (0 means no limit). Returns null when the bytes are no image; nothing is kept then.
     */
    public CacheableBitmapDrawable put(String url, InputStream is, int targetWidth, int targetHeight, CacheMode mode) {
        File file = getFile(url);
        File tmp = new File(mDiskDir, file.getName() + ".tmp");
        try {
            mDiskDir.mkdirs();
            OutputStream os = new FileOutputStream(tmp);
            try {
                byte[] buffer = new byte[8192];
                for (int len = is.read(buffer); len != -1; len = is.read(buffer)) {
                    os.write(buffer, 0, len);
                }
            } finally {
                os.close();
            }
        } catch (IOException ex) {
            Log.w(TAG, "Cannot store " + url, ex);
            tmp.delete();
            return null;
        }

        CacheableBitmapDrawable drawable = decode(tmp, targetWidth, targetHeight);
        if (drawable == null) {
            tmp.delete();
            return null;
        }
        tmp.renameTo(file);
        if (mode == CacheMode.BOTH) {
            mMemory.put(url, drawable);
        }
        return drawable;
    }

    private CacheableBitmapDrawable decode(File file, int targetWidth, int targetHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactoryWrap.decodeFile(file, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }

        // The largest power of two that keeps the image at least as large as the target.
        int sample = 1;
        while ((targetWidth > 0 || targetHeight > 0)
                && (targetWidth <= 0 || options.outWidth / (sample * 2) >= targetWidth)
                && (targetHeight <= 0 || options.outHeight / (sample * 2) >= targetHeight)) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactoryWrap.decodeFile(file, options);
        return bitmap == null ? null : new CacheableBitmapDrawable(mResources, bitmap);
    }

    private File getFile(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            return new File(mDiskDir, String.format("%032x", new BigInteger(1, digest)));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
