/*
 * Lays out a vertical RecyclerView as a short window of cards around one selected item, with each
 * card scaled, tilted and tinted by its distance from a reference offset near the centre.
 * onLayoutChildren measures the first item once to size every card and set that offset, then hands
 * off to fillCarousel. fillCarousel detaches the current children, moves the selected and first
 * visible positions one step for the given direction, and lays the window out again from the top
 * child's position. scrollVerticallyBy moves the children, limits the drag at the first and last
 * items, and picks that direction from where the selected card's edges sit. The view recorded as
 * selected during each fill is the one the flip methods animate.
 */
package com.belrinia.carousel.cardexchange;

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

public class CardExchangeCarousalLayoutManager extends LinearLayoutManager {

	/**
	 * SmoothScroller divides this by the screen density, so at 160 dpi each pixel takes 300 / 160
	 * = 1.875 ms.
	 */
	private static final float MILLISECONDS_PER_INCH = 300f;

	private int cardOffset=0;
	/**
	 * Upper limit on how many cards the window holds; half of it, by integer division, is how far
	 * the selected card sits below the first visible one, e.g. 1 for 3 and 2 for 5.
	 */
	private int mNumberOfPlaceHolder=3;

	private static final String TAG = CardExchangeCarousalLayoutManager.class
			.getSimpleName();
	private int mDecoratedChildHeight;
	private int mDecoratedChildWidth;

	/**
	 * Keeps the offset value at which the centre of the children should line up
	 * with the centre of the RecyclerView. This can also be thought of as
	 * controlling the max elevation value and the scale
	 */
	private int mReferenceOffset;

	/** The x margin in pixels of the children we layout */
	private int mMargin;

	/**
	 * The number of children that we have space to attempt to layout (even if
	 * some are off-screen)
	 */
	private int mVisibleCardCount;

	/**
	 * Adapter position of child index 0; positionOfIndex adds a child index to it.
	 */
	public int mFirstVisiblePosition;
	/**
	 * Adapter position of the card that is meant to be centred; fillCarousel clamps it into the
	 * adapter range before each layout.
	 */
	public int mCurrentSelectedPosition;

	/**
	 * Set by rotateViewAtPosition during each fill; scrollVerticallyBy and the flip methods read
	 * it, so it stays null until a fill has laid out the selected position.
	 */
	public View mSelectedView;
	private int cardHeight;

	private static final int REMOVE_VISIBLE = 0;
	private static final int REMOVE_INVISIBLE = 1;

	private static final int DIRECTION_DOWN = 1;
	private static final int DIRECTION_UP = 0;
	private static final int DIRECTION_NONE = -1;

	private int mFirstChangedPosition;
	private int mChangedPositionCount;
	/**
	 * While true, the next fill ignores the cached children and binds every card fresh from the
	 * recycler; fillCarousel clears it once the window is laid out.
	 */
	private boolean dataChanged;
	private int midpoint;
	public int mSelectedChildIndex;
	private boolean mForceClearOffsets;
	private Context context;
	private Map<Integer, Integer> rotationForIndex = new HashMap<>();

