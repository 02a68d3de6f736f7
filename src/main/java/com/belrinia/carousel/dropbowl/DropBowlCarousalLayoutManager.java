/*
 * Lays out equal-size cards in one vertical column, showing a window of adapter positions that
 * starts at mFirstVisiblePosition and holds the selected position mCurrentSelectedPosition.
 * onLayoutChildren measures a reference child and sets the reference line; fillCarousel then
 * detaches the attached children, shifts the window by at most one position, reattaches or fetches
 * views, and stacks them top to bottom. Each card is scaled, rotated and tinted by its distance
 * from the reference line. scrollVerticallyBy moves every child by the drag and stops at the ends
 * so the selected card sits centred, calling fillCarousel with a direction once mSelectedView's
 * edge crosses the reference line. The view recorded as selected during a fill is the one flipCard
 * animates.
 */
package com.belrinia.carousel.dropbowl;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import com.belrinia.R;
import com.belrinia.carousel.FlipAnimation;
import com.belrinia.utility.RPUtility;

import java.util.HashMap;
import java.util.Map;

public class DropBowlCarousalLayoutManager extends LinearLayoutManager {

    private static final String TAG = DropBowlCarousalLayoutManager.class.getSimpleName();
    /**
     * Slot index of mSelectedView within the window, written by rotateViewAtPosition during each
     * fill.
     */
    public int mSelectedChildIndex;
    /**
     * View bound to mCurrentSelectedPosition after the last fill; scrollVerticallyBy reads its
     * edges, so it stays null until a fill has placed that position.
     */
    public View mSelectedView;
    private int cardOffset = 0;
    private Context context;
    /**
     * Largest number of cards in the window; half of it, by integer division (1 for the default
     * 3), is how many cards sit above the selected one once the selection moves past the start.
     */
    private int mNumberOfPlaceHolder = 3;
    /**
     * True when onLayoutChildren runs with children already attached; fillCarousel resets it to
     * false once it finishes.
     */
    private boolean layoutChanged;
    // Reference child width for scaling/spacing adjustments. All children are assumed to be the same size.
    private int mDecoratedChildWidth;
    // Reference child height for spacing adjustments. All children are assumed to be the same size.
    private int mDecoratedChildHeight;
    // Horizontal space beside a card that takes 90% of the width.
    private int mMargin;
    // Vertical reference line against which cards are scaled, rotated and tinted.
    private int mReferenceOffset;
    private boolean mForceClearOffsets;
    private int mVisibleCardCount;
    private int mFirstChangedPosition;
    private int mChangedPositionCount;
    // The adapter position of the top-most view in our layout window, used for recycling views.
    public int mFirstVisiblePosition;
    public int mCurrentSelectedPosition;

    protected final LinearInterpolator mLinearInterpolator = new LinearInterpolator();
    private int midpoint;
    /**
     * Card height supplied through setCardHeight; scrollVerticallyBy uses half of it as the
     * selected card's centre and rotateViewAtPosition uses it as a distance threshold; it is 0
     * until set.
     */
    private int cardHeight;
    private Map<Integer, Integer> rotationForIndex = new HashMap<Integer, Integer>();


