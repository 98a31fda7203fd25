// Replacement for SwipeDismissListViewTouchListener (not served by a registry), written from its
// caller FavoritesListFragment: a row dragged or flung sideways past a threshold slides out and is
// reported to onDismiss; short or vertical moves do nothing, and nothing is swiped while the list
// scrolls.
package com.romannurik;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

public class SwipeDismissListViewTouchListener implements View.OnTouchListener {
    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView mListView;
    private final DismissCallbacks mCallbacks;
    private final int mSlop;
    private final int mMinFlingVelocity;
    private final long mAnimationTime;

    private boolean mPaused;
    private View mRow;
    private int mPosition;
    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    private VelocityTracker mVelocityTracker;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        mListView = listView;
        mCallbacks = callbacks;
        mSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mAnimationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    /**
     * A scroll listener for the list that pauses swiping while the list is being scrolled.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mPaused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                reset();
                if (mPaused) {
                    return false;
                }
                int position = mListView.pointToPosition((int) event.getX(), (int) event.getY());
                if (position != ListView.INVALID_POSITION && mCallbacks.canDismiss(position)) {
                    mRow = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
                    mPosition = position;
                    mDownX = event.getRawX();
                    mDownY = event.getRawY();
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(event);
                }
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null || mPaused) {
                    return false;
                }
                mVelocityTracker.addMovement(event);
                float dx = event.getRawX() - mDownX;
                float dy = event.getRawY() - mDownY;
                if (!mSwiping && Math.abs(dx) > mSlop && Math.abs(dy) < Math.abs(dx) / 2) {
                    mSwiping = true;
                    mListView.requestDisallowInterceptTouchEvent(true);
                    // The list must not take this gesture as a click or a scroll.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    mListView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mSwiping) {
                    mRow.setTranslationX(dx);
                    mRow.setAlpha(Math.max(0f, 1f - Math.abs(dx) / mListView.getWidth()));
                    return true;
                }
                return false;
            }

            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null) {
                    return false;
                }
                mVelocityTracker.addMovement(event);
                mVelocityTracker.computeCurrentVelocity(1000);
                float dx = event.getRawX() - mDownX;
                float vx = mVelocityTracker.getXVelocity();
                float vy = mVelocityTracker.getYVelocity();
                boolean swiping = mSwiping;
                boolean dismiss = swiping && (Math.abs(dx) > mListView.getWidth() / 2
                        || (Math.abs(vx) >= mMinFlingVelocity && Math.abs(vx) > 2 * Math.abs(vy) && (vx < 0) == (dx < 0)));
                if (dismiss) {
                    slideOut(mRow, mPosition, dx < 0 ? -mListView.getWidth() : mListView.getWidth());
                } else if (swiping) {
                    mRow.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
                }
                reset();
                return swiping;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (mSwiping) {
                    mRow.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
                }
                reset();
                return false;
            }
        }
        return false;
    }

    private void slideOut(final View row, final int position, int toX) {
        row.animate().translationX(toX).alpha(0).setDuration(mAnimationTime).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                row.animate().setListener(null);
                // Unlike the public class, which shrinks the dismissed row's height after the
                // slide and then reports the pending positions together, this stub reports the
                // single position as soon as the slide ends and never collapses the row.
                mCallbacks.onDismiss(mListView, new int[] {position});
                // The row view is reused by the list for other items.
                row.setTranslationX(0);
                row.setAlpha(1);
            }
        });
    }

    private void reset() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
        }
        mVelocityTracker = null;
        mRow = null;
        mSwiping = false;
    }
}