	@Override
	public RecyclerView.LayoutParams generateDefaultLayoutParams() {
		return new RecyclerView.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public CardExchangeCarousalLayoutManager(Context context) {
		super(context);
		this.context=context;
	}

	@Override
	public void onLayoutChildren(RecyclerView.Recycler recycler,
			RecyclerView.State state) {

		// An empty adapter leaves nothing attached.
		if (getItemCount() == 0) {
			detachAndScrapAttachedViews(recycler);
			return;
		}

		// Only the first layout, or one after onAdapterChanged removed all views, measures a card;
		// every card is then laid out at this one size.
		if (getChildCount() == 0) { // First or empty layout

			// Scrap measure one child
			View scrap = recycler.getViewForPosition(0);
			addView(scrap);

			measureChildWithMargins(scrap, 0, 0);

			// Margin for a card spanning 90% of the width
			int childWidth = (int) (getWidth() * 0.9f);
			// Example: a width of 1000 gives a child width of 900 and a margin of 50 on each side.
			mMargin = (getWidth() - childWidth) / 2;

			// Measure the decorated card size
			mDecoratedChildWidth = getDecoratedMeasuredWidth(scrap);
			// With a height of 1200 and a top padding of 20, the reference offset set below
			// becomes 620.
			mDecoratedChildHeight = getDecoratedMeasuredHeight(scrap);

			// Max elevation and scaling is reached at the reference offset
			mReferenceOffset = getHeight() / 2 + getPaddingTop()
					- getPaddingBottom();

			// Handing the measured view back to the scrap lets the fill reuse it for position 0.
			detachAndScrapView(scrap, recycler);
		}

		// Update our control metrics
		updateWindowSizing();

		// After the measuring pass nothing is attached, so a first layout always starts at the top
		// with position 0 selected.
		if (getChildCount() == 0) {
			mFirstVisiblePosition = 0;
			mCurrentSelectedPosition = 0;
		} else if (getVisibleChildCount() > getItemCount()) {

			// The data is smaller than the window, so it starts at the first item.
			mFirstVisiblePosition = 0;
			mCurrentSelectedPosition = 0;

		} else {
			View atSelection = getChildAt(mFirstVisiblePosition);

			// Find offset of last visible view
			int lastVisPos = positionOfIndex(getVisibleChildCount() - 1);

			// If the visible range runs past the end of the data set...
			if (lastVisPos >= getItemCount()) {
				// Example: with 10 items, a window of 3 and a first visible position of 8, the
				// window is pulled back to start at 7.
				mFirstVisiblePosition = Math.max(getItemCount() - getVisibleChildCount(), 0);
			}
		}

		fillCarousel(DIRECTION_NONE, recycler, state);
	}

	@Override
	public void smoothScrollToPosition(RecyclerView recyclerView,
			RecyclerView.State state, int position) {
		// Uses the context kept by the constructor.
		SmoothScroller recyclerViewSmoothScroller = new SmoothScroller(context);
		recyclerViewSmoothScroller.setTargetPosition(position);
		startSmoothScroll(recyclerViewSmoothScroller);
	}

	private class SmoothScroller extends LinearSmoothScroller {

		private static final int TARGET_SEEK_SCROLL_DISTANCE_PX = 10000;

		public SmoothScroller(Context context) {
			super(context);
		}

		@Override
		public PointF computeScrollVectorForPosition(int targetPosition) {
			return CardExchangeCarousalLayoutManager.this
					.computeScrollVectorForPosition(targetPosition);
		}

		@Override
		protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
			return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
		}

		@Override
		protected void onTargetFound(View targetView, RecyclerView.State state,
				Action action) {

			// The target's vertical centre is compared with the reference offset instead of using
			// the usual snap.
			int childCenter = (getDecoratedTop(targetView) + getDecoratedBottom(targetView)) / 2;

			// Scroll so that the target's centre lines up with the reference offset
			int delta = mReferenceOffset - childCenter;

			int dx = calculateDxToMakeVisible(targetView,
					getHorizontalSnapPreference());

			calculateDyToMakeVisible(targetView,
					getVerticalSnapPreference());

			// The vertical move is delta, the distance that centres the target; when delta is 0
			// the time is 0 and the action is left unchanged.
			int distance = delta;
			final int time = calculateTimeForDeceleration(distance);
			if (time > 0) {
				action.update(-dx, -delta, time, mDecelerateInterpolator);
			}
		}

	}

	/**
	 * Each full 1000 px/s of vertical velocity moves one card, by integer division: 2500 gives +2
	 * and -900 gives 0. A mostly horizontal fling keeps the current card, and the result is
	 * clamped to the last item and to 0.
	 */
	public int getPositionForVelocity(int velocityX, int velocityY) {

		int direction = velocityY / 1000;

		int newIndex = mCurrentSelectedPosition + direction;
		if (Math.abs(velocityX) > Math.abs(velocityY)) {
			newIndex = mCurrentSelectedPosition;
		}

		Log.i(TAG, "newIndex --> " + newIndex + " , ItemCount --> "
				+ getItemCount());

		if (newIndex >= getItemCount())
			newIndex = getItemCount() - 1;
		else if (newIndex < 0)
			newIndex = 0;
		return newIndex;
	}

	public int getFixScrollPos() {
		return mCurrentSelectedPosition;
	}

	private void fillCarousel(int direction, RecyclerView.Recycler recycler,
			RecyclerView.State state) {
		fillCarousel(direction, recycler, state, null);
	}

