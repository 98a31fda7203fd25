/*
 * Shows a frame clipped to a fixed collapsed height when its content is taller, and switches
 * between that height and the full content height with a height animation on each click. onMeasure
 * keeps mDesiredHeight as the full measured height and clamps the frame while it is collapsed.
 * performClick flips mExpanded and runs an ExpandAnimation that drives the layout height between
 * the two values. mAnimating is set from the animation start until shortly after its end, and
 * while it is set onMeasure leaves mDesiredHeight alone. Listener callbacks bracket each change:
 * onExpanding or onCollapsing at the start, then onExpand or onCollapse after the height returns
 * to wrap_content.
 */
package ru.solnonix.shared;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

/** A FrameLayout which animates it's height (expand/collapse with animation). */
public class ExpandableFrame extends FrameLayout
{
	/** Type of the listener which listens to the expanding/collapsing events of the ExpandableFrame
	 * widget. */
	public interface OnExpandListener
	{
		/** Called just before frame expands. */
		public void onExpanding(ExpandableFrame v);
		
		/** Called just before frame collapses. */
		public void onCollapsing(ExpandableFrame v);
		
		/** Called when frame expanded. */
		public void onExpand(ExpandableFrame v);
		
		/** Called when frame collapsed. */
		public void onCollapse(ExpandableFrame v);
	}

	
	/**
	 * Never null: every constructor and setOnExpandListener install a no-op listener in place of
	 * null, so callbacks are made without checks.
	 */
	private OnExpandListener mListener;
	private boolean mAnimating = false;
	/**
	 * False means collapsed. It starts false, onMeasure sets it to true when the content fits
	 * within the collapsed height, and performClick flips it.
	 */
	private boolean mExpanded = false;
	/**
	 * mCollapsedHeight is in pixels, and 0 turns collapsing off. mDesiredHeight is the full
	 * content height from the last measure pass taken while not animating. The one-argument
	 * constructor leaves all three at 0, so its animations have zero duration until
	 * setAnimationDuration is called.
	 */
	private int mCollapsedHeight = 0, mDesiredHeight = 0, mAnimationDuration = 0;

	
	public ExpandableFrame(Context context)
	{
		super(context);
		mListener = new DefaultOnExpandListener();
		// Clickable, so that a tap reaches performClick, which does the toggling.
		setClickable(true);
	}

	public ExpandableFrame(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public ExpandableFrame(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mListener = new DefaultOnExpandListener();
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandableFrame, 0, 0);
		mCollapsedHeight = (int)a.getDimension(R.styleable.ExpandableFrame_collapsedHeight, 0);
		// Milliseconds, as Animation.setDuration takes them; 500 when the attribute is absent.
		mAnimationDuration = a.getInteger(R.styleable.ExpandableFrame_animationDuration, 500);
		a.recycle();
		setClickable(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// During the animation the height comes from the layout params that ExpandAnimation
		// writes, so returning here keeps mDesiredHeight at the full height instead of an
		// intermediate one.
		if(mAnimating)
			return;
		// Full content height from the first measure, taken before any clamping.
		mDesiredHeight = getMeasuredHeight();
		// When the frame is collapsed and the content is taller than the limit, it is measured
		// again at exactly the collapsed height; content of 300 with a limit of 100 yields 100.
		if(!mExpanded && mCollapsedHeight != 0 && mDesiredHeight > mCollapsedHeight)
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(mCollapsedHeight, MeasureSpec.EXACTLY));
		else if(!mExpanded && mDesiredHeight <= mCollapsedHeight)
		{ 
			// The content fits (for example 80 within a limit of 100), so there is nothing to
			// collapse. The frame is marked expanded and onExpand fires, and later passes skip
			// this branch while mExpanded stays true.
			mExpanded = true;
			mListener.onExpand(this);
		}
	}
	
	@Override
	public boolean performClick()
	{
		boolean res = super.performClick();
		// Only toggles when the content is taller than a collapsed height that is set (0 disables
		// collapsing); otherwise the click gets just the normal click handling.
		if(mCollapsedHeight != 0 && mDesiredHeight > mCollapsedHeight)
		{
			// Flipped before the animation is built, so the start and end callbacks below see the
			// target state.
			mExpanded = !mExpanded;
			Animation a;
			if(mExpanded)
				a = new ExpandAnimation(mCollapsedHeight, mDesiredHeight);
	        else
	        	a = new ExpandAnimation(mDesiredHeight, mCollapsedHeight);
			a.setDuration(mAnimationDuration);
	        a.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation)
				{
					mAnimating = true;
					if(mExpanded)
						mListener.onExpanding(ExpandableFrame.this);
					else
						mListener.onCollapsing(ExpandableFrame.this);
				}
				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}
				@Override
				public void onAnimationEnd(final Animation animation)
				{
					// Restore wrap_content height shortly after the animation ends
					postDelayed(new Runnable() {
						@Override
						public void run()
						{
							mAnimating = false; 
							// With wrap_content back in place and mAnimating off, the next
							// onMeasure clamps again if the frame is collapsed, so the frame keeps
							// following its content height.
							ViewGroup.LayoutParams lp = getLayoutParams();
							lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
							setLayoutParams(lp);
							if(mExpanded)
								mListener.onExpand(ExpandableFrame.this);
							else
								mListener.onCollapse(ExpandableFrame.this);
						}
					}, 10);
				}
	        });
	        startAnimation(a);
		}
		return res;
	}
	
    /**
     * Resizes the frame by writing its layout-params height on every animation frame.
     */
    private class ExpandAnimation extends Animation
    {
        private final int mStartHeight;
        private final int mDeltaHeight;

        public ExpandAnimation(int startHeight, int endHeight)
        {
            mStartHeight = startHeight;
            mDeltaHeight = endHeight - startHeight;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
        	ViewGroup.LayoutParams lp = getLayoutParams();
        	// Linear in interpolated time: going from 100 to 300, time 0.5 gives 100 + 200 * 0.5 =
        	// 200.
        	lp.height = (int)(mStartHeight + mDeltaHeight * interpolatedTime);
            setLayoutParams(lp);
        }

        @Override
        public boolean willChangeBounds()
        {
            return true;
        }
    }

    public OnExpandListener getOnExpandListener()
    {
    	return mListener;
    }
    
    public void setOnExpandListener(OnExpandListener listener)
    {
    	mListener = (listener == null) ? new DefaultOnExpandListener() : listener;
    }
    
    public int getAnimationDuration()
    {
    	return mAnimationDuration;
    }
    
    public void setAnimationDuration(int animationDuration)
    {
    	mAnimationDuration = animationDuration;
    }
    
    public int getCollapsedHeight()
    {
    	return mCollapsedHeight;
    }
    
    public void setCollapsedHeight(int collapsedHeight)
    {
    	// Zero is accepted and turns collapsing off. requestLayout applies the new limit in the
    	// next measure pass.
    	if(collapsedHeight < 0)
    		throw new IllegalArgumentException("Argument 'collapsedHeight' must be greater than zero");
    	mCollapsedHeight = collapsedHeight;
    	requestLayout();
    }

    private static final class DefaultOnExpandListener implements OnExpandListener
    {
		@Override
		public void onExpanding(ExpandableFrame v)
		{
		}

		@Override
		public void onCollapsing(ExpandableFrame v)
		{
		}

		@Override
		public void onExpand(ExpandableFrame v)
		{
		}

		@Override
		public void onCollapse(ExpandableFrame v)
		{
		}
    }
}
