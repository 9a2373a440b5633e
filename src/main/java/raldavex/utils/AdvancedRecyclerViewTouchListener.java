/*
 * Turns raw touch events into one of two gestures per touch. onInterceptTouchEvent notes a
 * candidate row on the down and claims the stream once sideways travel passes the slop, after
 * which onTouchEvent feeds onSwipe; a down on a swap view claims the stream at once, and
 * onTouchEvent feeds onDrag instead. Swipe state (mDownView, its position, the velocity tracker
 * and mSwiping) lives for one gesture and is cleared by resetSwipe. Slid out rows collect in
 * mPendingDismisses until the running animation counter drops to zero. Drag state lives from
 * startDrag until up or cancel, and onDrawOver paints the snapshot whenever the list is
 * invalidated.
 */
package raldavex.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Swipe to dismiss and drag to move for a RecyclerView; add it both as item touch listener and as
 * item decoration, and its getScrollListener() as scroll listener.
 * <ul>
 * <li>A row swiped sideways past half its width, or flung sideways, slides out; once no slide is
 * running any more, onDismiss gets the slid out positions, highest first. canDismiss is asked
 * before a swipe starts.</li>
 * <li>A touch that starts on a swap view (addViewSwapID) drags the row: each step over a
 * neighbour calls onItemMoved, and a snapshot of the row floats under the finger, drawn at the
 * floating alpha.</li>
 * <li>Touches that start on a pass view (addViewPassID) are left to that view.</li>
 * <li>No swipe starts while the list is being scrolled.</li>
 * </ul>
 */
