/*
 * A ViewPager whose swipe interception can be vetoed by a callback: onInterceptTouchEvent asks the
 * allower first and only then defers to the pager's own logic. Any throwable from either is logged
 * and treated as no interception.
 */
package ru.solnonix.shared;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

public class AllowableViewPager extends ViewPager {
    private static final String TAG = "AllowableViewPager";

    public static interface IViewPagerAllower {
        boolean allowScrollGesture();
    }

    private IViewPagerAllower mAllower = null;


    public AllowableViewPager(Context context) {
        super(context);
    }

    public AllowableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IViewPagerAllower getAllower() {
        return mAllower;
    }

    public void setAllower(IViewPagerAllower allower) {
        mAllower = allower;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean res;

        try {
            // With no allower set, scrolling is allowed; a false answer skips the parent call
            // entirely, so the pager never starts a drag.
            res = (mAllower != null) ? mAllower.allowScrollGesture() : true;
            if (res && super.onInterceptTouchEvent(ev))
                return true;
            else
                return false;
        } catch (Throwable t) {
            Log.e(TAG, "That strange and rare error occurred again: probably it is a bug in android", t);
            return false;
        }
    }

}
