/*
 * Tracks one touch gesture at a time over a ListView's rows. ACTION_DOWN finds the row under the
 * finger and records the start point. ACTION_MOVE decides once per gesture between a sideways
 * swipe and a held vertical swap, then moves or reorders that row. ACTION_UP or ACTION_CANCEL ends
 * the gesture: a swipe either slides the row out or back, and a swap reports onSwapFinished. The
 * scroll listener sets mPaused. Dismissed rows collect in the pending lists until every slide-out
 * animation has ended, and only then are they reported together. reset clears the per-gesture
 * state at the start and end of each gesture.
 */
package raldavex.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Swipe to dismiss and long-press swap for a ListView; set it as the list's touch listener and
 * its makeScrollListener() as scroll listener.
 * <ul>
 * <li>A row swiped sideways past half its width, or flung sideways, slides out; once no slide is
 * running any more, onDismiss gets the slid out positions, highest first, and the rows are put
 * back (the callback changes the adapter). canDismiss is asked before a swipe starts.</li>
 * <li>A row held for the long-press time and then moved up or down is swapped: for each
 * neighbour it passes, onSwap(old, new) returns its new position; lifting the finger calls
 * onSwapFinished. canSwap is asked first.</li>
 * <li>No swipe starts while the list is being scrolled.</li>
 * </ul>
 */
public class AdvancedListViewTouchListener implements View.OnTouchListener {

    /**
     * What the list does with a dismissed or swapped row.
     */
    public interface DismissCallbacks {
        boolean canSwap(int position);

        /**
         * Moves the row at oldposition to newposition and returns where it now is.
         */
        int onSwap(int oldposition, int newposition);

        boolean canDismiss(int position);

        void onDismiss(ListView listView, int[] reverseSortedPositions);

        void onSwapFinished();
    }

    private final ListView mListView;
    private final DismissCallbacks mCallbacks;
    /**
     * Distance in pixels a finger must move before a swipe or a swap is recognised.
     */
    private final int mSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final long mAnimationTime;
    private final long mLongPressTime;
    /**
     * True while the user drags the list itself; it blocks new gestures on down and stops moves.
     */
    private boolean mPaused = false;

    private View mDownView;
    /**
     * Adapter position of the held row; during a swap it follows the row as onSwap moves it.
     */
    private int mDownPosition = ListView.INVALID_POSITION;
    private float mDownX;
    private float mDownY;
    private boolean mCanDismiss;
    private boolean mCanSwap;
    private boolean mSwiping;
    private boolean mSwapping;
    /**
     * Plus or minus mSlop, subtracted from the drag so the row starts moving from where the swipe
     * was recognised instead of jumping. With a slop of 16 and a finger 40 px to the right, the
     * row sits at 24.
     */
    private int mSwipingSlop;
    private VelocityTracker mVelocityTracker;
    /**
     * Positions and views of rows that have slid out but not yet been reported; the counter below
     * says how many slide animations are still running.
     */
    private final List<Integer> mPendingPositions = new ArrayList<>();
    private final List<View> mPendingViews = new ArrayList<>();
    private int mRunningDismissAnimations = 0;

