/*
 * Measures a frame so that width divided by height equals a set aspect ratio, taken either over
 * the whole size or over the area inside the view and foreground paddings. onMeasure first repeats
 * FrameLayout's own measurement to get a natural size: the largest child plus paddings, checked
 * against the minimum sizes and the foreground minimum. It then derives the free side from the
 * fixed one and measures the children again at the final size. The padding values and the
 * measure-all-children flag come from private fields of View and FrameLayout. These fields are
 * found by reflection in the constructor and read again at the start of every measure pass. A
 * ratio of 0 keeps FrameLayout's usual sizing.
 */
package ru.solnonix.shared;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.reflect.Field;

/** A FrameLayout which keeps it's aspect ratio to be fixed with respect to the width and/or height measure modes. */
public class FixedAspectFrameLayout extends FrameLayout
{
	/** Constant for MeasureMode flag. The aspect ratio is applied to the whole size of the layout,
	 * paddings included. */
	public final static int MEASURE_MODE_OUTER = 0;
	/** Constant for MeasureMode flag. The aspect ratio is applied to the area inside the paddings
	 * (including foreground paddings). */
	public final static int MEASURE_MODE_INNER = 1;
	
	/**
	 * Width divided by height, with 0 turning the ratio off; 1.5 with a width of 300 gives a
	 * height of 200.
	 */
	private float mAspectRatio = 0;
	/**
	 * Either MEASURE_MODE_OUTER or MEASURE_MODE_INNER, as checked by setMeasureMode.
	 */
	private int mMeasureMode = 0;
	
	/**
	 * Reflected handles to the private padding fields and the measure-all-children field, set by
	 * extractPrivateFields before the first measure.
	 */
	private Field mPaddingLeftField, mPaddingRightField, mPaddingTopField, mPaddingBottomField,
		mForegroundPaddingLeftField, mForegroundPaddingRightField, mForegroundPaddingTopField,
		mForegroundPaddingBottomField, mMeasureAllChildrenField;
    /**
     * Copies of those fields, refreshed by updatePrivateFieldsValues at the start of each
     * onMeasure so that padding changes made since the last pass are seen.
     */
    private int mPaddingLeft, mPaddingRight, mPaddingTop, mPaddingBottom, mForegroundPaddingLeft,
    	mForegroundPaddingRight, mForegroundPaddingTop, mForegroundPaddingBottom;
    private boolean mMeasureAllChildren;

	
    public FixedAspectFrameLayout(Context context)
    {
    	super(context);
    	// Each constructor looks up the reflected fields before any measure pass needs them.
    	extractPrivateFields();
    }

