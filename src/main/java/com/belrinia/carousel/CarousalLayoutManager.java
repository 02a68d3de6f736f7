/*
 * Lays out a RecyclerView as a vertical carousel of cards that all share one size, stacked one
 * card height apart. Only a small window of adapter positions is attached: mNumberOfPlaceHolder
 * slots, 3 by default, starting at mFirstVisiblePosition. onLayoutChildren measures the first item
 * once to fix the card size and the reference line. fillCarousel then detaches the children, steps
 * the window for a scroll direction, reattaches or creates views for each slot, and scales, tilts
 * and tints each card by its distance from that line. scrollVerticallyBy shifts the children and
 * calls fillCarousel to move the selection once the selected card crosses the line. mSelectedView,
 * recorded during each fill, is read by scrolling and the flip methods, so a layout must run
 * before either is used.
 */
package com.belrinia.carousel;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.belrinia.R;
import com.belrinia.utility.RPUtility;

import java.util.HashMap;
import java.util.Map;

/**
 * Extends LinearLayoutManager but places every child itself; the parent class only supplies the
 * scroll vector used by smooth scrolls.
 */
public class CarousalLayoutManager extends LinearLayoutManager {

    /**
     * Milliseconds a smooth scroll spends per inch of travel; calculateSpeedPerPixel divides it by
     * the screen density.
     */
    private static final float MILLISECONDS_PER_INCH = 300f;
    /**
     * Markers stored as values in the removedCache passed to fillCarousel; only REMOVE_INVISIBLE
     * entries shift pre-layout positions.
     */
    private final static int REMOVE_VISIBLE = 0;
    private final static int REMOVE_INVISIBLE = 1;
    /**
     * Direction codes for fillCarousel: NONE lays the current window out again in place, while UP
     * and DOWN move the window and the selection by one position.
     */
    private final static int DIRECTION_NONE = -1;
    private final static int DIRECTION_UP = 0;
    private final static int DIRECTION_DOWN = 1;
    private static final String TAG = CarousalLayoutManager.class.getSimpleName();
    /**
     * Adapter position of the selected card; fillCarousel clamps it into the item range before
     * each layout.
     */
    public int mCurrentSelectedPosition;
    /**
     * Adapter position shown by child index 0; positionOfIndex adds a child index to it.
     */
    public int mFirstVisiblePosition;
    /**
     * Attached view for the selected position, recorded by rotateViewAtPosition during each fill.
     */
    public View mSelectedView;
    public int mSelectedChildIndex;
    private int mVisibleCardCount;
    private int cardOffset = 0;
    /**
     * Number of window slots; half of it, rounded down, is the slot the selected card occupies
     * once the window has left the start. With the default 3, the selected card sits in slot 1.
     */
    private int mNumberOfPlaceHolder = 3;
    /**
     * Measured once from adapter position 0 and applied to every card, so items are expected to
     * share one size.
     */
    private int mDecoratedChildWidth;
    private int mDecoratedChildHeight;
    /**
     * Y coordinate cards are centered on: half the height, shifted by top padding minus bottom
     * padding. Scale, tilt, tint, smooth scrolling and selection changes all measure distance from
     * it.
     */
    private int mReferenceOffset;
    protected final LinearInterpolator mLinearInterpolator = new LinearInterpolator();
    private Map<Integer, Integer> rotationForIndex = new HashMap<>();

    private Context context;
    private int midpoint;
    private int cardHeight;
    private int mMargin;

