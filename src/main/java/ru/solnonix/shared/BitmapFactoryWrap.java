/*
 * Wraps BitmapFactory decoding so that running out of memory yields a null bitmap instead of an
 * error. File and byte-array decodes catch OutOfMemoryError, request a garbage collection and try
 * once more before giving up; stream decodes give up at once. The File, URI and option-less
 * overloads all funnel into the path-based or full-argument forms.
 */
package ru.solnonix.shared;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.net.URI;

public class BitmapFactoryWrap {
    private static final String TAG = "BitmapFactoryWrap";
    
    public static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        Bitmap res = null;
        try {
            res = BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            Log.d(TAG, "Error creating bitmap: trying GC", e);
            System.gc();
            // The retry uses the same options, so the same size is decoded again unchanged; null
            // is returned if the second attempt also fails.
            try {
                res = BitmapFactory.decodeFile(path, options);
            } catch (OutOfMemoryError e2) {
                Log.e(TAG, "Error creating bitmap again: returning null", e2);
            }
        }
        return res;
    }
    
    public static Bitmap decodeFile(String path) {
        return decodeFile(path, null);
    }
    
    /**
     * The File must be non-null; only the URI overload checks for null.
     */
    public static Bitmap decodeFile(File file, BitmapFactory.Options options) {
        return decodeFile(file.getAbsolutePath(), options);
    }
    
    public static Bitmap decodeFile(File file) {
        return decodeFile(file, null);
    }
    
    public static Bitmap decodeFile(URI fileUri, BitmapFactory.Options options) {
        if (fileUri == null)
            return null;
        // Only URIs whose scheme is exactly file are accepted; their path is passed to the string
        // overload.
        if (!fileUri.getScheme().equals("file"))
            throw new IllegalArgumentException("Argument 'fileUri' must be a valid file:// URI");
        return decodeFile(fileUri.getPath(), options);
    }
    
    public static Bitmap decodeFile(URI fileUri) {
        return decodeFile(fileUri, null);
    }
    
    public static Bitmap decodeStream(InputStream is, Rect outPadding, BitmapFactory.Options opts) {
        Bitmap res = null;
        try {
            // Unlike the file and byte-array forms, an out-of-memory failure here returns null
            // without a retry, since the stream has already been read by the first attempt.
            res = BitmapFactory.decodeStream(is, outPadding, opts);
        } catch (OutOfMemoryError e) {
            Log.d(TAG, "Error creating bitmap: out of memory", e);
        }
        return res;
    }
    
    public static Bitmap decodeStream(InputStream is) {
        return decodeStream(is, null, null);
    }
    
    public static Bitmap decodeByteArray(byte[] bytes, int offset, int length) {        
        return decodeByteArray(bytes, offset, length, null);
    }
    
    public static Bitmap decodeByteArray(byte[] bytes, int offset, int length, BitmapFactory.Options opts) {
        Bitmap res = null;
        try {
            res = BitmapFactory.decodeByteArray(bytes, offset, length, opts);
        } catch (OutOfMemoryError e) {
            Log.d(TAG, "Error creating bitmap: trying GC", e);
            System.gc();
            try {
                res = BitmapFactory.decodeByteArray(bytes, offset, length, opts);
            } catch (OutOfMemoryError e2) {
                Log.e(TAG, "Error creating bitmap again: returning null", e2);
            }
        }
        return res;
    }
    
}