    public DropBowlCarousalLayoutManager(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {

        // With an empty adapter every view is scrapped and both positions are left as they were.
        if (getItemCount() == 0) {
            detachAndScrapAttachedViews(recycler);
        } else {
            if (getChildCount() == 0) {
                //We are not currently displaying any items
                final View view = recycler.getViewForPosition(0);
                addView(view);
                //This child will be our reference child for scaling and caching
                measureChildWithMargins(view, 0, 0);
                //Set the horizontal margin for a card at 90% of the width
                int actualViewWidth = (int) (getWidth() * 0.90f);
                mMargin = (getWidth() - actualViewWidth) / 2;
                //Set some other helpful dimensions
                mDecoratedChildWidth = getDecoratedMeasuredWidth(view);
                mDecoratedChildHeight = getDecoratedMeasuredHeight(view);
                //Return the reference view to the scrap
                detachAndScrapView(view, recycler);
                layoutChanged = false;
            } else {
                layoutChanged = true;
            }
            //Reference for inflection points to transition the scale and alpha
            mReferenceOffset = getHeight() / 2 + getPaddingTop() - getPaddingBottom();

            updateWindowSizing();

            // On the first layout the reference view has just been scrapped, so the child count is
            // still 0 and the window restarts at position 0.
            if (getChildCount() == 0) {
                //Reset positions
                mFirstVisiblePosition = 0;
                mCurrentSelectedPosition = 0;
            } else if (getVisibleChildCount() > getItemCount()) {
                //Item set has changed abruptly to be smaller than our visible window
                mFirstVisiblePosition = 0;
                mCurrentSelectedPosition = 0;
            } else {
                //Clamp the first visible position if the window runs past the end
                final View topChild = getChildAt(mFirstVisiblePosition);
                // If the last slot of the window maps past the data set, the window start is
                // pulled back so the window ends at the last item.
                int viewPosition = positionOfIndex(getVisibleChildCount() - 1);
                // Example with 3 placeholders and 10 items: a first position of 8 maps the last
                // slot to 10, which is not below 10, so the first position becomes 10 - 3 = 7.
                if (viewPosition >= getItemCount()) {
                    mFirstVisiblePosition = Math.max(getItemCount() - getVisibleChildCount(), 0);
                }
            }
            //Fill the carousel
            fillCarousel(DIRECTION_NONE, recycler, state);
        }
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // The scroller's onTargetFound brings the target's middle onto the reference line rather
        // than simply making it visible.
        LinearSmoothScroller smoothScroller = new SmoothScroller(context);
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    /**
     * Each 1000 units of vertical velocity move the target one item, and integer division
     * truncates toward zero. Example: selected 4 with velocityY 2500 gives 6, and -1500 gives 3. A
     * mostly horizontal fling keeps the current position. The result is clamped to 0..itemCount-1,
     * so with no items it returns -1.
     */
    public int getPositionForVelocity(int velocityX, int velocityY) {
        final int deltaThreshold = 1000;
        int deltaJump = velocityY / deltaThreshold;
        int newIndex = mCurrentSelectedPosition + deltaJump;
        if (Math.abs(velocityX) > Math.abs(velocityY))
            newIndex = mCurrentSelectedPosition;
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

    private void fillCarousel(int orientation, RecyclerView.Recycler recycler, RecyclerView.State state) {
        fillCarousel(orientation, recycler, state, null);
    }

    /**
     * orientation is one of the DIRECTION_* values. removedCache maps adapter positions to
     * REMOVE_VISIBLE or REMOVE_INVISIBLE and is read only during pre-layout; the callers in this
     * class pass null.
     */
    private void fillCarousel(final int orientation, RecyclerView.Recycler recycler, RecyclerView.State state, SparseIntArray removedCache) {
        // Clamps both positions to 0..itemCount-1. With no items both end at -1, and the loop
        // below adds nothing because getVisibleChildCount then returns 0.
        if (mFirstVisiblePosition < 0) {
            mFirstVisiblePosition = 0;
        }
        if (mFirstVisiblePosition >= getItemCount()) {
            mFirstVisiblePosition = getItemCount() - 1;
        }

        if (mCurrentSelectedPosition < 0) {
            mCurrentSelectedPosition = 0;
        }
        if (mCurrentSelectedPosition >= getItemCount()) {
            mCurrentSelectedPosition = getItemCount() - 1;
        }

        SparseArray<View> viewCache = new SparseArray<View>(getChildCount());
        // The default start centres one child within the padded area. Example: width 1000, child
        // 900 and no padding give a left edge of 50. It is used only when nothing is attached.
        int startLeftOffset = getPaddingLeft();
        int startTopOffset = getPaddingTop();
        startLeftOffset += (getWidth() - mDecoratedChildWidth) / 2;
        startLeftOffset -= getPaddingRight();
        startTopOffset += (getHeight() - mDecoratedChildHeight) / 2;
        startTopOffset -= getPaddingBottom();

        // With children attached, stacking resumes from the current top child, so any
        // offsetChildrenVertical shift from scrolling is kept.
        if (getChildCount() != 0) {
            final View topView = getChildAt(0);
            startLeftOffset = getDecoratedLeft(topView);
            startTopOffset = getDecoratedTop(topView);

            switch (orientation) {
                case DIRECTION_UP:
                    // Moving up adds a card above the current top, so the start rises one card
                    // height. At window start 0 nothing can be added above, so the start stays.
                    if (mFirstVisiblePosition > 0)
                        startTopOffset -= mDecoratedChildHeight;
                    break;
                case DIRECTION_DOWN:
                    // This is the same test as the window shift below, made before the increment:
                    // once the top card leaves the window, the start drops one card height.
                    if (mCurrentSelectedPosition >= mNumberOfPlaceHolder / 2)
                        startTopOffset += mDecoratedChildHeight;
                    break;
                case DIRECTION_NONE:
                default:
                    break;
            }
            //Cache all views by their existing position, before updating counts
            for (int i = 0; i < getChildCount(); i++) {
                int position = positionOfIndex(i);
                final View child = getChildAt(i);
                viewCache.put(position, child);
            }
            //Detach all cached views
            for (int i = 0; i < viewCache.size(); i++) {
                detachView(viewCache.valueAt(i));
            }

        }

        switch (orientation) {
            case DIRECTION_UP:
                // Moving up steps the selection and the window start back by one; the start is
                // held at 0.
                mCurrentSelectedPosition--;
                mFirstVisiblePosition--;
                if (mFirstVisiblePosition < 0) {
                    mFirstVisiblePosition = 0;
                }
                break;
            case DIRECTION_DOWN:
                // The window start advances only after the selection passes the middle slot. With
                // 3 placeholders, selection 0→1 keeps the start at 0, and 1→2 moves it to 1.
                mCurrentSelectedPosition++;
                if (mCurrentSelectedPosition > mNumberOfPlaceHolder / 2)
                    mFirstVisiblePosition++;
                break;
            case DIRECTION_NONE:
            default:
                break;
        }

        int decoratedLeft = startLeftOffset;
        int decoratedTop = startTopOffset;
        // Slot i shows position mFirstVisiblePosition + i, placed one mDecoratedChildHeight below
        // the previous slot.
        for (int i = 0; i < getVisibleChildCount(); i++) {
            int nextPosition = positionOfIndex(i);
            //During pre-layout, shift the position past entries marked as removed and invisible.
            int offsetPositionDelta = 0;
            // Example: at nextPosition 5, with invisible removals at 1 and 3, the offset position
            // becomes 3 and offsetPositionDelta becomes 2.
            if (state.isPreLayout()) {
                int offsetPosition = nextPosition;
                if (removedCache != null) {
                    for (int offset = 0; offset < removedCache.size(); offset++) {
                        final int position = removedCache.keyAt(offset);
                        if (removedCache.valueAt(offset) == REMOVE_INVISIBLE && position < nextPosition) {
                            offsetPosition--;
                        }
                    }
                }
                offsetPositionDelta = nextPosition - offsetPosition;
                nextPosition = offsetPosition;
            }
            // continue also skips the decoratedTop advance, so a skipped slot leaves no gap.
            if (nextPosition < 0 || nextPosition >= state.getItemCount()) {
                //Item space beyond the data set, don't attempt to add a view
                continue;
            }
            //Layout this position
            View view = viewCache.get(nextPosition);

            if (view == null) {
                /**
                 * The Recycler will give us either a newly constructed view,
                 * or a recycled view it has on-hand. In either case, the
                 * view will already be fully bound to the data by the
                 * adapters implementation. This is done automatically by the Recycler.
                 */
                view = recycler.getViewForPosition(nextPosition);
                /**
                 * Add the view first, then fetch the layout parameters.
                 */
                addView(view);

                measureChildWithMargins(view, 0, 0);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
                if (orientation == DIRECTION_NONE || orientation == DIRECTION_DOWN) {
                    // A new view at a position up to half the placeholder count is inset by its
                    // top and bottom margins; later positions, and every new view while moving up,
                    // fill the whole slot.
                    if (nextPosition > mNumberOfPlaceHolder / 2)
                        layoutDecorated(view,
                                decoratedLeft,
                                decoratedTop,
                                decoratedLeft + mDecoratedChildWidth,
                                decoratedTop + mDecoratedChildHeight);
                    else
                        layoutDecorated(view,
                                decoratedLeft,
                                decoratedTop + params.topMargin,
                                decoratedLeft + mDecoratedChildWidth,
                                decoratedTop + mDecoratedChildHeight - params.bottomMargin);
                } else {
                    layoutDecorated(view,
                            decoratedLeft,
                            decoratedTop,
                            decoratedLeft + mDecoratedChildWidth,
                            decoratedTop + mDecoratedChildHeight);
                }
            } else {
                // A window moved by scrollToPosition leaves cached views holding other items, so
                // such a view is bound again to this position.
                if (getPosition(view) != nextPosition)
                    recycler.bindViewToPosition(view, nextPosition);
                /* Re-attach the cached view at its new index*/
                attachView(view);
                // A reused view is dropped from the cache so the recycling pass at the end leaves
                // it alone.
                viewCache.remove(nextPosition);
            }
            final float scaleDownFactor = 0.6f;
            final int scaleDownElevation = 0;
            final float maxAlpha = 0.65f;
            final float maxRotation = 60;
            View tintView = view.findViewById(R.id.tint_view);
            /**
             * Scale, rotate and tint each card by the pixel distance of its
             * middle from the reference line.
             */
            float actualViewMiddle = (getDecoratedTop(view) + getDecoratedBottom(view)) / 2;
            float relativeOffset = (mReferenceOffset - actualViewMiddle);
            // Example: with the line at 800 and the middle at 400, the scale is 1 - 0.5 * 0.6 =
            // 0.7. There is no lower bound, so cards farther than mReferenceOffset shrink below
            // 0.4.
            float scale = 1f - Math.abs(relativeOffset) / mReferenceOffset * scaleDownFactor;
            // Because scaleDownElevation is 0, the elevation is 40 for every card.
            float elevation = 40f - Math.abs(relativeOffset) / mReferenceOffset * 2f *scaleDownElevation;
            // A card above the line (positive relativeOffset) gets a negative tilt. Example: a
            // distance of 400 against a line at 800 gives -(0.5 * 2) * 60 = -60. The tilt is
            // clamped to ±60, reached at half the line distance.
            float rotate = -(relativeOffset / mReferenceOffset * 2f);
            rotate *= maxRotation;
            if (Math.abs(rotate) > maxRotation) {
                if (rotate > 0f)
                    rotate = maxRotation;
                else
                    rotate = -maxRotation;
            }
            ViewCompat.setElevation(view, elevation);
            // Example: child width 900 and distance 150 give 0.5; the 0.65 cap is reached from 195
            // pixels onward.
            float alpha = Math.abs(relativeOffset) / mDecoratedChildWidth * 3f;
            if (alpha > maxAlpha) alpha = maxAlpha;
            // Every item layout is expected to contain a view with id tint_view, since its alpha
            // is set without a null check.
            tintView.setAlpha(alpha);
            view.setRotationX(rotate);
            view.setScaleX(scale);
            view.setScaleY(scale);
            // This records mSelectedView when the slot holds the selected position.
            rotateViewAtPosition(view, i);
            decoratedTop += mDecoratedChildHeight;
        }
        layoutChanged = false;
        /* Recycle cached views that were not reused */
        for (int i = 0; i < viewCache.size(); i++) {
            final View removingView = viewCache.valueAt(i);
            recycler.recycleView(removingView);
        }
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // The cards are relaid in place and 0 is returned, so RecyclerView sees no horizontal
        // distance consumed.
        fillCarousel(DIRECTION_NONE, recycler, state);
        return 0;
    }

    /**
     * delta is the child offset, the opposite sign of dy, and -delta is reported as consumed. A
     * layout must first have set mSelectedView.
     */
    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {

        RPUtility.CCDisplayLog("Robin --> dy --> " + dy);

        int delta = 0;

        if (getChildCount() == 0) {
            return 0;
        }

        final View topView = getChildAt(0);

        final View bottomView = getChildAt(getChildCount() - 1);

        int itemCount = getItemCount();

        // The ends are judged by the selected position, not by view edges.
        boolean topBoundReached = mCurrentSelectedPosition == 0;
        boolean bottomBoundReached = mCurrentSelectedPosition == itemCount - 1;

        if (dy > 0) {
            if (bottomBoundReached) {
                // This offset brings the selected card's top to (height - card height) / 2 + top
                // padding, which centres it. Example: height 1600, card 400 and top 700 give -100;
                // with dy 250 the delta is max(-250, -100) = -100, so the scroll stops with the
                // card centred.
                int distanceToCenter = -getDecoratedTop(mSelectedView) + (getHeight() - getDecoratedMeasuredHeight(mSelectedView)) / 2 + getPaddingTop();
                delta = Math.max(-dy, distanceToCenter);
            } else {
                int center = getDecoratedTop(mSelectedView) + cardHeight / 2;
                int offset = mReferenceOffset - center;
                delta = -dy;
                if (dy == 0) delta = offset;
            }
        } else {
            if (topBoundReached) {
                int distanceToCenter = -getDecoratedTop(mSelectedView) + (getHeight() - getDecoratedMeasuredHeight(mSelectedView)) / 2 + getPaddingTop();
                // At the first item an upward drag is limited to the distance that centres the
                // selected card.
                delta = Math.min(-dy, distanceToCenter);
            } else
                delta = -dy;
        }
        // Every attached child moves by the same amount before the refill decides whether the
        // selection changes.
        offsetChildrenVertical(delta);

        int view = (getDecoratedBottom(mSelectedView) - getDecoratedTop(mSelectedView)) / 2;
        if (dy > 0) {
            // Once the selected card's bottom rises above the line, the next card becomes
            // selected. Example: with the line at 800, a bottom moving from 850 to 790 triggers
            // DIRECTION_DOWN.
            if (getDecoratedBottom(mSelectedView) < mReferenceOffset && !bottomBoundReached) {
                fillCarousel(DIRECTION_DOWN, recycler, state);
            } else
                fillCarousel(DIRECTION_NONE, recycler, state);
        } else {
            // Once the selected card's top falls below the line, the previous card becomes
            // selected.
            if (getDecoratedTop(mSelectedView) > mReferenceOffset && !topBoundReached) {
                fillCarousel(DIRECTION_UP, recycler, state);
            } else
                fillCarousel(DIRECTION_NONE, recycler, state);
        }
        // At the ends less than dy may be consumed, which tells RecyclerView the scroll has
        // stopped there.
        return -delta;
    }

    /**
     * With no children left, the next onLayoutChildren takes the first-layout path: it remeasures
     * a reference child and resets both positions to 0.
     */
    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        //Completely scrap the existing layout
        removeAllViews();
    }

    @Override
    public void scrollToPosition(int position) {
        // Positions at or past the item count are logged and ignored. Negative positions give a
        // window start of 0, and fillCarousel clamps the selection to 0.
        if (position >= getItemCount()) {
            Log.e(TAG, "Cannot scroll to " + position + ", item count is " + getItemCount());
            return;
        }
        //Compute the first visible position for the requested position
        if (position - (getmNumberOfPlaceHolder() / 2) > 0)
            mFirstVisiblePosition = position - (getmNumberOfPlaceHolder() / 2);
        else
            mFirstVisiblePosition = 0;

        //Set it as the new selected position
        mCurrentSelectedPosition = position;
        //Request a new layout
        requestLayout();
    }

    /**
     * mVisibleCardCount is set to 5 regardless of the vertical space; the fill sizes the window
     * with getVisibleChildCount.
     */
    private void updateWindowSizing() {
        int verticalSpace = getVerticalSpace();
        mVisibleCardCount = 5;
    }

    private int getVerticalSpace() {
        return getHeight() - getPaddingBottom() - getPaddingTop();
    }

    /**
     * Example with 3 placeholders (half 1) and 10 items: selection 0 gives 2 cards, selection 1
     * gives 3, and a middle selection gives 3. Selection 9 gives 10 - mFirstVisiblePosition, at
     * least 2. The result is capped by the placeholder count and the item count.
     */
    private int getVisibleChildCount() {

        int numberOfVisibleChildCount;
        if (mCurrentSelectedPosition < mNumberOfPlaceHolder / 2 + 1) {
            numberOfVisibleChildCount = mNumberOfPlaceHolder / 2 + 1;
            numberOfVisibleChildCount += mCurrentSelectedPosition;
        } else if (mCurrentSelectedPosition > getItemCount() - 1 - mNumberOfPlaceHolder / 2) {
            numberOfVisibleChildCount = getItemCount() - mFirstVisiblePosition;
            if (numberOfVisibleChildCount < mNumberOfPlaceHolder / 2 + 1)
                numberOfVisibleChildCount = mNumberOfPlaceHolder / 2 + 1;
        } else {
            numberOfVisibleChildCount = mNumberOfPlaceHolder;
        }

        if (numberOfVisibleChildCount > mNumberOfPlaceHolder)
            numberOfVisibleChildCount = mNumberOfPlaceHolder;
        if (numberOfVisibleChildCount > getItemCount())
            numberOfVisibleChildCount = getItemCount();
        return numberOfVisibleChildCount;
    }

    //Translates a child index into an adapter position
    private int positionOfIndex(int childIndex) {
        return mFirstVisiblePosition + childIndex;
    }

    /**
     * On either side of the cardHeight threshold, the view whose slot maps to
     * mCurrentSelectedPosition becomes mSelectedView and its slot becomes mSelectedChildIndex.
     */
    private void rotateViewAtPosition(View view, int index) {
        int position = positionOfIndex(index);
        int relativeOffset = getDecoratedTop(view);
        float dy = mReferenceOffset - relativeOffset;
        int distanceFromCenterToEdge = getCardHeight();
        if (Math.abs(dy) < distanceFromCenterToEdge) {
            if (position == mCurrentSelectedPosition) {
                mSelectedView = view;
                mSelectedChildIndex = index;
            }
        } else {
            if (position == mCurrentSelectedPosition) {
                mSelectedView = view;
                mSelectedChildIndex = index;
            }
        }
    }


    /**
     * Directions passed to fillCarousel: UP moves the selection back one position, DOWN forward
     * one, NONE relays the current window.
     */
    private static final int DIRECTION_NONE = -1;
    private static final int DIRECTION_UP = 0;
    private static final int DIRECTION_DOWN = 1;
    /**
     * calculateSpeedPerPixel divides this by densityDpi. Example: at 480 dpi scrolling takes 0.625
     * ms per pixel.
     */
    private static final float MILLISECONDS_PER_INCH = 300f;
    /**
     * Values stored in removedCache; only REMOVE_INVISIBLE entries shift positions during
     * pre-layout.
     */
    private static final int REMOVE_VISIBLE = 0;
    private static final int REMOVE_INVISIBLE = 1;


    private class SmoothScroller extends LinearSmoothScroller {
        private static final int TARGET_SEEK_SCROLL_DISTANCE_PX = 10000;

        public SmoothScroller(Context context) {
            super(context);
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            // The seek direction comes from the superclass, LinearLayoutManager, until the target
            // view is attached.
            return DropBowlCarousalLayoutManager.this.computeScrollVectorForPosition(targetPosition);
        }

        @Override
        protected void onTargetFound(
                android.view.View targetView,
                RecyclerView.State state,
                RecyclerView.SmoothScroller.Action action) {

            // This is the target's middle; its distance from the reference line becomes the
            // vertical scroll.
            int relativeOffset = (getDecoratedTop(targetView) + getDecoratedBottom(targetView)) / 2;
            int relativeOffsetEdge = mReferenceOffset - relativeOffset;

            int dx = calculateDxToMakeVisible(targetView, getHorizontalSnapPreference());
            int dy = calculateDyToMakeVisible(targetView, getVerticalSnapPreference());

            // Example: a middle at 1100 with the line at 800 gives -300, and the action scrolls by
            // +300, which raises the target to the line.
            dy = relativeOffsetEdge;
            int time = calculateTimeForDeceleration(dy);
            // A zero time means no distance to cover, so the action is left unchanged.
            if (time > 0) {
                action.update(-dx, -dy, time, mDecelerateInterpolator);
            }
        }

        @Override
        protected float calculateSpeedPerPixel(final DisplayMetrics displayMetrics) {

            return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;

        }

    }

    /**
     * The value 4 runs flipCardRightToLeft and 8 runs flipCardLeftToRight; any other value does
     * nothing.
     */
    public void flipCard(int orientation) {
        switch (orientation) {
            case 4:
                flipCardRightToLeft();
                break;
            case 8:
                flipCardLeftToRight();
                break;
        }

    }

    /**
     * Does nothing when no card is selected. When the front card is GONE the back card is passed
     * first, otherwise the front card; the animation runs on the whole selected view.
     */
    private void flipCardRightToLeft() {
        if (mSelectedView != null) {
            CardView frontCard = (CardView) mSelectedView.findViewById(R.id.card_front);
            CardView backCard = (CardView) mSelectedView.findViewById(R.id.card_back);

            FlipAnimation flipAnimation;
            if (frontCard.getVisibility() == View.GONE)
                flipAnimation = new FlipAnimation(backCard, frontCard);
            else
                flipAnimation = new FlipAnimation(frontCard, backCard);
            mSelectedView.startAnimation(flipAnimation);
        }
    }

    /**
     * Passes the faces in the opposite order from flipCardRightToLeft and reverses the animation
     * before starting it.
     */
    private void flipCardLeftToRight() {
        if (mSelectedView == null) {
            return;
        }

        CardView frontCard = (CardView) mSelectedView.findViewById(R.id.card_front);
        CardView backCard = (CardView) mSelectedView.findViewById(R.id.card_back);

        FlipAnimation flipAnimation;
        if (frontCard.getVisibility() == View.GONE)
            flipAnimation = new FlipAnimation(frontCard, backCard);
        else
            flipAnimation = new FlipAnimation(backCard, frontCard);
        flipAnimation.reverse();
        mSelectedView.startAnimation(flipAnimation);
    }

    public int getNumberOfPlaceHolder() {
        return mNumberOfPlaceHolder;
    }

    /**
     * This changes the window size in getVisibleChildCount and the selection at which the window
     * start moves; it takes effect on the next fill.
     */
    public void setNumberOfPlaceHolder(int NumberOfPlaceHolder) {
        this.mNumberOfPlaceHolder = NumberOfPlaceHolder;
    }

    public int getCardOffset() {
        return cardOffset;
    }

    public void setCardOffset(int cardOffset) {
        this.cardOffset = cardOffset;
    }


    /**
     * This reads the same field as getNumberOfPlaceHolder; scrollToPosition uses this one.
     */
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
     * Needed before scrolling so that the selected card's centre in scrollVerticallyBy and the
     * threshold in rotateViewAtPosition use the real card height.
     */
    public void setCardHeight(int cardHeight) {
        this.cardHeight = cardHeight;
    }
}