    /**
     * Keeps the context so smoothScrollToPosition can create SmoothScroller instances.
     */
    public CarousalLayoutManager(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        // Items get wrap-content width and height unless their own layout params say otherwise.
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Runs on each full layout; measuring happens only when no children are attached, as on the
     * first layout or after onAdapterChanged removed every view.
     */
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        /* We have nothing to show for an empty data set but clear any remaining views */
        if (getItemCount() == 0) {

            // With no items, all attached views go back to the recycler and nothing is laid out.
            detachAndScrapAttachedViews(recycler);
        } else {

            if (getChildCount() == 0) { //First or empty layout
                //Scrap measure one child
                View scrap = recycler.getViewForPosition(0);
                // The view for position 0 is attached only so it can be measured with its margins
                // and decorations; it is scrapped again below.
                addView(scrap);
                measureChildWithMargins(scrap, 0, 0);

                // Each side margin is 5% of the width: a 1000 px wide list gives left 900 and
                // mMargin 50.
                int left = (int) (getWidth() * 0.9f);
                mMargin = (getWidth() - left) / 2;


                /*
                 * We make some assumptions in this code based on every child
                 * view being the same size (i.e. a uniform grid). This allows
                 * us to compute the following values up front because they
                 * won't change.
                 */
                mDecoratedChildWidth = getDecoratedMeasuredWidth(scrap);
                mDecoratedChildHeight = getDecoratedMeasuredHeight(scrap);
                // Example: height 1600 with top padding 40 and bottom padding 0 puts the reference
                // line at 840.
                mReferenceOffset = (getHeight() / 2) + getPaddingTop() - getPaddingBottom();
                // Scrapping the measuring view leaves no children attached, so the check below
                // resets both positions to 0 on this pass and replaces any position set earlier by
                // scrollToPosition.
                detachAndScrapView(scrap, recycler);
            }

            updateWindowSizing();
            if (getChildCount() == 0) { //First or empty layout
                //Reset the visible and scroll positions
                mFirstVisiblePosition = 0;
                mCurrentSelectedPosition = 0;
            }
            /*
             * Reset the positions if more children would be visible than
             * there are items in the data set.
             */
            else if (getVisibleChildCount() > getItemCount()) {
                mFirstVisiblePosition = 0;
                mCurrentSelectedPosition = 0;
            } else {
                View topChild = getChildAt(mFirstVisiblePosition);
                // positionOfIndex of the last slot is the last adapter position the window would
                // show; if that runs past the data set, the window restarts at the last item.
                int lastPosition = positionOfIndex(getVisibleChildCount() - 1);

                //If the last visible position is past the data set, normalize the adapter position
                if (lastPosition >= getItemCount())
                    mFirstVisiblePosition = Math.max(getItemCount() - 1, 0);

            }
            // Always lay out the child, even if there is a mismatch in count.
            fillCarousel(DIRECTION_NONE, recycler, state);
        }
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // Uses the inner SmoothScroller so the target ends centered on the reference line rather
        // than just brought into view.
        SmoothScroller scroller = new SmoothScroller(context);
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    /**
     * Integer division drops anything under 1000 px/s, so each full 1000 px/s of vertical velocity
     * moves one card: velocityY 2500 from position 4 gives 6, and -999 gives no change. A mostly
     * horizontal fling keeps the current position, and with items present the result is clamped to
     * 0..itemCount-1.
     */
    public int getPositionForVelocity(int velocityX, int velocityY) {
        int vel = velocityY / 1000;
        int newIndex = mCurrentSelectedPosition + vel;
        if (Math.abs(velocityX) > Math.abs(velocityY)) {
            newIndex = mCurrentSelectedPosition;
        }

        Log.i(TAG, "newIndex --> " + newIndex + " , ItemCount --> " + getItemCount());
        if (newIndex >= getItemCount()) {
            newIndex = getItemCount() - 1;
        } else if (newIndex < 0) {
            newIndex = 0;
        }

        return newIndex;
    }

    public int getFixScrollPos() {
        return mCurrentSelectedPosition;
    }

    /**
     * Aims the target's vertical center at mReferenceOffset instead of snapping it to an edge.
     */
    private class SmoothScroller extends LinearSmoothScroller {

        private static final int TARGET_SEEK_SCROLL_DISTANCE_PX = 10000;

        public SmoothScroller(Context context) {
            super(context);
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            // The direction toward the target is left to LinearLayoutManager's own computation.
            return CarousalLayoutManager.this.computeScrollVectorForPosition(targetPosition);
        }

        @Override
        protected void onTargetFound(View targetView, RecyclerView.State state,
                                     RecyclerView.SmoothScroller.Action action) {
            int verticalCenter = (getDecoratedTop(targetView) + getDecoratedBottom(targetView)) / 2;
            int dy = CarousalLayoutManager.this.mReferenceOffset - verticalCenter;
            int dx = calculateDxToMakeVisible(targetView, getHorizontalSnapPreference());

            calculateDyToMakeVisible(targetView, getVerticalSnapPreference());
            int distance = dy;
            // The time is computed from the distance's magnitude; an already centered target gives
            // 0 ms, so no action is set.
            int time = calculateTimeForDeceleration(distance);
            if (time > 0) {
                action.update(-dx, -distance, time, mDecelerateInterpolator);
            }
        }

        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            // Example: at 480 dpi each pixel takes 300 / 480 = 0.625 ms, so 400 px at constant
            // speed takes 250 ms before the deceleration adjustment.
            return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
        }

    }

