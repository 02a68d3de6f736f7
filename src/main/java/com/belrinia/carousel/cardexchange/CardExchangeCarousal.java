/*
 * Shows adapter items as a vertical stack of overlapping cards sized from the screen. Each
 * constructor takes the card width from the display width times a width factor and the height from
 * that width, then calls setUpCarousel. setUpCarousel builds the layout manager, gives it and an
 * OverlapDecoration the same negative offset, pads the top, and orders drawing so the selected
 * child is drawn last. Flings and idle touch releases both end in a smooth scroll to a position
 * that the layout manager picks. setAdapter passes the card size to a CarousalAdapter, and
 * setCardWidth re-runs setup and sets the adapter again.
 */
package com.belrinia.carousel.cardexchange;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.belrinia.R;
import com.belrinia.carousel.CarousalAdapter;
import com.belrinia.carousel.OverlapDecoration;
import com.belrinia.utility.RPUtility;

public class CardExchangeCarousal extends RecyclerView {

    private static final int DEFAULT_NO_OF_PLACEHOLDERS = 5;
    private static final float DEFAULT_CARD_WIDTH_SCALE_FACTOR = 0.9f;
    private static final float DEFAULT_CARD_HEIGHT_SCALE_FACTOR = 0.6f;
    private static final float DEFAULT_CARD_OFFSET_SCALE_FACTOR = 0.75f;

    /**
     * These factors are read only where sizes are computed, in the constructors, setCardWidth and
     * setUpCarousel.
     */
    private float cardWidthScaleFactor = DEFAULT_CARD_WIDTH_SCALE_FACTOR;
    private float cardHeightScaleFactor = DEFAULT_CARD_HEIGHT_SCALE_FACTOR;
    private float cardOffsetScaleFactor = DEFAULT_CARD_OFFSET_SCALE_FACTOR;
    private int noOfPlaceHolders = DEFAULT_NO_OF_PLACEHOLDERS;
    /**
     * Card size in pixels; cardHeight is always recomputed from cardWidth and never set on its
     * own.
     */
    private int cardWidth;
    private int cardHeight;

    /**
     * Replaced by a new instance on every setUpCarousel call.
     */
    CardExchangeCarousalLayoutManager llm;
    /**
     * Kept so that the next setUpCarousel call can take it off before adding a new one.
     */
    private OverlapDecoration decoration;

    public CardExchangeCarousal(Context context) {
        super(context);

        DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics();

        //Get default screen width by querying the screen metrics.
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        // For a 720 pixel wide display, 720 x 0.9 gives 648 and 648 x 0.6 gives 388.8, which the
        // cast truncates to 388.
        cardWidth = (int) (screenWidth * cardWidthScaleFactor);
        cardHeight = (int) (cardWidth * cardHeightScaleFactor);

        setUpCarousel();
    }

    public CardExchangeCarousal(Context context, int noOfPlaceHolders, float cardWidthScaleFactor) {
        super(context);

        this.noOfPlaceHolders = noOfPlaceHolders;
        this.cardWidthScaleFactor = cardWidthScaleFactor;


        DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics();

        //Get default screen width by querying the screen metrics.
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        cardWidth = (int) (screenWidth * cardWidthScaleFactor);
        cardHeight = (int) (cardWidth * cardHeightScaleFactor);
        setUpCarousel();
    }

    public CardExchangeCarousal(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attributes are read before the size computation below because the width depends on
        // cardWidthScaleFactor.
        TypedArray styles = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Carousal, 0, 0);
        try {
            // index 0: number of placeholders, index 1: card width scale factor
            noOfPlaceHolders = styles.getInteger(0, DEFAULT_NO_OF_PLACEHOLDERS);
            cardWidthScaleFactor = styles.getFloat(1, DEFAULT_CARD_WIDTH_SCALE_FACTOR);
        } finally {
            styles.recycle();
        }

        DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics();

