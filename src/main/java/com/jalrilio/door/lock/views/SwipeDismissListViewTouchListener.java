/*
 * A touch listener for a ListView. On each press it picks the row under the finger, if the
 * callbacks allow it, and tracks velocity. Once the horizontal travel passes the touch slop, it
 * takes over the gesture and drags and fades the row. On release it either animates the row
 * off-screen and reports its position, or springs it back. All gesture state is reset at the end
 * of each gesture.
 */
package com.jalrilio.door.lock.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * Lets the rows of a ListView be swiped sideways out of it. A row that canDismiss follows the
 * finger; let go past half its width, or flung sideways, it slides out and is handed to onDismiss.
 * Any other row springs back.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        boolean canDismiss(int position);

        /**
         * The array always holds exactly one position here.
         */
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView mListView;
    private final DismissCallbacks mCallbacks;
    private final int mSlop;
    private final int mMinFlingVelocity;
    private final long mAnimationTime;

    private View mDownView;
    private int mDownPosition;
    private float mDownX;
    private boolean mSwiping;
    private VelocityTracker mVelocityTracker;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        mListView = listView;
        mCallbacks = callbacks;
        ViewConfiguration configuration = ViewConfiguration.get(listView.getContext());
        mSlop = configuration.getScaledTouchSlop();
        // The system minimum fling velocity is raised 16 times. A scaled 50 px/s becomes 800 px/s.
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
        mAnimationTime = listView.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Cleared on every press, so later events are ignored unless a dismissable row is
                // hit.
                mDownView = null;
                int position = mListView.pointToPosition((int) event.getX(), (int) event.getY());
                if (position != ListView.INVALID_POSITION && mCallbacks.canDismiss(position)) {
                    mDownPosition = position;
                    // Child views are indexed from the first visible row. Position 7 with row 5
                    // first visible is child 2.
                    mDownView = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
                    // Raw screen X is used, so moving the row does not change the measured delta.
                    mDownX = event.getRawX();
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(event);
                }
                // The list still gets the press, for taps and scrolling.
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mDownView == null) {
                    return false;
                }
                mVelocityTracker.addMovement(event);
                float deltaX = event.getRawX() - mDownX;
                if (!mSwiping && Math.abs(deltaX) > mSlop) {
                    mSwiping = true;
                    // Once the slop is passed, the parents stop intercepting. A synthetic CANCEL
                    // makes the list drop its press or scroll, and the copy is recycled.
                    mListView.requestDisallowInterceptTouchEvent(true);
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    mListView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mSwiping) {
                    mDownView.setTranslationX(deltaX);
                    // The alpha falls with distance. A row 400 wide dragged 100 gets 0.75, and 400
                    // or more gives 0.
                    mDownView.setAlpha(1 - Math.min(1, Math.abs(deltaX) / mDownView.getWidth()));
                }
                // Returning true while swiping keeps the list from also handling the moves.
                return mSwiping;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDownView == null) {
                    return false;
                }
                boolean swiped = mSwiping;
                float distance = event.getRawX() - mDownX;
                mVelocityTracker.addMovement(event);
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocity = mVelocityTracker.getXVelocity();
                // Only an UP after a swipe can dismiss, and a CANCEL never does. The row goes when
                // dragged past half its width, or flung at least mMinFlingVelocity in the drag's
                // direction. For example, with width 400, distance 150 and velocity 1000 of the
                // same sign, the row is dismissed.
                boolean dismiss = swiped && event.getActionMasked() == MotionEvent.ACTION_UP
                        && (Math.abs(distance) > mDownView.getWidth() / 2
                        || (Math.abs(velocity) >= mMinFlingVelocity && velocity * distance > 0));
                // These are copied to finals, because the fields are reset below before the
                // animation ends.
                final View row = mDownView;
                final int dismissed = mDownPosition;
                if (dismiss) {
                    row.animate().translationX(distance > 0 ? row.getWidth() : -row.getWidth()).alpha(0)
                            .setDuration(mAnimationTime).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // The row's offset and alpha are restored before onDismiss, so
                                    // a reused view is not left hidden.
                                    row.setTranslationX(0);
                                    row.setAlpha(1);
                                    mCallbacks.onDismiss(mListView, new int[]{dismissed});
                                }
                            });
                } else if (swiped) {
                    row.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
                }
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mDownView = null;
                mSwiping = false;
                // True only when a swipe took place, so a plain tap still reaches the list.
                return swiped;
        }
        return false;
    }
}