    private void fillCarousel(int scrollDirection, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Lays out without tracking any pre-layout removals.
        fillCarousel(scrollDirection, recycler, state, null);
    }


    /**
     * Records where the current top child sits, detaches every child, steps the window for the
     * given direction, then walks the slots from top to bottom. A detached view that already
     * showed a slot's position is reused; otherwise a new one is created. Views left over at the
     * end are recycled.
     */
    private void fillCarousel(int scrollDirection, RecyclerView.Recycler recycler, RecyclerView.State state,
                              SparseIntArray removedCache) {

        // Both positions are forced into 0..itemCount-1 so the window starts inside the data set.
        if (mFirstVisiblePosition < 0) mFirstVisiblePosition = 0;
        if (mFirstVisiblePosition >= getItemCount())
            mFirstVisiblePosition = (getItemCount() - 1);


        if (mCurrentSelectedPosition < 0) mCurrentSelectedPosition = 0;
        if (mCurrentSelectedPosition >= getItemCount())
            mCurrentSelectedPosition = (getItemCount() - 1);

        /*
         * First, we will detach all existing views from the layout. detachView()
         * is a lightweight operation that we can use to quickly reorder views
         * without a full add/remove.
         */
        SparseArray<View> viewCache = new SparseArray<View>(getChildCount());
        // Without children the first card is centered both ways, and its center then lands on
        // mReferenceOffset.
        int startLeftOffset = getPaddingLeft() + ((getWidth() - mDecoratedChildWidth) / 2) - getPaddingRight();
        int startTopOffset = getPaddingTop() + ((getHeight() - mDecoratedChildHeight) / 2) - getPaddingBottom();
        // With children, layout continues from the top child's current spot, so offsets applied by
        // scrollVerticallyBy carry over into the new layout.
        if (getChildCount() != 0) {
            View topChild = getChildAt(0);//take top child
            startLeftOffset = getDecoratedLeft(topChild);
            startTopOffset = getDecoratedTop(topChild);
            switch (scrollDirection) {
                case DIRECTION_UP:
                    // The window gains a card above, so the new top child starts one card higher.
                    startTopOffset -= mDecoratedChildHeight;
                    break;
                case DIRECTION_DOWN:
                    // From this selection on, the window's first position advances below and the
                    // old top card drops out, so the new top child starts where the old second
                    // child was. With 3 slots this holds from selection 1.
                    if (mCurrentSelectedPosition >= mNumberOfPlaceHolder / 2)
                        startTopOffset += mDecoratedChildHeight;
                    break;
                case DIRECTION_NONE:
                    // Do nothing
                    break;
            }

            for (int i = 0; i < getChildCount(); i++) {
                // Keys use the window before it moves, so each cached view is filed under the
                // position it currently shows.
                int position = positionOfIndex(i);
                final View child = getChildAt(i);
                viewCache.put(position, child);
            }

            for (int i = 0; i < viewCache.size(); i++) {
                // Detached views stay in the cache and are either reattached in the loop below or
                // recycled at the end.
                detachView(viewCache.valueAt(i));
            }
        }

        switch (scrollDirection) {
            case DIRECTION_UP:
                // Moving up steps the window back as well, clamped at 0.
                mCurrentSelectedPosition--;
                mFirstVisiblePosition--;
                if (mFirstVisiblePosition < 0)
                    mFirstVisiblePosition = 0;
                break;
            case DIRECTION_DOWN:
                // The window follows only after the selection passes the middle slot. With 3
                // slots, going from selection 0 to 1 keeps the window at 0, and going from 1 to 2
                // moves it to 1, keeping the selection in slot 1.
                mCurrentSelectedPosition++;
                if (mCurrentSelectedPosition > mNumberOfPlaceHolder / 2)
                    mFirstVisiblePosition++;
                break;
            case DIRECTION_NONE:
                // Do nothing
                break;

        }

        int leftOffset = startLeftOffset;
        int topOffset = startTopOffset;

        // The slot count is read after the window moved, so it reflects the new selection.
        for (int i = 0; i < getVisibleChildCount(); i++) {
            int nextPosition = positionOfIndex(i);

            /*
             * When a removal happens out of bounds, the pre-layout positions of items
             * after the removal are shifted to their final positions ahead of schedule.
             * We have to track off-screen removals and shift those positions back
             * so we can properly lay out all current (and appearing) views in their
             * initial locations.
             */
            int offsetPositionDelta = 0;
            if (state.isPreLayout()) {
                int offsetPosition = nextPosition;

                if (removedCache != null) {
                    for (int offset = 0; offset < removedCache.size(); offset++) {
                        //Look for off-screen removals that are less-than this
                        if (removedCache.valueAt(offset) == REMOVE_INVISIBLE
                                && removedCache.keyAt(offset) < nextPosition) {
                            //Offset position to match
                            offsetPosition--;
                        }
                    }
                }
                offsetPositionDelta = nextPosition - offsetPosition;
                nextPosition = offsetPosition;
            }

            // A slot outside the data set is skipped, and topOffset is not advanced for it.
            if (nextPosition < 0 || nextPosition >= state.getItemCount()) {
                continue;
            }

            View view = viewCache.get(nextPosition);
            if (view == null) {

                // No cached view showed this position, so a new one is fetched, appended to the
                // children and measured.
                view = recycler.getViewForPosition(nextPosition);
                addView(view);

                measureChildWithMargins(view, 0, 0);
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams)view.getLayoutParams();

                /*
                 * Cards laid out while scrolling up, and cards below the middle slot, use the
                 * full decorated size; the remaining cards are inset by their vertical margins.
                 */
                if (scrollDirection == DIRECTION_NONE || scrollDirection == DIRECTION_DOWN) {
                    if (nextPosition > (mNumberOfPlaceHolder / 2)) {
                        layoutDecorated(view, leftOffset, topOffset,
                                    leftOffset + mDecoratedChildWidth,
                                    topOffset + mDecoratedChildHeight);
                    } else {
                        // With 3 slots only adapter positions 0 and 1 reach this branch; the card
                        // keeps its slot but is shortened by its top and bottom margins.
                        layoutDecorated(view, leftOffset, topOffset + lp.topMargin,
                                leftOffset + mDecoratedChildWidth,
                                (mDecoratedChildHeight + topOffset) - lp.bottomMargin);
                    }
                } else {
                    //DIRECTION_UP
                    layoutDecorated(view, leftOffset, topOffset,
                            leftOffset + mDecoratedChildWidth,
                            topOffset + mDecoratedChildHeight);
                }
            } else {
                // A window moved by scrollToPosition leaves cached views holding other items, so
                // such a view is bound again to this position.
                if (getPosition(view) != nextPosition)
                    recycler.bindViewToPosition(view, nextPosition);
                //Re-attach the cached view at its new index
                attachView(view);
                // Removing the entry keeps this attached view out of the recycling pass at the
                // end.
                viewCache.remove(nextPosition);
            }

            // Limits for the transform below: minimum scale 0.6, maximum tint alpha 0.25 and
            // maximum tilt 60 degrees; the divisor sets how fast scale falls off.
            float scale  = 0.6f;
            float alpha = 0.25f;
            int rot = 60;
            float devisor = 1.8f;

            // Every item layout must contain a view with id tint_view, whose alpha is set below.
            View tintView = view.findViewById(R.id.tint_view);

            float center = (getDecoratedTop(view) + getDecoratedBottom(view)) / 2;
            // A positive yDiff means the card's center is above the reference line.
            float yDiff = mReferenceOffset - center;

            float maxOffesetForRotation = mReferenceOffset;

            float maxXTraversColumn1 = mDecoratedChildWidth;

            float startAlpha = 3.0f;

            float maxXRotation = 1f;

            float scaleX = yDiff;

            // Example with the reference line at 800: a card 400 px away scales to 1 - 0.5 / 1.8 ≈
            // 0.72, the 0.6 floor is reached from 576 px away, and a centered card keeps full
            // size.
            float scaleTmp = 1.0f - Math.abs(scaleX) / mReferenceOffset / devisor;
            if (scaleTmp < scale )
                scaleTmp = scale;

            // The tilt grows with distance as a fraction of the reference offset: 400 px above a
            // line at 800 gives -30 degrees. Cards below tilt the other way, and the result is
            // clamped to ±60.
            float angleX= - (scaleX / maxOffesetForRotation * maxXRotation) * rot;
            if (Math.abs(angleX) > rot) {
                if (angleX > 0) {
                    angleX = rot;
                } else {
                    angleX = -rot;
                }
            }

            // Tint is three times the distance over the card width. For a 900 px wide card it
            // reaches the 0.25 cap at 75 px, and a centered card gets alpha 0.
            float alfaTmp = Math.abs(yDiff) / maxXTraversColumn1 * startAlpha;
            if (alfaTmp > alpha)
                alfaTmp = alpha;

            tintView.setAlpha(alfaTmp);
            view.setRotationX(angleX);
            view.setScaleX(scaleTmp);
            view.setScaleY(scaleTmp);

            // Selection tracking runs after layout so it reads the card's final decorated
            // position.
            rotateViewAtPosition(view, i);

            // Slots are one decorated card height apart, whatever inset the card above was given.
            topOffset += mDecoratedChildHeight;


        }