        //Get default screen width by querying the screen metrics.
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        cardWidth = (int) (screenWidth * cardWidthScaleFactor);
        cardHeight = (int) (cardWidth * cardHeightScaleFactor);
        setUpCarousel();
    }

    public CardExchangeCarousal(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray styles = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Carousal, 0, 0);
        try {
            // index 0: number of placeholders, index 1: card width scale factor
            noOfPlaceHolders = styles.getInteger(0, DEFAULT_NO_OF_PLACEHOLDERS);
            cardWidthScaleFactor = styles.getFloat(1, DEFAULT_CARD_WIDTH_SCALE_FACTOR);
        } finally {
            styles.recycle();
        }

        DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics();

        //Get default screen width by querying the screen metrics.
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        cardWidth = (int) (screenWidth * cardWidthScaleFactor);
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
        // The cast holds because setUpCarousel installs this layout manager; with any other
        // manager it throws ClassCastException.
        CardExchangeCarousalLayoutManager lm = (CardExchangeCarousalLayoutManager) getLayoutManager();
        RPUtility.CCDisplayLog("velocityX --> " + velocityX + " , velocityY --> " + velocityY);
        // A flip needs a mostly horizontal fling faster than 200 whose components differ by more
        // than 1000. For -1500 and 100, all three hold and 8 is passed. For 900 and 100, the
        // difference is only 800, so no flip occurs and only the scroll below runs.
        if (Math.abs(velocityX) > Math.abs(velocityY) && Math.abs(velocityX) > 200 && Math.abs(velocityX - velocityY) > 1000) {
            if (velocityX < 0)
                lm.flipCard(8);
            else lm.flipCard(4);
        }
        // super.fling is never called, so RecyclerView's own fling does not run. The scroll target
        // always comes from the layout manager, and the result is true for any nonzero velocity.
        super.smoothScrollToPosition(lm.getPositionForVelocity(velocityX, velocityY));
        return velocityX != 0 || velocityY != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean ret = super.onTouchEvent(e);
        LayoutManager lm = getLayoutManager();
        // A fling leaves the view settling rather than idle, so the snap here runs only when a
        // drag ends without a fling.
        if ((e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) && getScrollState() == SCROLL_STATE_IDLE) {
            smoothScrollToPosition(((CardExchangeCarousalLayoutManager) lm).getFixScrollPos());
        }
        return ret;
    }

    void setUpCarousel() {

        llm = new CardExchangeCarousalLayoutManager(getContext());
        llm.setNumberOfPlaceHolder(noOfPlaceHolders);
        llm.setCardHeight(cardHeight);
        // With cardHeight 388, 388 x 0.75 gives -291, and that same value goes to both the
        // decoration and the layout manager.
        int offset = (int) (-cardHeight * cardOffsetScaleFactor);
        // The decoration of an earlier set-up comes off first, or the overlaps add up.
        if (decoration != null)
            removeItemDecoration(decoration);
        decoration = new OverlapDecoration();
        decoration.setOffset(offset);
        llm.setCardOffset(offset);
        // The setPadding override below adds another half offset, so with -291 the top padding
        // becomes 145 + 145 = 290.
        setPadding(0, -offset / 2, 0, 0);
        setLayoutManager(llm);
        setHasFixedSize(true);
        addItemDecoration(decoration);
        // With clipping off, cards drawn into the top padding stay visible.
        setClipToPadding(false);
        setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);  // Scrollbars are drawn at the view edge, over the padding
        setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);  // Scrollbars are drawn at the view edge, over the padding

        setChildDrawingOrderCallback(new ChildDrawingOrderCallback() {
            // These counters carry state from one iteration to the next, so they depend on
            // iteration 0 arriving first in each drawing pass.
            int distanceFront;
            int distanceBack;

            @Override
            public int onGetChildDrawingOrder(int childCount, int iteration) {
                int selectedChildIndex = ((CardExchangeCarousalLayoutManager) getLayoutManager()).mSelectedChildIndex;
                int childIndex;
                if (iteration == 0) {
                    // first call of iteration, initialize the distances
                    distanceBack = selectedChildIndex;
                    distanceFront = childCount - selectedChildIndex - 1;
                }
                // A tie goes to the back side, and the selected child is reached when both
                // counters are 0.
                if (distanceFront > distanceBack) {
                    childIndex = selectedChildIndex + distanceFront;
                    distanceFront--;
                    // Clamping keeps the returned index valid even when the selected index lies
                    // outside 0 to childCount - 1.
                    if (childIndex < 0) {
                        childIndex = 0;
                    } else if (childIndex > childCount - 1) {
                        childIndex = childCount - 1;
                    }

                } else {
                    childIndex = selectedChildIndex - distanceBack;
                    distanceBack--;

                    if (childIndex < 0) {
                        childIndex = 0;
                    } else if (childIndex > childCount - 1) {
                        childIndex = childCount - 1;
                    }

                }
                return childIndex;
            }
        });
        invalidate();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The adapter receives card sizes only here, before super sets it, so it can size views on
        // the first bind. setCardWidth sets the adapter again to hand it a new size.
        if (adapter instanceof CarousalAdapter) {
            CarousalAdapter carouselAdapter = (CarousalAdapter) adapter;
            carouselAdapter.setCardHeight(cardHeight);
            carouselAdapter.setCardWidth(cardWidth);
        }
        super.setAdapter(adapter);
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // Every caller's top padding, including setUpCarousel's, gets half of the card offset
        // added to it. With cardHeight 388, 388 x 0.75 / 2 is 145.5, which truncates to 145.
        int offset = (int) (-cardHeight * cardOffsetScaleFactor / 2);
        super.setPadding(left, -offset + top, right, bottom);
    }

    public int getCardWidth() {
        return cardWidth;
    }

    /**
     * Height follows from the width and the height factor, for example 972 x 0.6 gives 583.
     * Setting the adapter again hands it the new size and drops the cards made at the old one.
     */
    public void setCardWidth(int cardWidth) {
        // For example, a width of 500 gives a height of 300 with the default factor.
        this.cardWidth = cardWidth;
        this.cardHeight = (int) (cardWidth * cardHeightScaleFactor);
        // Setup runs again so that the layout manager, decoration and padding all take the new
        // height.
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
     * This only stores the factor; cardWidth is not recomputed and setup does not run again.
     */
    public void setCardWidthScaleFactor(float cardWidthScaleFactor) {
        this.cardWidthScaleFactor = cardWidthScaleFactor;
    }

    public float getCardHeightScaleFactor() {
        return cardHeightScaleFactor;
    }

    /**
     * This does not change cardHeight until setCardWidth or a constructor computes it again.
     */
    public void setCardHeightScaleFactor(float cardHeightScaleFactor) {
        this.cardHeightScaleFactor = cardHeightScaleFactor;
    }

    public float getCardOffsetScaleFactor() {
        return cardOffsetScaleFactor;
    }

    /**
     * The new factor takes effect on the next setUpCarousel call, through setCardWidth or
     * setNoOfPlaceHolders.
     */
    public void setCardOffsetScaleFactor(float cardOffsetScaleFactor) {
        this.cardOffsetScaleFactor = cardOffsetScaleFactor;
    }

    public int getNoOfPlaceHolders() {
        return noOfPlaceHolders;
    }

    public void setNoOfPlaceHolders(int noOfPlaceHolders) {
        this.noOfPlaceHolders = noOfPlaceHolders;
        // A new layout manager is built with the new count, and the layout request that follows
        // places the cards again.
        setUpCarousel();
        requestLayout();

    }

}
