// Replacement for Android-BitmapCache's CacheableBitmapDrawable (the served versions lack the form
// called here): the drawable that BitmapLruCache hands out, written from its callers in this project.
package uk.co.senab.bitmapcache;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * Unlike the library's class, this keeps no use counts and never recycles its bitmap.
 */
public class CacheableBitmapDrawable extends BitmapDrawable {
    CacheableBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }
}