	private void fillCarousel(int direction, RecyclerView.Recycler recycler,
			RecyclerView.State state, SparseIntArray removedCache) {

		// Both positions are clamped into 0 to itemCount - 1 before any layout.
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
		// The first layout centres the card: a width of 1000 with a card width of 900 and no
		// padding gives a left offset of 50.
		int startLeftOffset = getPaddingLeft()
				+ (getWidth() - mDecoratedChildWidth) / 2 - getPaddingRight();
		int startTopOffset = getPaddingTop()
				+ (getHeight() - mDecoratedChildHeight) / 2 - getPaddingBottom();

		// Once children exist, layout continues from the top child's current position, so offsets
		// applied during scrolling carry over.
		if (getChildCount() != 0) // scrolling
		{
			View topView = getChildAt(0);

			startLeftOffset = getDecoratedLeft(topView);
			startTopOffset = getDecoratedTop(topView);

			switch (direction) {
			// Moving up adds a card above the current top, so the start moves one card higher,
			// unless the window already begins at the first item.
			case DIRECTION_UP:
				if (mFirstVisiblePosition > 0) {
					startTopOffset -= mDecoratedChildHeight;
				}
				break;
			case DIRECTION_DOWN:
				// Moving down drops the top card only when the selected card already sits at or
				// below the middle slot, so the start moves one card lower; this matches the first
				// visible position being advanced below.
				if (mCurrentSelectedPosition >= mNumberOfPlaceHolder / 2) {
					startTopOffset += mDecoratedChildHeight;
				}

				break;
			}

			// The keys are worked out before the direction switch below changes
			// mFirstVisiblePosition, so they are the positions the children held when they were
			// laid out.
			for (int i = 0; i < getChildCount(); i++) {
				int pos = positionOfIndex(i);
				View child = getChildAt(i);
				viewCache.put(pos, child);
			}

			for (int i = 0; i < viewCache.size(); i++) {
				// Every child is detached so the ones still in the window can be reattached in
				// their new order.
				detachView(viewCache.valueAt(i));
			}
		}

		// With 3 placeholders, moving down from selection 1 selects 2 and moves the first visible
		// position from 0 to 1; from selection 0 only the selection advances.
		switch (direction) {
		case DIRECTION_UP:
			mCurrentSelectedPosition--;
			mFirstVisiblePosition--;
			if (mFirstVisiblePosition < 0)
				mFirstVisiblePosition = 0;

			break;
		case DIRECTION_DOWN:
			mCurrentSelectedPosition++;

			if (mCurrentSelectedPosition > mNumberOfPlaceHolder / 2) {
				mFirstVisiblePosition++;
			}

			break;
		default:
			break;
		}

		// Fill up from top
		int leftOffset = startLeftOffset;
		int topOffset = startTopOffset;

		for (int i = 0; i < getVisibleChildCount(); i++) {
			int nextPosition = positionOfIndex(i);

			// Offset the position to account for ones that have gone off-screen
			if (state.isPreLayout()) {
				int offsetPosition = nextPosition;

				if (removedCache != null) {
					for (int offset = 0; offset < removedCache.size(); offset++) {
						if (removedCache.valueAt(offset) == REMOVE_INVISIBLE
								&& removedCache.keyAt(offset) < nextPosition)
							offsetPosition--;
					}
				}

				int offsetDelta = nextPosition - offsetPosition;

				nextPosition = offsetPosition;
			}

			// Add views
			if (nextPosition >= 0 && nextPosition < state.getItemCount()) {

				// Grab the next view from the recycler
				View view = null;
				// A cached child that still holds this position is reattached instead of being
				// bound again.
				if (!dataChanged) {
					view = viewCache.get(nextPosition);
				}

				if (view == null) {
					view = recycler.getViewForPosition(nextPosition);
					addView(view);

					// Measure for sizing
					measureChildWithMargins(view, 0, 0);
					RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view
							.getLayoutParams();
					// Cards placed while moving up, and cards at positions above half the
					// placeholder count, fill the full slot. Positions at or below that half, e.g.
					// 0 and 1 with 3 placeholders, are inset by their top and bottom margins.
					if (direction != DIRECTION_NONE && direction != DIRECTION_DOWN) {
						layoutDecorated(view, leftOffset, topOffset,
								leftOffset + mDecoratedChildWidth, topOffset
										+ mDecoratedChildHeight);
					} else if (nextPosition > mNumberOfPlaceHolder / 2) {
						layoutDecorated(view, leftOffset, topOffset,
								leftOffset + mDecoratedChildWidth,
								topOffset + mDecoratedChildHeight);
					} else {
						layoutDecorated(view, leftOffset, topOffset
								+ lp.topMargin, leftOffset
								+ mDecoratedChildWidth, topOffset
								+ mDecoratedChildHeight - lp.bottomMargin);
					}
				} else {
					// Re-attach the cached view at its new index
					attachView(view);

					// Taking it out of the cache keeps it from being recycled at the end of the
					// fill.
					viewCache.remove(nextPosition);
				}

				// Use a linear scaling relationship
				float maxScaling = 0.60f;

				int maxElevation = 0;
				float maxalpha = 0.65f;
				float maxRotation = 60;
				final View tintView = view.findViewById(R.id.tint_view);

				// The integer sum is halved before it becomes a float, so an odd sum loses its
				// half pixel.
				float childCentre = (getDecoratedTop(view) + getDecoratedBottom(view)) / 2;
				float offsetFromRef = mReferenceOffset - childCentre;

				// With a reference offset of 620, a card centred at 620 keeps scale 1, and one
				// centred at 0 shrinks to 1 - 0.60 = 0.4.
				float scale = 1 - (Math.abs(offsetFromRef) / mReferenceOffset)
						* maxScaling;

				// With maxElevation at 0 every card gets an elevation of 40.
				float elevation = 40 - (Math.abs(offsetFromRef) / mReferenceOffset)
						* 2.0f * maxElevation;

				// An offset of 155 against a reference of 620 gives -(0.25 * 2 * 60) = -30
				// degrees; beyond half the reference offset the tilt is held at plus or minus 60.
				float rotation = -(offsetFromRef / mReferenceOffset) * 2.0f
						* maxRotation;

				if (Math.abs(rotation) > maxRotation) {
					if (rotation > 0) {
						rotation = maxRotation;
					} else {
						rotation = -maxRotation;
					}
				}

				ViewCompat.setElevation(view, elevation);
				// With a card width of 900, an offset of 150 gives an alpha of 0.5, held at 0.65
				// at most. Each item layout needs an R.id.tint_view, since the result is used
				// without a null check.
				float alpha = (Math.abs(offsetFromRef) / mDecoratedChildWidth) * 3.0f;
				if (alpha > maxalpha) {
					alpha = maxalpha;
				}
				tintView.setAlpha(alpha);
				view.setRotationX(rotation);
				view.setScaleX(scale);
				view.setScaleY(scale);

				// Records this view as mSelectedView if it holds the selected position.
				rotateViewAtPosition(view, i);

				// The next card goes directly below this one.
				topOffset += mDecoratedChildHeight;
			}

		}
		dataChanged = false;

		// Scrap the views that are left in the cache
		for (int i = 0; i < viewCache.size(); i++) {
			View removingView = viewCache.valueAt(i);
			recycler.recycleView(removingView);
		}

	}

