/*
 * Shows overlapping cards in a RecyclerView, sized from the screen width: card width is the
 * display width times the width factor, and card height is that width times the height factor.
 * setUpCarousel builds a CarousalLayoutManager with the placeholder count, the card height and a
 * negative overlap offset. It gives the same offset to an OverlapDecoration and sets a drawing
 * order that puts the selected child on top. Gestures go through the layout manager: a strong
 * horizontal fling flips the card, and a fling or an idle release snaps to a position it picks.
 * setAdapter passes the card size to CarousalAdapter adapters.
 */
package com.belrinia.carousel;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.belrinia.R;
import com.belrinia.carousel.listener.RPCarouselListener;
import com.belrinia.model.RPRippleUser;
import com.belrinia.utility.RPUtility;

public class Carousal extends RecyclerView {

	private static final float DEFAULT_CARD_WIDTH_SCALE_FACTOR = 0.9f;
	private static final float DEFAULT_CARD_HEIGHT_SCALE_FACTOR = 0.6f;	// card height scale factor
	private static final float DEFAULT_CARD_OFFSET_SCALE_FACTOR = 0.75f;

	private static final int DEFAULT_NO_OF_PLACEHOLDERS = 5; //default value of number of place holders

	private float cardWidthScaleFactor = DEFAULT_CARD_WIDTH_SCALE_FACTOR;
	private float cardHeightScaleFactor = DEFAULT_CARD_HEIGHT_SCALE_FACTOR;
	private float cardOffsetScaleFactor = DEFAULT_CARD_OFFSET_SCALE_FACTOR;

	private int noOfPlaceHolders = DEFAULT_NO_OF_PLACEHOLDERS;

	private int cardWidth;
	private int cardHeight;

	/**
	 * Same object as getLayoutManager() once setUpCarousel has run. Each setup replaces it, and
	 * getCurrentSelectedUser reads its selected view.
	 */
	CarousalLayoutManager llm;
	private OverlapDecoration decoration;

	private RPCarouselListener carouselListener;

	public Carousal(Context context) {
		super(context);
		DisplayMetrics displayMetrics = context.getApplicationContext().getResources().getDisplayMetrics();
		int xDpi = displayMetrics.widthPixels;
		int yDpi = displayMetrics.heightPixels;

		// With a 1080-pixel-wide display and the defaults, the width is 972 and the height is
		// (int)(972 * 0.6) = 583.
		cardWidth = (int) (xDpi * cardWidthScaleFactor);
		cardHeight = (int) (cardWidth * cardHeightScaleFactor);
		setUpCarousel();
	}

	public Carousal(Context context, int noOfPlaceHolders, float cardWidthScaleFactor) {
		super(context);
		this.noOfPlaceHolders = noOfPlaceHolders;
		this.cardWidthScaleFactor = cardWidthScaleFactor;

		DisplayMetrics displayMetrics = context.getApplicationContext().getResources().getDisplayMetrics();
		int xDpi = displayMetrics.widthPixels;
		int yDpi = displayMetrics.heightPixels;

		cardWidth = (int) (xDpi * cardWidthScaleFactor);
		cardHeight = (int) (cardWidth * cardHeightScaleFactor);
		setUpCarousel();
	}

	public Carousal(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Carousal, 0, 0);

		int noOfPlaceHolders;
		float cardWidthScaleFactor;
		try {
			// Indices 0 and 1 follow the attribute order in R.styleable.Carousal; a missing
			// attribute falls back to its default.
			noOfPlaceHolders = a.getInteger(0, DEFAULT_NO_OF_PLACEHOLDERS);
			cardWidthScaleFactor = a.getFloat(1, DEFAULT_CARD_WIDTH_SCALE_FACTOR);
		} finally {
			a.recycle();
		}

		this.noOfPlaceHolders = noOfPlaceHolders;
		this.cardWidthScaleFactor = cardWidthScaleFactor;

		DisplayMetrics displayMetrics = context.getApplicationContext().getResources().getDisplayMetrics();
		int xDpi = displayMetrics.widthPixels;
		int yDpi = displayMetrics.heightPixels;

