package ru.solnonix.shared;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Extends ImageView with an automatic matrix computed from bit flags, and optionally lets
 * adjustViewBounds grow the view past the drawable's intrinsic size up to maxWidth/maxHeight.
 */
public class AdvancedImageView extends ImageView {

    /**
     * Flags combine by addition or OR: bits 0x1000/0x2000 act on width, 0x100/0x200 on height,
     * 0x10000 is MATCH_BOUNDS, and the low byte holds gravity.
     */
    private static final class AutoMatrix {
        public static final int NONE = 0x00000000; // No automatic matrix
        /**
         * Equal to NONE, so a config of 0 means the user matrix is passed to ImageView unchanged.
         */
        public static final int MATRIX = 0x00000000; // Matrix is matrix, period.
        
        // Shrink a side down to the view size if the image is larger
        public static final int FIT_WIDTH   = 0x00001000;
        public static final int FIT_HEIGHT  = 0x00000100;
                
        // Enlarge a side up to the view size if the image is smaller
        public static final int OVERLAP_WIDTH   = 0x00002000;
        public static final int OVERLAP_HEIGHT  = 0x00000200;
        
        // Exact match: the side always equals the view size
        public static final int EXACT_WIDTH     = 0x00003000; // FIT_WIDTH + OVERLAP_WIDTH
        public static final int EXACT_HEIGHT    = 0x00000300; // FIT_HEIGHT + OVERLAP_HEIGHT
        
        // MATCH_BOUNDS (0x10000) + FIT_WIDTH (0x1000) + FIT_HEIGHT (0x0100)
        public static final int FIT = 0x00011100;
        
        // XY scaling (might fill height with width and vice versa by stretching their sizes)
        public static final int FIT_XY = 0x00003300; // 0x3000 (EXACT_WIDTH) + 0x0300 (EXACT_HEIGHT)
        /**
         * Any config with both exact bits set stretches the drawable over the whole content area.
         */
        public static final int EXACT = FIT_XY; // An alias
        
        public static final int FIT_CENTER  = 0x00011133; // FIT (0x00011100) + CENTER (0x33)
        public static final int FIT_START   = 0x00011111; // FIT (0x00011100) + GRAVITATE_START (0x11)
        public static final int FIT_END     = 0x00011122; // FIT (0x00011100) + GRAVITATE_END (0x22)
        
        public static final int CENTER_CROP     = 0x00012233; // MATCH_BOUNDS (0x10000) + OVERLAP_WIDTH (0x2000) + OVERLAP_HEIGHT (0x0200) + CENTER (0x33)
        public static final int FILL            = 0x00012200; // MATCH_BOUNDS (0x10000) + OVERLAP_WIDTH (0x2000) + OVERLAP_HEIGHT (0x0200)
        public static final int CENTER_INSIDE   = 0x00001133; // 0x1000 (FIT_WIDTH) + 0x0100 (FIT_HEIGHT) + CENTER (0x33)
        /**
         * Applied only when neither side already matches; for a view of 200x100 and an image
         * scaled to 400x300, width needs 2.0 and height 3.0, so width is matched.
         */
        public static final int MATCH_BOUNDS    = 0x00010000; // Matches the view along the side needing the smaller scale change
        public static final int CENTER          = 0x00000033; // GRAVITATE_CENTER
        
        // Gravity flags
        public static final int GRAVITATE_TOP      = 0x01;
        public static final int GRAVITATE_BOTTOM   = 0x02;
        public static final int GRAVITATE_LEFT     = 0x10;
        public static final int GRAVITATE_RIGHT    = 0x20;
        public static final int GRAVITATE_START    = 0x11; // GRAVITATE_LEFT + GRAVITATE_TOP
        public static final int GRAVITATE_END      = 0x22; // GRAVITATE_RIGHT + GRAVITATE_BOTTOM
        public static final int GRAVITATE_CENTER_X = 0x30;
        public static final int GRAVITATE_CENTER_Y = 0x03;
        public static final int GRAVITATE_CENTER   = 0x33;

        // Utility masks for the horizontal and vertical gravity bits
        private static final int GRAVITATE_X_MASK = 0x00000030;
        private static final int GRAVITATE_Y_MASK = 0x00000003;
        private static final int GRAVITATE_MASK = GRAVITATE_X_MASK | GRAVITATE_Y_MASK;
    };
    