public class AdvancedRecyclerViewTouchListener extends RecyclerView.ItemDecoration
        implements RecyclerView.OnItemTouchListener {

    /**
     * What the list does with a dismissed or moved row.
     */
    public interface AdvancedCallbacks {
        /**
         * Asked on each down that lands on a row outside pass and swap views; false means that
         * touch can never become a swipe.
         */
        boolean canDismiss(int position);

        /**
         * The positions come sorted highest first, so removing them in that order keeps each later
         * index valid.
         */
        void onDismiss(RecyclerView recyclerView, int[] reverseSortedPositions);

        /**
         * Called once per single step, so old and new position always differ by exactly one.
         */
        void onItemMoved(int oldPosition, int newPosition);
    }

    /**
     * A row that has slid out, kept with its adapter position until flushDismisses reports the
     * batch and restores the view.
     */
    private static final class PendingDismiss {
        final int Position;
        final View RowView;

        PendingDismiss(int position, View rowView) {
            Position = position;
            RowView = rowView;
        }
    }

    private final RecyclerView mRecyclerView;
    private final AdvancedCallbacks mCallbacks;
    private final int mSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final long mAnimationTime;
    private final List<Integer> mPassIDs = new ArrayList<>();
    private final List<Integer> mSwapIDs = new ArrayList<>();
    private final Paint mFloatingPaint = new Paint();
    private boolean mPaused = false;

    // swipe
    private View mDownView;
    private int mDownPosition = RecyclerView.NO_POSITION;
    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    private int mSwipingSlop;
    private VelocityTracker mVelocityTracker;
    private final List<PendingDismiss> mPendingDismisses = new ArrayList<>();
    private int mRunningDismissAnimations = 0;

    // drag
    private int mDragPosition = RecyclerView.NO_POSITION;
    private Bitmap mDragBitmap;
    private float mDragY;
    private float mDragOffsetY;
    private int mDragLeft;

    public AdvancedRecyclerViewTouchListener(RecyclerView recyclerView, AdvancedCallbacks callbacks) {
        mRecyclerView = recyclerView;
        mCallbacks = callbacks;
        ViewConfiguration vc = ViewConfiguration.get(recyclerView.getContext());
        mSlop = vc.getScaledTouchSlop();
        // Sixteen times the system minimum, so only a clearly fast sideways flick counts as a
        // fling; slower releases must travel half the width instead.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = recyclerView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        setFloatingAlpha(0.5f);
    }

    /**
     * Alpha (0..1) of the floating row while dragging.
     */
    public void setFloatingAlpha(float alpha) {
        // Clamps to 0..1, then scales to 0..255; e.g. 0.5 gives round(127.5) = 128.
        mFloatingPaint.setAlpha(Math.round(255 * Math.max(0f, Math.min(1f, alpha))));
    }

    /**
     * Touches starting on a view with this id are not swiped or dragged.
     */
    public void addViewPassID(int id) {
        mPassIDs.add(id);
    }

    /**
     * Touches starting on a view with this id drag the row.
     */
    public void addViewSwapID(int id) {
        mSwapIDs.add(id);
    }

    /**
     * Pauses swiping while the user scrolls the list.
     */
    public RecyclerView.OnScrollListener getScrollListener() {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Only the finger-driven scroll state pauses; settling and idle both unpause, so a
                // swipe can start while the list is still coasting.
                mPaused = newState == RecyclerView.SCROLL_STATE_DRAGGING;
            }
        };
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return onDown(e);
            case MotionEvent.ACTION_MOVE:
                // Returning true hands the rest of the gesture to onTouchEvent.
                return startsSwipe(e);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // An up or cancel seen here means no swipe was claimed, so the candidate row and
                // the tracker are dropped.
                resetSwipe();
                return false;
            default:
                return false;
        }
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        // Drag is checked first because a drag claims the stream at the down and never sets
        // mSwiping.
        if (mDragPosition != RecyclerView.NO_POSITION) {
            onDrag(e);
        } else if (mSwiping && mDownView != null) {
            onSwipe(e);
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // A child asking the list not to intercept ends a candidate swipe that has not started; a
        // started swipe keeps going.
        if (disallowIntercept && !mSwiping) {
            resetSwipe();
        }
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (mDragBitmap != null) {
            // The top is the finger y minus the grab offset, so the touched point of the row stays
            // under the finger; left stays at the row's original left.
            c.drawBitmap(mDragBitmap, mDragLeft, mDragY - mDragOffsetY, mFloatingPaint);
        }
    }

    private boolean onDown(MotionEvent e) {
        // Clears leftovers of the previous gesture before a new one is chosen.
        resetSwipe();
        float x = e.getX();
        float y = e.getY();
        View child = mRecyclerView.findChildViewUnder(x, y);
        if (mPaused || child == null) {
            return false;
        }
        int position = mRecyclerView.getChildAdapterPosition(child);
        // Rows still sliding out are refused so one position is never queued twice; pass views are
        // checked before swap views, so an id in both lists passes.
        if (position == RecyclerView.NO_POSITION || hitsView(child, mPassIDs, x, y) || isPending(position)) {
            return false;
        }
        if (hitsView(child, mSwapIDs, x, y)) {
            // Returning true claims the stream from the down itself, so every move goes straight
            // to onDrag.
            startDrag(child, position, y);
            return true;
        }
        if (!mCallbacks.canDismiss(position)) {
            return false;
        }
        mDownView = child;
        mDownPosition = position;
        mDownX = x;
        mDownY = y;
        // The tracker starts with the down event so the velocity at release covers the whole
        // gesture.
        mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(e);
        // False leaves scrolling and clicks working until startsSwipe decides.
        return false;
    }

    private boolean startsSwipe(MotionEvent e) {
        if (mDownView == null || mVelocityTracker == null || mPaused) {
            return false;
        }
        mVelocityTracker.addMovement(e);
        float deltaX = e.getX() - mDownX;
        float deltaY = e.getY() - mDownY;
        // Needs sideways travel beyond the slop and vertical travel under half of it; e.g. with
        // slop 16, dx 20 and dy 9 starts a swipe, while dy 10 does not.
        if (Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
            mSwiping = true;
            // Kept with the swipe's sign so onSwipe can subtract it and the row starts moving from
            // zero rather than jumping by the slop.
            mSwipingSlop = deltaX > 0 ? mSlop : -mSlop;
            if (mRecyclerView.getParent() != null) {
                // Keeps enclosing scroll containers from taking the gesture away mid-swipe.
                mRecyclerView.getParent().requestDisallowInterceptTouchEvent(true);
            }
            return true;
        }
        return false;
    }

    private void onSwipe(MotionEvent e) {
        mVelocityTracker.addMovement(e);
        float deltaX = e.getX() - mDownX;
        // At least 1, so the divisions below never divide by zero before layout.
        int width = Math.max(1, mRecyclerView.getWidth());
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                mDownView.setTranslationX(deltaX - mSwipingSlop);
                // Fades linearly and reaches 0 at half the list width; e.g. width 1000 and dx 250
                // give alpha 0.5.
                mDownView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / width)));
                break;
            case MotionEvent.ACTION_UP: {
                // Velocity in pixels per second, capped at the system maximum fling speed.
                mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                float velocityX = mVelocityTracker.getXVelocity();
                float velocityY = mVelocityTracker.getYVelocity();
                boolean dismiss = false;
                boolean right = deltaX > 0;
                // Distance wins first, with the direction taken from the travel; a fling is only
                // considered when the row stayed within half the width.
                if (Math.abs(deltaX) > width / 2f) {
                    dismiss = true;
                } else if (Math.abs(velocityX) >= mMinFlingVelocity && Math.abs(velocityY) < Math.abs(velocityX)) {
                    // A fling only dismisses when it points the way the row was moved; e.g. dx -40
                    // with velocityX +3000 slides back.
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    right = velocityX > 0;
                }
                if (dismiss) {
                    dismissRow(mDownView, mDownPosition, right ? width : -width);
                } else {
                    slideBack(mDownView);
                }
                // Clearing here lets the next down start fresh while the row animation runs on its
                // own.
                resetSwipe();
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                slideBack(mDownView);
                resetSwipe();
                break;
            default:
                break;
        }
    }

    private void dismissRow(View row, int position, int targetX) {
        // Queued before the animation starts so isPending refuses a new touch on this position at
        // once.
        mPendingDismisses.add(new PendingDismiss(position, row));
        mRunningDismissAnimations++;
        row.animate().translationX(targetX).alpha(0f).setDuration(mAnimationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The view's animator keeps its listener for later animations, so it is
                        // cleared to count this one only once.
                        row.animate().setListener(null);
                        // Only the last of overlapping animations flushes, so rows swiped in quick
                        // succession are reported in one call.
                        if (--mRunningDismissAnimations == 0) {
                            flushDismisses();
                        }
                    }
                });
    }

    /**
     * Tells all slid out rows at once, highest position first, then puts the row views back for
     * reuse.
     */
    private void flushDismisses() {
        // The queue is copied and emptied before the callback, so a dismiss that starts later goes
        // into a fresh batch.
        List<PendingDismiss> done = new ArrayList<>(mPendingDismisses);
        mPendingDismisses.clear();
        done.sort((a, b) -> Integer.compare(b.Position, a.Position));
        int[] positions = new int[done.size()];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = done.get(i).Position;
        }
        mCallbacks.onDismiss(mRecyclerView, positions);
        for (PendingDismiss pd : done) {
            // Visual state is undone after the callback so the view shows normally when it is laid
            // out again.
            pd.RowView.setTranslationX(0f);
            pd.RowView.setAlpha(1f);
        }
    }

    private void slideBack(View row) {
        // Setting a null listener also drops a dismiss listener left on this view.
        row.animate().translationX(0f).alpha(1f).setDuration(mAnimationTime).setListener(null);
    }

    private void resetSwipe() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        mDownView = null;
        mDownPosition = RecyclerView.NO_POSITION;
        mSwiping = false;
    }

    private boolean isPending(int position) {
        for (PendingDismiss pd : mPendingDismisses) {
            if (pd.Position == position) {
                return true;
            }
        }
        return false;
    }

    private void startDrag(View row, int position, float y) {
        mDragPosition = position;
        mDragY = y;
        // Grab offset inside the row; e.g. row top 200 and touch y 230 give 30.
        mDragOffsetY = y - row.getTop();
        mDragLeft = row.getLeft();
        // At least 1 pixel each way, since createBitmap rejects zero sizes.
        mDragBitmap = Bitmap.createBitmap(Math.max(1, row.getWidth()), Math.max(1, row.getHeight()), Bitmap.Config.ARGB_8888);
        // Only a snapshot is taken; the row view itself stays where it is.
        row.draw(new Canvas(mDragBitmap));
        if (mRecyclerView.getParent() != null) {
            mRecyclerView.getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Invalidation makes onDrawOver paint the snapshot.
        mRecyclerView.invalidate();
    }

    /**
     * Moves the dragged row one step at a time towards the slot under the finger.
     */
    private void onDrag(MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE: {
                mDragY = e.getY();
                // Clamped into the list so a finger above or below it still finds the edge row;
                // e.g. y -50 is read as 0.
                float y = Math.max(0f, Math.min(mRecyclerView.getHeight() - 1f, mDragY));
                View under = mRecyclerView.findChildViewUnder(mRecyclerView.getWidth() / 2f, y);
                // Layout position matches the rows as currently drawn, which is what the finger
                // points at.
                int target = under != null ? mRecyclerView.getChildLayoutPosition(under) : RecyclerView.NO_POSITION;
                if (target != RecyclerView.NO_POSITION) {
                    // Walks one step at a time; e.g. from 2 to 5 it calls (2,3), (3,4) and (4,5).
                    while (mDragPosition < target) {
                        mCallbacks.onItemMoved(mDragPosition, mDragPosition + 1);
                        mDragPosition++;
                    }
                    while (mDragPosition > target) {
                        mCallbacks.onItemMoved(mDragPosition, mDragPosition - 1);
                        mDragPosition--;
                    }
                }
                mRecyclerView.invalidate();
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragPosition = RecyclerView.NO_POSITION;
                if (mDragBitmap != null) {
                    // Frees the snapshot's pixel memory; the field is nulled so onDrawOver stops
                    // drawing it.
                    mDragBitmap.recycle();
                    mDragBitmap = null;
                }
                mRecyclerView.invalidate();
                break;
            default:
                break;
        }
    }

    /**
     * Whether (x, y), in RecyclerView coordinates, lies on a shown view of row with one of ids.
     */
    private boolean hitsView(View row, List<Integer> ids, float x, float y) {
        Rect rect = new Rect();
        for (int id : ids) {
            View v = row.findViewById(id);
            if (v != null && v.isShown()) {
                // Bounds start in the view's own coordinates and are then shifted into the list's,
                // to match x and y.
                rect.set(0, 0, v.getWidth(), v.getHeight());
                mRecyclerView.offsetDescendantRectToMyCoords(v, rect);
                if (rect.contains((int) x, (int) y)) {
                    return true;
                }
            }
        }
        return false;
    }
}