        /* Remove all the cached views */
        for (int i = 0; i < viewCache.size(); i++) {
            final View removingView = viewCache.valueAt(i);
            // Cached views not reattached belong to positions that left the window; they go back
            // to the recycler's pool.
            recycler.recycleView(removingView);
        }



    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public boolean canScrollHorizontally() {
        // Horizontal scrolling is accepted only so scrollHorizontallyBy runs.
        return true;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Lays the window out again in place and reports 0 px consumed, so horizontal drags never
        // move the cards.
        fillCarousel(DIRECTION_NONE, recycler, state);
        return 0;
    }

    /**
     * Moves the cards vertically, holding the selected card at the center when the first or last
     * card is selected, and shifts the selection once the selected card crosses the reference line.
     */
    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        //Calculate this information before any changes occur
        RPUtility.CCDisplayLog("Robin --> dy --> " + dy);
        // Without children there is no selected view to measure, so nothing scrolls.
        if (getChildCount() == 0) {
            return 0;
        }
        View topView = getChildAt(0);
        View bottomView = getChildAt(getChildCount() - 1);

        int itemCount = getItemCount();

        // Taken before any relayout, because fillCarousel below can change the selection.
        boolean atTop = mCurrentSelectedPosition == 0;
        boolean atBottom = mCurrentSelectedPosition == itemCount - 1;

