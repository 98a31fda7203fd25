/*
 * An image view that recycles the last bitmap it got through setImageBitmap once that bitmap is
 * replaced by any other image source or the view leaves its window. Only a weak reference is held,
 * so a bitmap that was already collected is simply dropped.
 */
package ru.solnonix.shared;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;

import java.lang.ref.WeakReference;

public class AutoRecycleImageView extends GrowingImageView {
    
    public AutoRecycleImageView(Context context) {
        super(context);
    }

    public AutoRecycleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoRecycleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Set only by setImageBitmap with a non-null bitmap and cleared on every recycle, so this view
     * recycles each bitmap at most once.
     */
    private WeakReference<Bitmap> mBitmapToRecycle;
    
    private void recycleBitmap() {
        if (null != mBitmapToRecycle) {
            Bitmap bmp = mBitmapToRecycle.get();
            if (bmp != null)
                bmp.recycle();
            mBitmapToRecycle = null;
        }        
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // The old bitmap is recycled only after the parent has switched to the new image, so it is
        // never drawn after being recycled; the same bitmap passed again stays, as it is shown.
        if (mBitmapToRecycle != null && mBitmapToRecycle.get() == bm)
            mBitmapToRecycle = null;
        super.setImageBitmap(bm);
        this.recycleBitmap();
        if (bm != null)
            mBitmapToRecycle = new WeakReference<Bitmap>(bm);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        this.recycleBitmap();
    }
    
    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        this.recycleBitmap();
    }
    
    @Override
    public void setImageDrawable(Drawable drawable) {        
        super.setImageDrawable(drawable);
        this.recycleBitmap();
    }

    /**
     * Recycling here ties the bitmap's native memory to the view's window lifetime rather than to
     * garbage collection.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.recycleBitmap();
    }
}