    public AdvancedListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        mListView = listView;
        mCallbacks = callbacks;
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        mSlop = vc.getScaledTouchSlop();
        // A fling must reach sixteen times the platform minimum velocity before it dismisses a row
        // that has not passed half the width.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        // Milliseconds used for both the slide-out and the slide-back animations.
        mAnimationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        mLongPressTime = ViewConfiguration.getLongPressTimeout();
    }

    /**
     * Pauses swiping while the user scrolls the list.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a finger-driven scroll pauses swiping; the fling and idle states clear the
                // pause.
                mPaused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(e);
                // The down event is not consumed, so the ListView still receives it for clicks and
                // scrolling.
                return false;
            case MotionEvent.ACTION_MOVE:
                return onMove(e);
            case MotionEvent.ACTION_UP:
                return onUp(e, false);
            case MotionEvent.ACTION_CANCEL:
                return onUp(e, true);
            default:
                return false;
        }
    }

    private void onDown(MotionEvent e) {
        // Leftover state from the previous gesture is cleared even when paused.
        reset();
        if (mPaused) {
            return;
        }
        Rect rect = new Rect();
        for (int i = 0; i < mListView.getChildCount(); i++) {
            View child = mListView.getChildAt(i);
            child.getHitRect(rect);
            // Hit rects are in list coordinates; adding the child index i to the first visible
            // position gives the adapter position.
            if (rect.contains((int) e.getX(), (int) e.getY())) {
                int position = mListView.getFirstVisiblePosition() + i;
                // A row already slid out and waiting to be reported is ignored, so it cannot be
                // dismissed twice.
                if (mPendingPositions.contains(position)) {
                    return;
                }
                mCanDismiss = mCallbacks.canDismiss(position);
                mCanSwap = mCallbacks.canSwap(position);
                // When neither action is allowed, mDownView stays null, and both onMove and onUp
                // then ignore the gesture.
                if (mCanDismiss || mCanSwap) {
                    mDownView = child;
                    mDownPosition = position;
                    mDownX = e.getX();
                    mDownY = e.getY();
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(e);
                }
                return;
            }
        }
    }

    private boolean onMove(MotionEvent e) {
        if (mDownView == null || mVelocityTracker == null || mPaused) {
            return false;
        }
        mVelocityTracker.addMovement(e);
        float deltaX = e.getX() - mDownX;
        float deltaY = e.getY() - mDownY;
        if (!mSwiping && !mSwapping) {
            // The swipe test comes first, so a sideways move wins even after a long press. A move
            // needs a horizontal distance above the slop and a vertical distance under half of it:
            // dx 30, dy 10 with slop 16 starts a swipe.
            if (mCanDismiss && Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                mSwiping = true;
                mSwipingSlop = deltaX > 0 ? mSlop : -mSlop;
            } else if (mCanSwap && Math.abs(deltaY) > mSlop
                    && e.getEventTime() - e.getDownTime() >= mLongPressTime) {
                // A vertical move becomes a swap only once the long-press time has passed since
                // the down. Earlier moves fall through to return false and leave the list free to
                // scroll.
                mSwapping = true;
            } else {
                return false;
            }
            // Once a gesture is chosen, parents may no longer intercept it, and the ListView's own
            // handling is cancelled so no click or scroll follows.
            mListView.requestDisallowInterceptTouchEvent(true);
            cancelListTouch(e);
        }
        if (mSwiping) {
            mDownView.setTranslationX(deltaX - mSwipingSlop);
            // Alpha falls to 0 at half the list width, by 1 - 2|dx|/width clamped to 0..1; width
            // 1000 and dx 250 give 0.5. Math.max(1, ...) avoids dividing by a zero width.
            mDownView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / Math.max(1, mListView.getWidth()))));
        } else {
            // The swap follows the finger on every move event.
            swapTowards(e.getY());
        }
        return true;
    }

    private boolean onUp(MotionEvent e, boolean cancelled) {
        if (mDownView == null || mVelocityTracker == null) {
            reset();
            return false;
        }
        // The up event is consumed only when a swipe or swap actually started, so plain taps reach
        // the list.
        boolean consumed = mSwiping || mSwapping;
        if (mSwiping) {
            float deltaX = e.getX() - mDownX;
            int width = Math.max(1, mListView.getWidth());
            mVelocityTracker.addMovement(e);
            // Velocity is in pixels per second, capped at the platform maximum.
            mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
            float velocityX = mVelocityTracker.getXVelocity();
            float velocityY = mVelocityTracker.getYVelocity();
            boolean dismiss = false;
            boolean right = deltaX > 0;
            // A cancelled gesture never dismisses. Otherwise, passing half the width dismisses in
            // the direction of the drag.
            if (!cancelled && Math.abs(deltaX) > width / 2f) {
                dismiss = true;
            } else if (!cancelled && Math.abs(velocityX) >= mMinFlingVelocity && Math.abs(velocityY) < Math.abs(velocityX)) {
                // A fling dismisses only when it is mostly horizontal and points the same way as
                // the drag. Dragging 100 px right and then flinging left leaves dismiss false, so
                // the row slides back.
                dismiss = (velocityX < 0) == (deltaX < 0);
                right = velocityX > 0;
            }
            if (dismiss) {
                dismissRow(mDownView, mDownPosition, right ? width : -width);
            } else {
                // Clearing the listener keeps a listener left on the row's animator from treating
                // this slide back as a dismissal.
                mDownView.animate().translationX(0f).alpha(1f).setDuration(mAnimationTime).setListener(null);
            }
        } else if (mSwapping) {
            mCallbacks.onSwapFinished();
        }
        reset();
        return consumed;
    }

    /**
     * Swaps the held row one neighbour at a time towards the row under y.
     */
    private void swapTowards(float y) {
        // The point is taken at the list's horizontal middle, so only the finger's height matters.
        // The result is INVALID_POSITION between rows or outside them.
        int target = mListView.pointToPosition(mListView.getWidth() / 2, (int) y);
        if (target == ListView.INVALID_POSITION) {
            return;
        }
        // Moves one row at a time: holding row 2 with the finger over row 5 calls onSwap(2,3),
        // onSwap(3,4), then onSwap(4,5). If the callback returns the old position, the swap is
        // refused and the loop stops instead of spinning.
        while (mDownPosition != target) {
            int next = mDownPosition + (target > mDownPosition ? 1 : -1);
            int now = mCallbacks.onSwap(mDownPosition, next);
            if (now == mDownPosition) {
                break;
            }
            mDownPosition = now;
        }
    }

    private void dismissRow(View row, int position, int targetX) {
        // The row is recorded and counted before its animation starts, so onAnimationEnd always
        // finds it pending.
        mPendingPositions.add(position);
        mPendingViews.add(row);
        mRunningDismissAnimations++;
        row.animate().translationX(targetX).alpha(0f).setDuration(mAnimationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Removes this listener so later animations on the same view do not run it
                        // again.
                        row.animate().setListener(null);
                        // Only the last slide-out to finish flushes, so several quick dismissals
                        // arrive in one onDismiss call.
                        if (--mRunningDismissAnimations == 0) {
                            flushDismisses();
                        }
                    }
                });
    }

    /**
     * Tells all slid out rows at once, highest position first, then puts the rows back.
     */
    private void flushDismisses() {
        List<Integer> positions = new ArrayList<>(mPendingPositions);
        List<View> views = new ArrayList<>(mPendingViews);
        // The lists are copied and cleared before the callback, so rows dismissed after this point
        // start a new batch.
        mPendingPositions.clear();
        mPendingViews.clear();
        // Descending order, so removing each position in turn does not shift the ones still to be
        // removed; for example, [3, 7, 5] becomes [7, 5, 3].
        positions.sort((a, b) -> Integer.compare(b, a));
        int[] sorted = new int[positions.size()];
        for (int i = 0; i < sorted.length; i++) {
            sorted[i] = positions.get(i);
        }
        mCallbacks.onDismiss(mListView, sorted);
        // Restored after the callback, so the views, which the ListView can reuse for other rows,
        // are not left slid out and transparent.
        for (View v : views) {
            v.setTranslationX(0f);
            v.setAlpha(1f);
        }
    }

    /**
     * Takes the gesture from the ListView so it neither clicks nor scrolls.
     */
    private void cancelListTouch(MotionEvent e) {
        // The cancel is sent as a copy of the current event, which is recycled once the ListView
        // has handled it.
        MotionEvent cancel = MotionEvent.obtain(e);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        mListView.onTouchEvent(cancel);
        cancel.recycle();
    }

    private void reset() {
        // The tracker goes back to the platform pool and must not be used after recycle.
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        mDownView = null;
        mDownPosition = ListView.INVALID_POSITION;
        mSwiping = false;
        mSwapping = false;
        mCanDismiss = false;
        mCanSwap = false;
    }
}