        int scrolled;

        //opposite sign for dy
        if (dy > 0) {
            //we are scrolling down
            if (atBottom) {
                int viewSpan = getDecoratedMeasuredHeight(mSelectedView);
                int distanceToCenter = -getDecoratedTop(mSelectedView) + (getHeight() - viewSpan)/2 + getPaddingTop(); //offset so child is centered
                // At the last item the move stops once the selected card is centered in the
                // height. Example: height 1600, card 400, top padding 0 and card top 700 give
                // distanceToCenter -100; for dy 250, max(-250, -100) moves only 100 px.
                scrolled = Math.max(-dy, distanceToCenter);
            }
            else{
                int childCenter = getDecoratedTop(mSelectedView) + cardHeight/2;
                int distanceToScrollToCenterSelected = mReferenceOffset - childCenter ;
                // Elsewhere the content moves by the full drag, opposite in sign to dy.
                scrolled = -dy;
                if (dy == 0)
                    scrolled = distanceToScrollToCenterSelected;
            }
        }
        else if (atTop)
        {
            int viewSpan = getDecoratedMeasuredHeight(mSelectedView);
            int distanceToCenter = -getDecoratedTop(mSelectedView) + (getHeight() - viewSpan)/2 + getPaddingTop(); //offset so child is centered
            // At the first item, min caps the downward move at the centered spot: card top 500
            // with a centered top of 600 gives 100, so dy -250 moves only 100 px.
            scrolled = Math.min(-dy, distanceToCenter);
        }
        else {
            scrolled = -dy;
        }