    public FixedAspectFrameLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // The XML values go through the setters, so bad attribute values throw the same
        // IllegalArgumentException; the defaults are ratio 0 and the outer mode.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FixedAspectFrameLayout, defStyle, 0);
        setAspectRatio(a.getFloat(R.styleable.FixedAspectFrameLayout_aspectRatio, 0));
        setMeasureMode(a.getInt(R.styleable.FixedAspectFrameLayout_measureMode, MEASURE_MODE_OUTER));
        a.recycle();
        extractPrivateFields();
    }

    public FixedAspectFrameLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    
    public float getAspectRatio()
    {
    	return mAspectRatio;
    }
    
    public void setAspectRatio(float aspectRatio)
    {
    	// Zero is allowed and turns the ratio off; only negative values throw.
    	if(aspectRatio < 0)
    		throw new IllegalArgumentException("Argument 'aspectRatio' must be greater or equal to zero");
    	mAspectRatio = aspectRatio;
    	requestLayout();
    }
    
    /** See MEASURE_MODE_* */
    public int getMeasureMode()
    {
    	return mMeasureMode;
    }
    
    /** See MEASURE_MODE_* */
    public void setMeasureMode(int measureMode)
    {
    	if(measureMode != MEASURE_MODE_OUTER && measureMode != MEASURE_MODE_INNER)
    		throw new IllegalArgumentException("Argument 'measureMode' must be on of 'MEASURE_MODE_INNER' and 'MEASURE_MODE_OUTER'");
    	mMeasureMode = measureMode;
    	requestLayout();
    }

    /**
     * Looks up each field by name on the class that declares it (View for the paddings,
     * FrameLayout for the rest) and makes it accessible. A failed lookup is printed, and that
     * handle stays null.
     */
    private void extractPrivateFields()
    {
        try {
        	mPaddingLeftField = View.class.getDeclaredField("mPaddingLeft");
        	mPaddingLeftField.setAccessible(true);
    		mPaddingRightField = View.class.getDeclaredField("mPaddingRight");
    		mPaddingRightField.setAccessible(true);
        	mPaddingTopField = View.class.getDeclaredField("mPaddingTop");
        	mPaddingTopField.setAccessible(true);
        	mPaddingBottomField = View.class.getDeclaredField("mPaddingBottom");
        	mPaddingBottomField.setAccessible(true);
        	mForegroundPaddingLeftField = FrameLayout.class.getDeclaredField("mForegroundPaddingLeft");
            mForegroundPaddingLeftField.setAccessible(true);
            mForegroundPaddingRightField = FrameLayout.class.getDeclaredField("mForegroundPaddingRight");
            mForegroundPaddingRightField.setAccessible(true);
            mForegroundPaddingTopField = FrameLayout.class.getDeclaredField("mForegroundPaddingTop");
            mForegroundPaddingTopField.setAccessible(true);
            mForegroundPaddingBottomField = FrameLayout.class.getDeclaredField("mForegroundPaddingBottom");
            mForegroundPaddingBottomField.setAccessible(true);
            mMeasureAllChildrenField = FrameLayout.class.getDeclaredField("mMeasureAllChildren");
            mMeasureAllChildrenField.setAccessible(true);
        } catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
    }

    private void updatePrivateFieldsValues()
    {
        try {
            // Field.get returns the int or boolean boxed, hence the casts.
            mPaddingLeft = (Integer)mPaddingLeftField.get(this);
            mPaddingRight = (Integer)mPaddingRightField.get(this);
            mPaddingTop = (Integer)mPaddingTopField.get(this);
            mPaddingBottom = (Integer)mPaddingBottomField.get(this);
            mForegroundPaddingLeft = (Integer)mForegroundPaddingLeftField.get(this);
            mForegroundPaddingRight = (Integer)mForegroundPaddingRightField.get(this);
            mForegroundPaddingTop = (Integer)mForegroundPaddingTopField.get(this);
            mForegroundPaddingBottom = (Integer)mForegroundPaddingBottomField.get(this);
            mMeasureAllChildren = (Boolean)mMeasureAllChildrenField.get(this);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
		// Must come first, since every size computed below uses these copies.
		updatePrivateFieldsValues();
		
        int count = getChildCount();
        int maxHeight = 0, maxWidth = 0;

        for (int i = 0; i < count; i++)
        {
            View child = getChildAt(i);
            // GONE children count only when FrameLayout's measure-all-children flag is set.
            if (mMeasureAllChildren || child.getVisibility() != GONE)
            {
                // Children are measured here against the parent's original specs, which gives the
                // natural content size.
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
                maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
                maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
            }
        }

        // Account for padding too
        maxWidth += mPaddingLeft + mPaddingRight + mForegroundPaddingLeft + mForegroundPaddingRight;
        maxHeight += mPaddingTop + mPaddingBottom + mForegroundPaddingTop + mForegroundPaddingBottom;

        // Check against our minimum height and width
        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
        maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());

        Drawable drawable = getForeground();
        if (drawable != null)
        {
            maxHeight = Math.max(maxHeight, drawable.getMinimumHeight());
            maxWidth = Math.max(maxWidth, drawable.getMinimumWidth());
        }

        // resolveSize keeps the natural size under UNSPECIFIED, caps it under AT_MOST and takes
        // the spec size under EXACTLY.
        int measuredWidth = resolveSize(maxWidth, widthMeasureSpec);
        int measuredHeight = resolveSize(maxHeight, heightMeasureSpec);
        
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // With no ratio, or with both sides fixed by the parent, nothing can be adjusted, so the
        // natural size stands.
        if(mAspectRatio == 0 || (widthMode == MeasureSpec.EXACTLY &&
				heightMode == MeasureSpec.EXACTLY))
        	setMeasuredDimension(measuredWidth, measuredHeight);
        else
        {
        	int width = measuredWidth, height = measuredHeight;
			// Width fixed, so the height is derived from it. In outer mode with ratio 1.5 and
			// width 300, height is round(300 / 1.5) = 200 before resolveSize. In inner mode with
			// 10 px padding on each side, 280 / 1.5 rounds to 187, and adding 20 gives 207.
			if(widthMode == MeasureSpec.EXACTLY)
			{
				if(mMeasureMode == MEASURE_MODE_INNER)
				{
					width -= mPaddingLeft + mPaddingRight + mForegroundPaddingLeft + mForegroundPaddingRight;
					height -= mPaddingTop + mPaddingBottom + mForegroundPaddingTop + mForegroundPaddingBottom;
				}
				height = Math.round(width / mAspectRatio); // Calc height by width
				if(mMeasureMode == MEASURE_MODE_INNER)
				{
					width += mPaddingLeft + mPaddingRight + mForegroundPaddingLeft + mForegroundPaddingRight;
					height += mPaddingTop + mPaddingBottom + mForegroundPaddingTop + mForegroundPaddingBottom;
				}
				height = resolveSize(height, heightMeasureSpec); // Correct the height by height resolver
			}
			else if(heightMode == MeasureSpec.EXACTLY)
			{
				// Height fixed, the mirror case: width = round(height * ratio), so height 200 at
				// ratio 1.5 gives 300, which is then resolved against the width spec.
				if(mMeasureMode == MEASURE_MODE_INNER)
				{
					width -= mPaddingLeft + mPaddingRight + mForegroundPaddingLeft + mForegroundPaddingRight;
					height -= mPaddingTop + mPaddingBottom + mForegroundPaddingTop + mForegroundPaddingBottom;
				}
				width = Math.round(height * mAspectRatio);
				if(mMeasureMode == MEASURE_MODE_INNER)
				{
					width += mPaddingLeft + mPaddingRight + mForegroundPaddingLeft + mForegroundPaddingRight;
					height += mPaddingTop + mPaddingBottom + mForegroundPaddingTop + mForegroundPaddingBottom;
				}
				width = resolveSize(width, widthMeasureSpec);
			}
			else if(width < height * mAspectRatio)
			{ 
				// Neither side is fixed and the natural size is too narrow for the ratio. Width
				// grows to round(height * ratio), the width spec may cap it, and the height is
				// then taken from the allowed width. With ratio 2, a natural 100 x 100 and a width
				// spec of AT_MOST 150, width 200 is capped to 150 and height becomes round(150 /
				// 2) = 75, giving 150 x 75.
				if(mMeasureMode == MEASURE_MODE_INNER)
				{
					width -= mPaddingLeft + mPaddingRight + mForegroundPaddingLeft + mForegroundPaddingRight;
					height -= mPaddingTop + mPaddingBottom + mForegroundPaddingTop + mForegroundPaddingBottom;
				}
				width = Math.round(height * mAspectRatio);
				if(mMeasureMode == MEASURE_MODE_INNER)
				{
					width += mPaddingLeft + mPaddingRight + mForegroundPaddingLeft + mForegroundPaddingRight;
				}
				width = resolveSize(width, widthMeasureSpec); // Measure width as is...
				if(mMeasureMode == MEASURE_MODE_INNER)
				{
					// In inner mode the paddings come off again, so the height is computed from
					// the inner width.
					width -= mPaddingLeft + mPaddingRight + mForegroundPaddingLeft + mForegroundPaddingRight;
				}
				height = Math.round(width / mAspectRatio); // and then calc the height from it
				if(mMeasureMode == MEASURE_MODE_INNER)
				{
					width += mPaddingLeft + mPaddingRight + mForegroundPaddingLeft + mForegroundPaddingRight;
					height += mPaddingTop + mPaddingBottom + mForegroundPaddingTop + mForegroundPaddingBottom;
				}
			}
			else if(width > height * mAspectRatio)
			{
				// Too wide for the ratio, the mirror of the branch above: height grows from width,
				// the height spec caps it, and width is derived from the capped height. When width
				// equals height times the ratio exactly, neither branch runs and the natural size
				// is kept.
				if(mMeasureMode == MEASURE_MODE_INNER)
				{
					width -= mPaddingLeft + mPaddingRight + mForegroundPaddingLeft + mForegroundPaddingRight;
					height -= mPaddingTop + mPaddingBottom + mForegroundPaddingTop + mForegroundPaddingBottom;
				}
				height = Math.round(width / mAspectRatio);
				if(mMeasureMode == MEASURE_MODE_INNER)
				{
					height += mPaddingTop + mPaddingBottom + mForegroundPaddingTop + mForegroundPaddingBottom;
				}
				height = resolveSize(height, heightMeasureSpec);
				if(mMeasureMode == MEASURE_MODE_INNER)
				{
					height -= mPaddingTop + mPaddingBottom + mForegroundPaddingTop + mForegroundPaddingBottom;
				}
				width = Math.round(height * mAspectRatio);
				if(mMeasureMode == MEASURE_MODE_INNER)
				{
					width += mPaddingLeft + mPaddingRight + mForegroundPaddingLeft + mForegroundPaddingRight;
					height += mPaddingTop + mPaddingBottom + mForegroundPaddingTop + mForegroundPaddingBottom;
				}
			}
			// Re-measure children with the resulting size:
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, (widthMode == MeasureSpec.EXACTLY) ?
					MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, (heightMode == MeasureSpec.EXACTLY) ?
					MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
			// The first child measure used the parent's specs. This pass gives each child specs
			// that match the chosen size: EXACTLY on sides the parent fixed and AT_MOST on the
			// others.
			for (int i = 0; i < count; i++)
	        {
	            View child = getChildAt(i);
	            if (mMeasureAllChildren || child.getVisibility() != GONE)
	                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
	        }
			setMeasuredDimension(width, height);
        }
    }
}