    /**
     * Handles to private ImageView members; this class reads them to repeat ImageView's own
     * measuring.
     */
    private static final Field sMaxWidthField;
    private static final Field sMaxHeightField;
    private static final Field sDrawableWidthField;
    private static final Field sDrawableHeightField;
    private static final Field sAdjustViewBoundsField;
    private static final Method sResolveUriMethod;
    
    /**
     * Starting at MATRIX keeps plain ImageView behaviour until a config is set.
     */
    private int mAutoMatrixConfig = AutoMatrix.MATRIX;
    private boolean mAllowViewBoundsToGrow = false;
    
    // A clone of the private field of ImageView class
    private int mMaxWidth;
    // A clone of the private field of ImageView class
    private int mMaxHeight;
    // A clone of the private field of ImageView class
    private int mDrawableWidth;
    // A clone of the private field of ImageView class
    private int mDrawableHeight;
    // A clone of the private field of ImageView class
    private boolean mAdjustViewBounds;
    
    private final Matrix mUserMatrix = new Matrix();
    private final Matrix mAutoMatrix = new Matrix();
    private boolean mHaveFrame = false;
    private RectF mTempSrc = new RectF(), mTempDst = new RectF();
    
    /**
     * Last inputs of configureAutoMatrix; -1 forces the first call to compute.
     */
    private int mPrevAutoMatrixConfig = -1;
    private int mPrevWidth = -1;
    private int mPrevHeight = -1;
    private int mPrevDrawableWidth = -1;
    private int mPrevDrawableHeight = -1;
    