        // The views shift first; the relayout below then starts from the shifted top child.
        offsetChildrenVertical(scrolled);

        int cardVerticleCenter = (getDecoratedBottom(mSelectedView) - getDecoratedTop(mSelectedView)) / 2;

        //If we have scrolled far enough for the top card to be on top of the middle card or vice versa,
        //update the layout to force a trasition of positions, and to set the new position of views.

            if (dy > 0) {
                // Cards are stacked edge to edge, so once the selected card's bottom rises above
                // the line the next card's top has crossed it and the window steps down; otherwise
                // the cards are laid out again where they are.
                if (getDecoratedBottom(mSelectedView) < mReferenceOffset
                        && !atBottom) {
                    fillCarousel(DIRECTION_DOWN, recycler, state);
                }
                else
                    fillCarousel(DIRECTION_NONE, recycler, state);
            } else{
                    // This mirrors the case above: when the selected card's top drops below the
                    // line, the window steps up. A dy of 0 also takes this branch.
                    if (getDecoratedTop(mSelectedView) > mReferenceOffset
                            && !atTop) {
                        fillCarousel(DIRECTION_UP, recycler, state);
                    }
                    else
                        fillCarousel(DIRECTION_NONE, recycler, state);
            }

        // Reports the distance actually moved in RecyclerView's sign convention, so capped moves
        // at either end report less than dy.
        return -scrolled;

    }


    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        /* Completely scrap the existing layout */
        removeAllViews();
    }

    @Override
    public void scrollToPosition(int position) {
        // Positions past the end are logged and ignored; negative ones pass this check and are
        // clamped to 0 by fillCarousel.
        if (position >= getItemCount()) {
            Log.e(TAG, "Cannot scroll to " + position + ", item count is " + getItemCount());
            return;
        }

        // difference is one less than the middle slot index. With 3 slots it is 0, so the window
        // starts at the target; with 5 slots it is 1, so target 4 starts the window at 3.
        int difference = getmNumberOfPlaceHolder() / 2 - 1;
        if (position - difference > 0)
            mFirstVisiblePosition = (position) - (difference);
        else
            mFirstVisiblePosition = 0;
        // The new window takes effect at the requested layout, where cached views are bound again
        // to their new positions; if no layout has run yet, onLayoutChildren resets both positions
        // to 0.
        mCurrentSelectedPosition = position;
        //Trigger a new view layout
        requestLayout();


    }

    private int getVerticalSpace() {
        return getHeight() - getPaddingBottom() - getPaddingTop();
    }


    private void updateWindowSizing() {
        int visCount = getVerticalSpace();
        mVisibleCardCount = 5;
    }

    /**
     * With h = mNumberOfPlaceHolder / 2, the count is h + 1 + selection near the start, and near
     * the end the items left from the first visible position, at least h + 1; otherwise it is the
     * full window. It never exceeds the slot count or the item count. Example with 3 slots and 10
     * items: selection 0 gives 2, selection 5 gives 3, and selection 9 with first visible 8 gives
     * 2.
     */
    private int getVisibleChildCount() {
        int numberOfVisibleChildCount = 0;
        if (mCurrentSelectedPosition < mNumberOfPlaceHolder / 2 + 1) {
            numberOfVisibleChildCount++;
            numberOfVisibleChildCount = mNumberOfPlaceHolder / 2 + 1;
            numberOfVisibleChildCount += mCurrentSelectedPosition;
        } else if (mCurrentSelectedPosition > getItemCount() - 1 - mNumberOfPlaceHolder / 2) {

            numberOfVisibleChildCount = getItemCount() - mFirstVisiblePosition;
            if (numberOfVisibleChildCount < mNumberOfPlaceHolder / 2 + 1)
                numberOfVisibleChildCount = mNumberOfPlaceHolder / 2 + 1;
        } else
            numberOfVisibleChildCount = mNumberOfPlaceHolder;

        if (numberOfVisibleChildCount > mNumberOfPlaceHolder)
            numberOfVisibleChildCount = mNumberOfPlaceHolder;

        if (numberOfVisibleChildCount > getItemCount())
            numberOfVisibleChildCount = getItemCount();

        return numberOfVisibleChildCount;
    }

    private int positionOfIndex(int childIndex) {
        int position;
        // Valid because fillCarousel attaches views in slot order after detaching them all.
        position = mFirstVisiblePosition + childIndex;
        return position;
    }

    /**
     * Records the view and child index of the selected position. Both branches set them only when
     * the slot's position equals the selection, so the distance test does not change which view is
     * recorded.
     */
    private void rotateViewAtPosition(View view, int childIndex) {
        int position = positionOfIndex(childIndex);
        int cardCenter = getDecoratedTop(view);
        float dy = mReferenceOffset - cardCenter;
        int dist = getCardHeight();
        //Track the view at the currently selected position
        if (Math.abs(dy) < dist) {
            if (position == mCurrentSelectedPosition) {
                mSelectedView = view;
                mSelectedChildIndex = childIndex;
            }
        } else if (position == mCurrentSelectedPosition) {
            mSelectedView = view;
            mSelectedChildIndex = childIndex;
        }

    }

    public void flipCard(int direction) {
        // ItemTouchHelper.RIGHT and LEFT choose the flip; any other value does nothing.
        switch (direction) {
            case ItemTouchHelper.RIGHT:
                flipCardLeftToRight();
                break;
            case ItemTouchHelper.LEFT:
                flipCardRightToLeft();
                break;
        }

    }

    private void flipCardRightToLeft() {
        // Requires mSelectedView to contain CardViews card_front and card_back; the front is
        // passed first unless it is GONE, in which case the back comes first.
        CardView frontView = (CardView) mSelectedView.findViewById(R.id.card_front);
        CardView backView = (CardView) mSelectedView.findViewById(R.id.card_back);
        FlipAnimation flipAnimation;

        if (frontView.getVisibility() == View.GONE) {
            flipAnimation = new FlipAnimation(backView, frontView);
        } else {
            flipAnimation = new FlipAnimation(frontView, backView);
        }
        mSelectedView.startAnimation(flipAnimation);
    }

    private void flipCardLeftToRight() {

        // Does nothing without a selected view; the arguments are in the opposite order to
        // flipCardRightToLeft, and reverse() is applied before starting.
        if (mSelectedView != null) {
            CardView frontView = (CardView) mSelectedView.findViewById(R.id.card_front);
            CardView backView = (CardView) mSelectedView.findViewById(R.id.card_back);
            FlipAnimation flipAnimation;

            if (frontView.getVisibility() == View.GONE) {
                flipAnimation = new FlipAnimation(frontView, backView);
            } else {
                flipAnimation = new FlipAnimation(backView, frontView);
            }

            flipAnimation.reverse();
            mSelectedView.startAnimation(flipAnimation);
        }
    }

    public int getNumberOfPlaceHolder() {
        return mNumberOfPlaceHolder;
    }

    /**
     * Changes the window size, the middle slot and scrollToPosition's start, taking effect at the
     * next fill; getmNumberOfPlaceHolder and setmNumberOfPlaceHolder use the same field.
     */
    public void setNumberOfPlaceHolder(int mNumberOfPlaceHolder) {
        this.mNumberOfPlaceHolder = mNumberOfPlaceHolder;
    }

    public int getCardOffset() {
        return cardOffset;
    }

    public void setCardOffset(int cardOffset) {
        this.cardOffset = cardOffset;
    }

    public int getmNumberOfPlaceHolder() {
        return mNumberOfPlaceHolder;
    }

    public void setmNumberOfPlaceHolder(int mNumberOfPlaceHolder) {
        this.mNumberOfPlaceHolder = mNumberOfPlaceHolder;
    }

    public int getCardHeight() {
        return cardHeight;
    }

    /**
     * Read by rotateViewAtPosition as its distance limit and by scrollVerticallyBy; it stays 0
     * until set.
     */
    public void setCardHeight(int cardHeight) {
        this.cardHeight = cardHeight;
    }
}