		cardWidth = (int) (xDpi * cardWidthScaleFactor);
		cardHeight = (int) (cardWidth * cardHeightScaleFactor);
		setUpCarousel();
	}

	public Carousal(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Carousal, 0, 0);

		int noOfPlaceHolders;
		float cardWidthScaleFactor;
		try {
			noOfPlaceHolders = a.getInteger(0, DEFAULT_NO_OF_PLACEHOLDERS);
			cardWidthScaleFactor = a.getFloat(1, DEFAULT_CARD_WIDTH_SCALE_FACTOR);

		} finally {
			a.recycle();
		}

		this.noOfPlaceHolders = noOfPlaceHolders;
		this.cardWidthScaleFactor = cardWidthScaleFactor;

		DisplayMetrics displayMetrics = context.getApplicationContext().getResources().getDisplayMetrics();
		int xDpi = displayMetrics.widthPixels;
		int yDpi = displayMetrics.heightPixels;

		cardWidth = (int) (xDpi * cardWidthScaleFactor);
		cardHeight = (int) (cardWidth * cardHeightScaleFactor);
		setUpCarousel();
	}

	@Override
	public void scrollTo(int x, int y) {
		RPUtility.CCDisplayLog("x ");
		super.scrollTo(x, y);
	}

	@Override
	public boolean fling(int velocityX, int velocityY) {
		// super.fling is never called, so the only motion comes from the smooth scroll below, to
		// the position the layout manager picks.
		CarousalLayoutManager lm = (CarousalLayoutManager) getLayoutManager();
		RPUtility.CCDisplayLog("velocityX --> " + velocityX + " , velocityY --> " + velocityY);
		// A flip needs horizontal dominance, a speed above 200 and a velocity difference above
		// 1000. For example, vx -1500 with vy 100 gives a difference of 1600 and calls
		// flipCard(8), while vx 800 with vy 0 flips nothing.
		if (Math.abs(velocityX) > Math.abs(velocityY)
				&& Math.abs(velocityX) > 200
				&& Math.abs(velocityX - velocityY) > 1000) {

			if (velocityX < 0) {
				lm.flipCard(8);
			} else {
				lm.flipCard(4);
			}
		}

		// scroll to the desired position
		smoothScrollToPosition(lm.getPositionForVelocity(velocityX, velocityY));
		return velocityX != 0 || velocityY != 0;
	}


	@Override
	public boolean onTouchEvent(MotionEvent e) {
		boolean ret = super.onTouchEvent(e);

		RecyclerView.LayoutManager lm = getLayoutManager();
		// The listener is told on every touch event that reaches here, not only on moves.
		if (carouselListener != null) carouselListener.isScrolling();
		if (e.getAction() == MotionEvent.ACTION_UP
				|| e.getAction() == MotionEvent.ACTION_CANCEL)
		{
			// Snaps only when the view is idle after release. A fling started inside
			// super.onTouchEvent has already begun a smooth scroll, so the state is not idle and
			// no second scroll competes with it.
			if(getScrollState() ==0)
				smoothScrollToPosition(((CarousalLayoutManager) lm).getFixScrollPos());
		}
		return ret;
	}

	/**
	 * Sets up various properties of the Carousel
	 * like layout manager, padding, scroll bar style etc
	 */
	void setUpCarousel() {

		llm = new CarousalLayoutManager(getContext());
		llm.setNumberOfPlaceHolder(noOfPlaceHolders);
		llm.setCardHeight(cardHeight);
		// cardHeight must be set first: a 583-high card gives (int)(-437.25) = -437, the offset
		// that both the layout manager and the decoration use.
		int offset = (int) (-getCardHeight() * cardOffsetScaleFactor);
		// The decoration of an earlier set-up comes off first, or the overlaps add up.
		if (decoration != null)
			removeItemDecoration(decoration);
		decoration = new OverlapDecoration(); // used to provide overlap offset
		decoration.setOffset(offset);
		llm.setCardOffset(offset);
		// The overridden setPadding adds its own half-offset, so this call ends with a top padding
		// of 218 + 218 = 436 for a 583-high card.
		this.setPadding(0,-offset/2, 0, 0);
		setLayoutManager(llm);
		setHasFixedSize(true);
		addItemDecoration(decoration);
		// Lets the cards draw into that top padding instead of being cut off at it.
		setClipToPadding(false);
		setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		 // Walks inward from both ends toward the selected index and draws it last. With 5
		 // children and selected index 2, the order is 0, 4, 1, 3, 2.
		 setChildDrawingOrderCallback(new ChildDrawingOrderCallback() {
			int distanceFront, distanceBack;
			@Override
			public int onGetChildDrawingOrder(int childCount, int iteration) {
				int index=0;
				int selectedChildIndex  = ((CarousalLayoutManager)getLayoutManager()).mSelectedChildIndex;


				// The two counters are reset only on iteration 0, so the calls of one drawing pass
				// must arrive in order starting there.
				if (iteration == 0) {
					distanceBack = selectedChildIndex;
					distanceFront = childCount - selectedChildIndex - 1;
				}
				 //draw from front
				if (distanceFront > distanceBack) {
					index = selectedChildIndex + distanceFront;
					distanceFront--;
					// Clamping keeps the returned index within 0..childCount-1 even if the
					// selected index lies outside that range.
					if(index<0)
						index = 0;
					else if(index > childCount -1)
						index = childCount -1;
				}
				else { // draw behind
					index = selectedChildIndex - distanceBack;
					distanceBack--;
					if(index<0)
						index = 0;
					else if(index > childCount -1)
						index = childCount -1;
				}
				return index;
			}
		});
		invalidate();
	}

	@Override
	public void setAdapter(Adapter adapter) {
		// setting card height and card width from carousel to the card adapter
		if(adapter instanceof CarousalAdapter){
			CarousalAdapter carouselAdapter = (CarousalAdapter) adapter;
			carouselAdapter.setCardHeight(cardHeight);
			carouselAdapter.setCardWidth(cardWidth);
		}

		// Adapters that are not CarousalAdapter are set without any card size.
		super.setAdapter(adapter);
	}

	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		// Always adds half the overlap to the requested top: for a 583-high card, (int)(-218.625)
		// = -218, so 218 is added.
		int offset = (int) (-getCardHeight() * cardOffsetScaleFactor /2 );
		super.setPadding(left, -offset + top, right, bottom);
	}

	public int getCardWidth() {
		return cardWidth;
	}

	/**
	 * Recomputes the height, then builds a new layout manager and replaces the decoration.
	 * Setting the adapter again hands it the new size and drops the cards made at the old one.
	 */
	public void setCardWidth(int cardWidth) {
		this.cardWidth = cardWidth;
		// With the default height factor, a width of 800 gives a height of 480.
		this.cardHeight = (int) (cardWidth * cardHeightScaleFactor);
		setUpCarousel();
		setAdapter(getAdapter());
	}

	public int getCardHeight() {
		return cardHeight;
	}

	public float getCardWidthScaleFactor() {
		return cardWidthScaleFactor;
	}

	/**
	 * Only stored: the width factor is read only in the constructors, so a later change does not
	 * resize the cards.
	 */
	public void setCardWidthScaleFactor(float cardWidthScaleFactor) {
		this.cardWidthScaleFactor = cardWidthScaleFactor;
	}

	public float getCardHeightScaleFactor() {
		return cardHeightScaleFactor;
	}

	/**
	 * Read only by the constructors and setCardWidth, so a change takes effect on the next
	 * setCardWidth call.
	 */
	public void setCardHeightScaleFactor(float cardHeightScaleFactor) {
		this.cardHeightScaleFactor = cardHeightScaleFactor;
	}

	public float getCardOffsetScaleFactor() {
		return cardOffsetScaleFactor;
	}

	/**
	 * Used by the next setUpCarousel, and right away by every later setPadding call.
	 */
	public void setCardOffsetScaleFactor(float cardOffsetScaleFactor) {
		this.cardOffsetScaleFactor = cardOffsetScaleFactor;
	}

	public int getNoOfPlaceHolders() {
		return noOfPlaceHolders;
	}

	public void setNoOfPlaceHolders(int noOfPlaceHolders) {
		this.noOfPlaceHolders = noOfPlaceHolders;
		// Rebuilds the layout manager so it receives the new placeholder count.
		setUpCarousel();
		this.requestLayout();
	}
	public RPRippleUser getCurrentSelectedUser()
	{
		// Reads the user stored as the tag of the card_more image in the selected card; returns
		// null when that card has no such view.
		ImageView imgView = (ImageView)(llm.mSelectedView.findViewById(R.id.card_more));
		if(imgView!=null)
			return (RPRippleUser)imgView.getTag();
		else
			return null;

	}
	
	public void setCarouselListener(RPCarouselListener carouselListener)
	{
		this.carouselListener = carouselListener;
	}
	
}