    /**
     * If any member is absent on the running platform, loading the class fails with a
     * RuntimeException.
     */
    static
    {
        try
        {
            sMaxWidthField = ImageView.class.getDeclaredField("mMaxWidth");
            sMaxWidthField.setAccessible(true);
            sMaxHeightField = ImageView.class.getDeclaredField("mMaxHeight");
            sMaxHeightField.setAccessible(true);
            sDrawableWidthField = ImageView.class.getDeclaredField("mDrawableWidth");
            sDrawableWidthField.setAccessible(true);
            sDrawableHeightField = ImageView.class.getDeclaredField("mDrawableHeight");
            sDrawableHeightField.setAccessible(true);
            sAdjustViewBoundsField = ImageView.class.getDeclaredField("mAdjustViewBounds");
            sAdjustViewBoundsField.setAccessible(true);
            sResolveUriMethod = ImageView.class.getDeclaredMethod("resolveUri");
            sResolveUriMethod.setAccessible(true);
        } catch (SecurityException e) {
            throw new RuntimeException(e);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }
    
    public AdvancedImageView(Context context) {
        super(context);
    }

    public AdvancedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads the two custom attributes; an autoMatrix config other than MATRIX switches the scale
     * type to MATRIX.
     */
    public AdvancedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AdvancedImageView, defStyle, 0);
        this.setAllowViewBoundsToGrow(a.getBoolean(R.styleable.AdvancedImageView_allowViewBoundsToGrow, false));
        this.setAutoMatrixConfig(a.getInt(R.styleable.AdvancedImageView_autoMatrix, AutoMatrix.MATRIX));
        a.recycle();
    }
    
    /**
     * Drawable loading happens inside the private resolveUri, so it is called before the drawable
     * is read during measuring.
     */
    private void invokeResolveUri() {
        try {
            sResolveUriMethod.invoke(this);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Copies the parent's private state into the local fields; call it before reading any of them,
     * as the parent may have changed them.
     */
    private void updateParentPrivateFields() {
        try {
            mMaxWidth = (Integer)sMaxWidthField.get(this);
            mMaxHeight = (Integer)sMaxHeightField.get(this);
            mDrawableWidth = (Integer)sDrawableWidthField.get(this);
            mDrawableHeight = (Integer)sDrawableHeightField.get(this);
            mAdjustViewBounds = (Boolean)sAdjustViewBoundsField.get(this);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
    
    @Override
    public boolean getAdjustViewBounds() {
        try {
            return (Boolean)sAdjustViewBoundsField.get(this);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        try {
            sAdjustViewBoundsField.set(this, adjustViewBounds);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }        
        requestLayout();
    }
    
    public boolean getAllowViewBoundsToGrow() {
        return mAllowViewBoundsToGrow;
    }

    public void setAllowViewBoundsToGrow(boolean allowViewBoundsToGrow) {
        mAllowViewBoundsToGrow = allowViewBoundsToGrow;
        requestLayout();
    }
    
    /**
     * Returns the user matrix, not the one in effect, so callers never see or change the automatic
     * matrix.
     */
    @Override
    public Matrix getImageMatrix() {
        return mUserMatrix;
    }

    @Override
    public void setImageMatrix(Matrix matrix) {
        mUserMatrix.set(matrix);
        if (mAutoMatrixConfig == AutoMatrix.MATRIX)
            super.setImageMatrix(matrix);
    }

    /**
     * The view size is only valid after a frame is set, so the automatic matrix is recomputed
     * here.
     */
    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean result = super.setFrame(l, t, r, b);
        mHaveFrame = true;
        configureAutoMatrix();
        return result;
    }
    
    private int resolveAdjustedSize(int desiredSize, int maxSize, int measureSpec) {
        int result = desiredSize;
        final int specMode = View.MeasureSpec.getMode(measureSpec);
        final int specSize = View.MeasureSpec.getSize(measureSpec);
        switch (specMode) {
            case View.MeasureSpec.UNSPECIFIED:
                // Parent says we can be as big as we want. Just don't be larger
                // than max size imposed on ourselves.
                result = Math.min(desiredSize, maxSize);
                break;

            case View.MeasureSpec.AT_MOST:
                // Parent says we can be as big as we want, up to specSize.
                // Don't be larger than specSize, and don't be larger than
                // the max size imposed on ourselves.
                result = Math.min(Math.min(desiredSize, specSize), maxSize);
                break;

            case View.MeasureSpec.EXACTLY:
                // No choice. Do what we are told.
                result = specSize;
                break;
       }
       return result;                
    }
    
    /**
     * Mirrors ImageView measuring, but sizes start from maxWidth/maxHeight rather than the
     * intrinsic size, so the view can grow beyond the drawable.
     */
    private void onMeasureWithGrow(int widthMeasureSpec, int heightMeasureSpec) {
        invokeResolveUri();
        // Desired aspect ratio of the view's contents (not including padding)
        float desiredAspect = 0.0f;

        // Whether we are allowed to change the view's width / height
        boolean resizeWidth = false;
        boolean resizeHeight = false;
        
        int w;
        int h;
        
        final Drawable d = getDrawable();

        if (d == null) {
            // If no drawable, its intrinsic size is 0.
            w = h = 0;
        } else {
            w = d.getIntrinsicWidth();
            h = d.getIntrinsicHeight();
            // A zero or negative intrinsic size is treated as 1 so the aspect ratio below never
            // divides by zero.
            if (w <= 0) w = 1;
            if (h <= 0) h = 1;

            // We are supposed to adjust view bounds to match the aspect
            // ratio of our drawable. See if that is possible.
            if (mAdjustViewBounds) {
                final int widthSpecMode = View.MeasureSpec.getMode(widthMeasureSpec);
                final int heightSpecMode = View.MeasureSpec.getMode(heightMeasureSpec);

                resizeWidth = widthSpecMode != View.MeasureSpec.EXACTLY;
                resizeHeight = heightSpecMode != View.MeasureSpec.EXACTLY;

                desiredAspect = w / (float) h;
            }
        }
        
        final int pleft = getPaddingLeft();
        final int pright = getPaddingRight();
        final int ptop = getPaddingTop();
        final int pbottom = getPaddingBottom();

        int widthSize;
        int heightSize;

        if (resizeWidth || resizeHeight) {
            /* If we get here, it means we want to resize to match the drawables aspect ratio, and we have the freedom to change at
             * least one dimension.
             */

            // Get the max possible width given our constraints
            widthSize = resolveAdjustedSize(mMaxWidth, mMaxWidth, widthMeasureSpec);

            // Get the max possible height given our constraints
            heightSize = resolveAdjustedSize(mMaxHeight, mMaxHeight, heightMeasureSpec);

            if (desiredAspect != 0.0f) {
                // See what our actual aspect ratio is
                final float actualAspect = (float) (widthSize - pleft - pright) / (heightSize - ptop - pbottom);

                // Within this tolerance the ratio is treated as already matching.
                if (Math.abs(actualAspect - desiredAspect) > 0.0000001) {

                    boolean done = false;

                    // Try adjusting width to be proportional to height
                    if (resizeWidth) {
                        // For a 2.0 aspect and 300 px content height with 10 px padding per side,
                        // the width becomes 600 + 20 = 620.
                        final int newWidth = (int) (desiredAspect * (heightSize - ptop - pbottom) + pleft + pright);
                        if (newWidth <= widthSize) {
                            widthSize = newWidth;
                            done = true;
                        }
                    }
                    
                    // Try adjusting height to be proportional to width
                    if (!done && resizeHeight) {
                        final int newHeight = (int) ((widthSize - pleft - pright) / desiredAspect + ptop + pbottom);
                        if (newHeight <= heightSize) {
                            heightSize = newHeight;
                        }
                    }
                }
            }
        } else {
            // We are either don't want to preserve the drawables aspect ratio,
            // or we are not allowed to change view dimensions. Just measure in
            // the normal way.
            w += pleft + pright;
            h += ptop + pbottom;

            w = Math.max(w, getSuggestedMinimumWidth());
            h = Math.max(h, getSuggestedMinimumHeight());

            widthSize = resolveSize(w, widthMeasureSpec);
            heightSize = resolveSize(h, heightMeasureSpec);
        }

        setMeasuredDimension(widthSize, heightSize);
    }
    
    /**
     * Parent fields are refreshed first because the grow path reads maxWidth, maxHeight and
     * adjustViewBounds.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        this.updateParentPrivateFields();
        if (mAdjustViewBounds && mAllowViewBoundsToGrow)
            this.onMeasureWithGrow(widthMeasureSpec, heightMeasureSpec);
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.configureAutoMatrix();
    }
    
    public int getAutoMatrixConfig() {
        return mAutoMatrixConfig;
    }

    /**
     * Leaving MATRIX mode forces the MATRIX scale type, so a scale type set earlier is lost.
     */
    public void setAutoMatrixConfig(int autoMatrixConfig) {
        mAutoMatrixConfig = autoMatrixConfig;
        if (mAutoMatrixConfig == AutoMatrix.MATRIX) {
            // Restore the user-supplied matrix
            super.setImageMatrix(mUserMatrix);
        } else {
            this.setScaleType(ScaleType.MATRIX);
            this.configureAutoMatrix();
        }
    }
    
    /**
     * Sizes here are the content area, with padding removed; the drawable size comes from the
     * parent's cached fields.
     */
    private void configureAutoMatrix() {
        this.updateParentPrivateFields();

        // Let's retrieve dimension information right now
        final int vWidth  = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
        final int vHeight = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();
        final int dWidth  = mDrawableWidth;
        final int dHeight = mDrawableHeight;
        
        // If at least one value is different -- it means it's worth doing the work
        if (!(mPrevAutoMatrixConfig == mAutoMatrixConfig && mAutoMatrixConfig == AutoMatrix.MATRIX) &&
            !(mPrevAutoMatrixConfig == mAutoMatrixConfig && mPrevDrawableWidth == dWidth && mPrevDrawableHeight == dHeight && mPrevWidth == vWidth && mPrevHeight == vHeight))
        {
            mPrevAutoMatrixConfig = mAutoMatrixConfig;
            mPrevWidth = vWidth;
            mPrevHeight = vHeight;
            mPrevDrawableWidth = dWidth;
            mPrevDrawableHeight = dHeight;
            
            if (mAutoMatrixConfig == AutoMatrix.MATRIX) {
                mAutoMatrix.reset();
                super.setImageMatrix(mUserMatrix);
            } else {
                final Drawable drawable = getDrawable();
                if (drawable != null && mHaveFrame)
                {
                    // A missing intrinsic size leads to stretching over the content area in the
                    // else branch.
                    if (dWidth > 0 && dHeight > 0)
                    {
                        int newWidth  = dWidth;
                        int newHeight = dHeight;
                        
                        // Width rule first, keeping the aspect ratio: 800x600 into 400 wide gives
                        // 400x300.
                        if (AutoMatrix.FIT_WIDTH == (mAutoMatrixConfig & AutoMatrix.FIT_WIDTH) && newWidth > vWidth || AutoMatrix.OVERLAP_WIDTH == (mAutoMatrixConfig & AutoMatrix.OVERLAP_WIDTH) && newWidth < vWidth)
                        {
                            newWidth = vWidth;
                            newHeight = (int)Math.round((double) (newWidth * dHeight) / dWidth);
                        }
                        
                        // The height rule can undo the width result; an image of 400x300 with 200
                        // px height allowed becomes 267x200.
                        if (AutoMatrix.FIT_HEIGHT == (mAutoMatrixConfig & AutoMatrix.FIT_HEIGHT) && newHeight > vHeight || AutoMatrix.OVERLAP_HEIGHT == (mAutoMatrixConfig & AutoMatrix.OVERLAP_HEIGHT) && newHeight < vHeight)
                        {
                            newHeight = vHeight;
                            newWidth = (int)Math.round((double) (newHeight * dWidth) / dHeight);
                        }
                        
                        // Limitation care -- it has the lowest priority
                        if (AutoMatrix.FIT_WIDTH == (mAutoMatrixConfig & AutoMatrix.FIT_WIDTH) && newWidth > vWidth || AutoMatrix.OVERLAP_WIDTH == (mAutoMatrixConfig & AutoMatrix.OVERLAP_WIDTH) && newWidth < vWidth)
                        {
                            newWidth = vWidth;
                        }
                        
                        if (AutoMatrix.MATCH_BOUNDS == (mAutoMatrixConfig & AutoMatrix.MATCH_BOUNDS) && newWidth != vWidth && newHeight != vHeight)
                        {
                            final double absScaleW = (vWidth > newWidth ? 1.0*vWidth/newWidth : 1.0*newWidth/vWidth);
                            final double absScaleH = (vHeight > newHeight ? 1.0*vHeight/newHeight : 1.0*newHeight/vHeight);
                            if (absScaleW < absScaleH) {
                                newWidth = vWidth;
                                newHeight = (int)Math.round((double) (newWidth * dHeight) / dWidth);
                            } else {
                                newHeight = vHeight;
                                newWidth = (int)Math.round((double) (newHeight * dWidth) / dHeight);
                            }
                        }
                        
                        // Only a drawable already at the full size needs no matrix: ImageView puts
                        // the bounds back to the intrinsic size on each layout and new drawable,
                        // so any other full-size result is scaled by the matrix below.
                        if (newWidth == vWidth && newHeight == vHeight && newWidth == dWidth && newHeight == dHeight)
                        {
                            // The same as the intrinsic bounds, so ImageView keeps them
                            drawable.setBounds(0, 0, vWidth, vHeight);
                            mAutoMatrix.reset();
                            super.setImageMatrix(mAutoMatrix);
                        }
                        else
                        {
                            // Gravity bits are compared by axis mask; anything other than pure
                            // left or right, including 0, centers the image.
                            int offsetX;
                            if (AutoMatrix.GRAVITATE_LEFT == (mAutoMatrixConfig & AutoMatrix.GRAVITATE_X_MASK))
                            {
                                offsetX = 0;
                            }
                            else if (AutoMatrix.GRAVITATE_RIGHT == (mAutoMatrixConfig & AutoMatrix.GRAVITATE_X_MASK))
                            {
                                offsetX = vWidth - newWidth;
                            }
                            else
                                offsetX = (vWidth - newWidth) / 2;
                            
                            int offsetY;
                            if (AutoMatrix.GRAVITATE_TOP == (mAutoMatrixConfig & AutoMatrix.GRAVITATE_Y_MASK))
                            {
                                offsetY = 0;
                            }
                            else if (AutoMatrix.GRAVITATE_BOTTOM == (mAutoMatrixConfig & AutoMatrix.GRAVITATE_Y_MASK))
                            {
                                offsetY = vHeight - newHeight;
                            }
                            else
                                offsetY = (vHeight - newHeight) / 2;
                            
                            mTempSrc.set(0, 0, dWidth, dHeight);
                            mTempDst.set(offsetX, offsetY, newWidth + offsetX, newHeight + offsetY);
                                                
                            // FILL maps the drawable rectangle exactly onto the computed target,
                            // with no further aspect correction.
                            mAutoMatrix.setRectToRect(mTempSrc, mTempDst, Matrix.ScaleToFit.FILL);
                            
                            super.setImageMatrix(mAutoMatrix);
                        }
                    }
                    else
                    {
                        drawable.setBounds(0, 0, vWidth, vHeight);
                        mAutoMatrix.reset();
                        super.setImageMatrix(mAutoMatrix);
                    }
                }
            }
        }             
    }
}
