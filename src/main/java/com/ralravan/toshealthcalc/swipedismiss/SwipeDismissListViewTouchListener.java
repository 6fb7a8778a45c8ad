/*
 * Touch listener that lets a ListView row be dragged sideways; on release the row either animates
 * off-screen and its position is reported through OnDismissCallback, or it animates back.
 * ACTION_DOWN records the touched child, its start x and its position, and starts a
 * VelocityTracker. ACTION_MOVE becomes a swipe once the sideways drag passes the touch slop,
 * ACTION_UP decides whether to dismiss, and reset clears the state after UP or CANCEL.
 * makeScrollListener shares the mPaused flag, so a down that lands during a touch scroll starts no
 * swipe.
 */
package com.ralravan.toshealthcalc.swipedismiss;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets a list row be swiped away sideways. A row dragged past half its width, or flung, slides out
 * and its position goes to the callback; any other release slides it back. Swiping pauses while
 * the list scrolls.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    /**
     * The listener always passes a one-element array holding the dismissed row's position.
     */
    public interface OnDismissCallback {
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView mListView;
    private final OnDismissCallback mCallback;
    private final int mSlop;
    private final int mMinFlingVelocity;
    private final long mAnimationTime;

    private float mDownX;
    private boolean mSwiping;
    private boolean mPaused;
    private int mDownPosition = ListView.INVALID_POSITION;
    private View mDownView;
    private VelocityTracker mVelocityTracker;

    public SwipeDismissListViewTouchListener(ListView listView, OnDismissCallback callback) {
        mListView = listView;
        mCallback = callback;
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        mSlop = vc.getScaledTouchSlop();
        // A fling must be sixteen times the system minimum fling speed to dismiss a row, so a
        // light flick short of half the width slides the row back.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mAnimationTime = listView.getContext().getResources()
                .getInteger(android.R.integer.config_shortAnimTime);
    }

    /**
     * A scroll listener for the same list: swiping is paused while the list scrolls.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a drag scroll pauses swiping. An idle or flinging list clears the flag
                // again.
                mPaused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (mPaused) {
                    return false;
                }
                // Raw screen coordinates are used here; findChildAt converts them into the list's
                // own coordinates.
                mDownView = findChildAt((int) event.getRawX(), (int) event.getRawY());
                if (mDownView != null) {
                    mDownX = event.getRawX();
                    mDownPosition = mListView.getPositionForView(mDownView);
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(event);
                }
                // Returning false even when a row was found lets the ListView still receive the
                // down event, so taps and scrolling keep working.
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                // A null tracker means the down event hit no row, or came while swiping was
                // paused.
                if (mVelocityTracker == null || mPaused) {
                    break;
                }
                mVelocityTracker.addMovement(event);
                float deltaX = event.getRawX() - mDownX;
                if (!mSwiping && Math.abs(deltaX) > mSlop) {
                    mSwiping = true;
                    // This stops the list's parents, such as a pager, from taking over the
                    // horizontal gesture.
                    mListView.requestDisallowInterceptTouchEvent(true);
                    // the list's own press is cancelled, so a swipe never counts as a tap
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    mListView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (mSwiping) {
                    mDownView.setTranslationX(deltaX);
                    // Moves are consumed while swiping, so the list does not scroll under the
                    // dragged row.
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null) {
                    break;
                }
                mVelocityTracker.addMovement(event);
                // 1000 makes getXVelocity report pixels per second, the same unit as
                // mMinFlingVelocity.
                mVelocityTracker.computeCurrentVelocity(1000);
                float deltaX = event.getRawX() - mDownX;
                float velocityX = mVelocityTracker.getXVelocity();
                // A row is dismissed if dragged past half the list width, whatever its speed, or
                // if a fast fling goes in the drag's direction. For example, with a width of 1080,
                // a drag of -600 dismisses; a drag of +200 with velocity -2000 slides back.
                boolean dismiss = Math.abs(deltaX) > mListView.getWidth() / 2
                        || (mSwiping && Math.abs(velocityX) >= mMinFlingVelocity
                                && (velocityX < 0) == (deltaX < 0));
                if (dismiss) {
                    // Final copies are kept because reset() clears mDownView and mDownPosition
                    // before the animation ends.
                    final View dismissView = mDownView;
                    final int dismissPosition = mDownPosition;
                    dismissView.animate()
                            .translationX(deltaX < 0 ? -mListView.getWidth() : mListView.getWidth())
                            .alpha(0).setDuration(mAnimationTime)
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    // The row is restored before the callback, since the same view
                                    // can be reused for another row.
                                    dismissView.setTranslationX(0);
                                    dismissView.setAlpha(1);
                                    mCallback.onDismiss(mListView, new int[] { dismissPosition });
                                }
                            });
                } else if (mSwiping) {
                    mDownView.animate().translationX(0).setDuration(mAnimationTime);
                }
                // reset runs at once rather than after the animation, so a new touch can start
                // while the row is still animating away.
                reset();
                return dismiss;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (mDownView != null && mSwiping) {
                    mDownView.animate().translationX(0).setDuration(mAnimationTime);
                }
                reset();
                break;
            }
        }
        return false;
    }

    private void reset() {
        // recycle returns the tracker to its pool, so it must not be used after this point; that
        // is why the field is nulled below.
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
        }
        mVelocityTracker = null;
        mDownView = null;
        mDownPosition = ListView.INVALID_POSITION;
        mSwiping = false;
    }

    private View findChildAt(int rawX, int rawY) {
        int[] listViewCoords = new int[2];
        mListView.getLocationOnScreen(listViewCoords);
        // getHitRect gives each child's bounds in the list's coordinates, so the raw point is
        // shifted by the list's position on screen.
        int x = rawX - listViewCoords[0];
        int y = rawY - listViewCoords[1];
        Rect rect = new Rect();
        for (int i = 0; i < mListView.getChildCount(); i++) {
            View child = mListView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                return child;
            }
        }
        // A null result means the touch fell between or below the visible rows, and no swipe
        // starts.
        return null;
    }
}