	@Override
	public boolean canScrollVertically() {
		// We do allow scrolling
		return true;
	}

	@Override
	public boolean canScrollHorizontally() {
		// We do allow scrolling
		return true;
	}


	/**
	 * Rebuilds the window at the same positions and reports no horizontal movement.
	 */
	@Override
	public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler,
			RecyclerView.State state) {

		fillCarousel(DIRECTION_NONE, recycler, state);

		return 0;
	}

	@Override
	public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler,
			RecyclerView.State state) {

		RPUtility.CCDisplayLog("Sam --> " + "dy --> " + dy);

		// Nothing is laid out yet, so there is no mSelectedView to measure against.
		if (getChildCount() == 0) {
			return 0;
		}

		View topView = getChildAt(0);

		View bottomView = getChildAt(getChildCount() - 1);

		int consumed;
		int maxCardCount=getItemCount();
		// Both flags are taken before the fill below changes the selection.
		boolean isFirstItemSelected=(mCurrentSelectedPosition==0) ? true : false;
		boolean isLastItemSelected=(mCurrentSelectedPosition == (maxCardCount-1)) ? true : false;

		if(dy>0) {

			// At the last item, upward travel stops once the selected card's top reaches its
			// centred top: with a height of 1200, a card of 400 and no padding that is 400, so a
			// top of 450 with dy 100 gives max(-100, -50) = -50.
			if (isLastItemSelected) {
				// Do not scroll the last card past the centre
				int someOffset=(getHeight() - getDecoratedMeasuredHeight(mSelectedView)) / 2+getPaddingTop();
				consumed = Math.max(-dy, (-getDecoratedTop(mSelectedView) + someOffset));
			} else {
				// cardHeight comes from setCardHeight rather than from measurement.
				int currentCenter = getDecoratedTop(mSelectedView) + (cardHeight / 2);
				int delta = mReferenceOffset - currentCenter;
				consumed = (dy==0) ? delta : (-dy) ;

			}
		}else{
			if (isFirstItemSelected) {
				// Do not scroll the first card past the centre
				int someOffset=(getHeight() - getDecoratedMeasuredHeight(mSelectedView)) / 2+getPaddingTop();
				// At the first item, downward travel stops at the same centred top: a top of 350
				// with dy -100 gives min(100, 50) = 50.
				consumed = Math.min(-dy, (-getDecoratedTop(mSelectedView) + someOffset));
			} else {
				consumed = -dy;
			}
		}

		// Shifts every attached child by consumed pixels.
		offsetChildrenVertical(consumed);

		int viewHeight = getDecoratedBottom(mSelectedView)
				- getDecoratedTop(mSelectedView);
		int delta = viewHeight / 2;

		if (dy > 0) {
			// Once the selected card's bottom has moved above the reference offset, the next card
			// becomes the selected one; otherwise the window is laid out again in place.
			if (getDecoratedBottom(mSelectedView) < mReferenceOffset
					&& !isLastItemSelected) {
				fillCarousel(DIRECTION_DOWN, recycler, state);
			} else {

				fillCarousel(DIRECTION_NONE, recycler, state);
			}

		} else {
			// Likewise, once the selected card's top has moved below the reference offset, the
			// previous card becomes the selected one.
			if (getDecoratedTop(mSelectedView) > mReferenceOffset
					&& !isFirstItemSelected) {
				fillCarousel(DIRECTION_UP, recycler, state);
			} else {

				fillCarousel(DIRECTION_NONE, recycler, state);
			}
		}

		// RecyclerView expects the distance scrolled in the sign of dy, which is the opposite of
		// the child offset.
		return -consumed;
	}

	/**
	 * With no children left, the next layout measures a card again.
	 */
	@Override
	public void onAdapterChanged(RecyclerView.Adapter oldAdapter,
			RecyclerView.Adapter newAdapter) {
		// Completely scrap the existing layout
		removeAllViews();
	}

	@Override
	public void scrollToPosition(int position) {
		// Positions past the end are logged and ignored.
		if (position >= getItemCount()) {
			Log.e(TAG, "Cannot scroll to " + position
					+ ", item count is " + getItemCount());
			return;
		}

		// With 3 placeholders the offset is 1, so the target becomes the centred card. With
		// 5, position 4 gives a first visible position of 2.
		if (position
				- (getmNumberOfPlaceHolder() / 2) > 0) {
			mFirstVisiblePosition = position
					- (getmNumberOfPlaceHolder() / 2);
		} else {
			mFirstVisiblePosition = 0;
		}

		mCurrentSelectedPosition = position;
		// The attached cards hold the items of the old window, so the next fill binds every card.
		dataChanged = true;

		// The new window takes effect in the next onLayoutChildren pass.
		requestLayout();

	}

	/**
	 * Updates the sizing metrics used during layout; the card count is fixed.
	 */
	private void updateWindowSizing() {
		int totalSpace = getVerticalSpace();

		mVisibleCardCount = 5;
	}

	/**
	 * Returns the height spanning between paddingTop and paddingBottom.
	 */
	private int getVerticalSpace() {
		return getHeight() - getPaddingBottom() - getPaddingTop();
	}

	/** Number of children to lay out around the selected position */
	private int getVisibleChildCount() {

		// With 3 placeholders and 10 items: selection 0 gives 2 cards, selection 1 and the middle
		// give 3, and selection 9 with a first visible position of 8 gives 10 - 8 = 2. The result
		// never drops below 2 in the last case, and it never exceeds the placeholder count or the
		// item count.
		int c = 0;

		if (mCurrentSelectedPosition < mNumberOfPlaceHolder/2 + 1) {
			c++;
			c = mNumberOfPlaceHolder/2 + 1;
			c += mCurrentSelectedPosition;
		} else if (mCurrentSelectedPosition > (getItemCount() - 1)
				- mNumberOfPlaceHolder/2) {
			c = (getItemCount()) - mFirstVisiblePosition;
			if (c < mNumberOfPlaceHolder/2 + 1) {
				c = mNumberOfPlaceHolder/2 + 1;
			}
		} else {
			c = mNumberOfPlaceHolder;
		}

		if (c > mNumberOfPlaceHolder) {
			c = mNumberOfPlaceHolder;
		}

		if (c > getItemCount()) {
			c = getItemCount();
		}

		return c;

	}

	/**
	 * Used to rebase an element at an index to an absolute element position
	 */
	private int positionOfIndex(int childIndex) {
		return mFirstVisiblePosition + childIndex;
	}

	/**
	 * In either branch, a child at the selected position becomes mSelectedView and its child index
	 * becomes mSelectedChildIndex.
	 */
	private void rotateViewAtPosition(View view, int index) {
		int pos = positionOfIndex(index);
		int childCentre = getDecoratedTop(view);
		float offsetFromRef = mReferenceOffset - childCentre;
		float cardLimit = getCardHeight();

		if (Math.abs(offsetFromRef) < cardLimit) {
			if (pos == mCurrentSelectedPosition) {
				mSelectedView = view;

				mSelectedChildIndex = index;
			}

		} else {

			if (pos == mCurrentSelectedPosition) {
				mSelectedView = view;
				mSelectedChildIndex = index;
			}

		}

	}

	/**
	 * Only 4 and 8 start a flip; any other value does nothing.
	 */
	public void flipCard(int direction) {
		switch (direction) {
		case 4:
			flipCardRightToLeft();
			break;
		case 8:
			flipCardLeftToRight();
			break;
		default:
			break;
		}
	}

	private void flipCardRightToLeft() {

		if (mSelectedView != null) {

			CardView cardFront = (CardView) mSelectedView.findViewById(R.id.card_front);
			CardView cardBack = (CardView) mSelectedView.findViewById(R.id.card_back);


			FlipAnimation flipAnimation = null;
			// The face that is not GONE is passed to FlipAnimation first.
			if (cardFront.getVisibility() == View.GONE) {
				flipAnimation = new FlipAnimation(cardBack, cardFront);
			}
			else {
				flipAnimation = new FlipAnimation(cardFront, cardBack);
			}

			mSelectedView.startAnimation(flipAnimation);
		}
	}

	/**
	 * mSelectedView must be set here, which happens once a fill has laid out the selected
	 * position.
	 */
	private void flipCardLeftToRight() {

		CardView cardFront = (CardView) mSelectedView.findViewById(R.id.card_front);
		CardView cardBack = (CardView) mSelectedView.findViewById(R.id.card_back);


		FlipAnimation flipAnimation = null;
		// Here the face that is GONE is passed first, and the animation is reversed before it
		// starts.
		if (cardFront.getVisibility() == View.GONE) {
			flipAnimation = new FlipAnimation(cardFront, cardBack);
		}
		else {
			flipAnimation = new FlipAnimation(cardBack, cardFront);
		}

		flipAnimation.reverse();
		mSelectedView.startAnimation(flipAnimation);
	}

	public int getNumberOfPlaceHolder() {
		return mNumberOfPlaceHolder;
	}

	/**
	 * The new count takes effect in the next fill; this and setmNumberOfPlaceHolder write the same
	 * field.
	 */
	public void setNumberOfPlaceHolder(int numberOfPlaceHolder) {
		this.mNumberOfPlaceHolder = numberOfPlaceHolder;
	}

	public int getCardOffset() {
		return cardOffset;
	}

	public void setCardOffset(int cardOffset) {
		this.cardOffset = cardOffset;
	}

	protected final LinearInterpolator mLinearInterpolator = new LinearInterpolator();

	public int getmNumberOfPlaceHolder() {
		return mNumberOfPlaceHolder;
	}

	public void setmNumberOfPlaceHolder( int mNumberOfPlaceHolder ) {
		this.mNumberOfPlaceHolder=mNumberOfPlaceHolder ;
	}

	public int getCardHeight() {
		return cardHeight;
	}

	/**
	 * Read by rotateViewAtPosition and scrollVerticallyBy; it stays 0 until this is called.
	 */
	public void setCardHeight(int cardHeight) {
		this.cardHeight = cardHeight;
	}

	/**
	 * Call this after the adapter's content changes, so the next fill binds every card instead of
	 * reattaching cached ones.
	 */
	public void dataChanged() {
		this.dataChanged=true;
	}

}
