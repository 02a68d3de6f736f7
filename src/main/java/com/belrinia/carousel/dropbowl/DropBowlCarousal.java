/*
 * Shows a stack of cards in a RecyclerView, sized from the screen. Every constructor sets
 * cardWidth to the screen width times cardWidthScaleFactor and cardHeight to cardWidth times
 * cardHeightScaleFactor, then calls setUpCarousel. setUpCarousel builds a new
 * DropBowlCarousalLayoutManager and OverlapDecoration that share one negative offset, pads the top
 * to match, and sets a drawing order that draws the selected card last. setAdapter hands the card
 * size to a CarousalAdapter, so a size change has to be followed by setting the adapter again, as
 * setCardWidth does. Flings and touch releases become smooth scrolls to positions the layout
 * manager picks, and a strongly horizontal fling also flips a card.
 */
package com.belrinia.carousel.dropbowl;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.belrinia.R;
import com.belrinia.carousel.CarousalAdapter;
import com.belrinia.carousel.OverlapDecoration;
import com.belrinia.utility.RPUtility;

public class DropBowlCarousal extends RecyclerView {

    /**
     * These are the defaults used when neither the constructor nor the layout attributes give a
     * value. The offset factor turns cardHeight into the negative offset that goes to the
     * decoration and the layout manager.
     */
    private static final int DEFAULT_NO_OF_PLACEHOLDERS = 5;
    private static final float DEFAULT_CARD_OFFSET_SCALE_FACTOR = 0.75f;
    private static final float DEFAULT_CARD_WIDTH_SCALE_FACTOR = 0.9f;
    private static final float DEFAULT_CARD_HEIGHT_SCALE_FACTOR = 0.6f;

    private float cardWidthScaleFactor = DEFAULT_CARD_WIDTH_SCALE_FACTOR;

    private float cardHeightScaleFactor = DEFAULT_CARD_HEIGHT_SCALE_FACTOR;
    private float cardOffsetScaleFactor = DEFAULT_CARD_OFFSET_SCALE_FACTOR;
    private int noOfPlaceHolders = DEFAULT_NO_OF_PLACEHOLDERS;
    /**
     * A new instance replaces this one on every setUpCarousel call; fling and onTouchEvent read it
     * back through getLayoutManager.
     */
    DropBowlCarousalLayoutManager llm;
    private OverlapDecoration decoration;
    private int cardWidth;
    private int cardHeight;

    public DropBowlCarousal(Context context) {
        super(context);

        // Example with the defaults on a 1080-pixel-wide screen: cardWidth = (int)(1080 * 0.9) =
        // 972 and cardHeight = (int)(972 * 0.6) = 583, with both casts truncating.
        DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        cardWidth=(int)(screenWidth*cardWidthScaleFactor);
        cardHeight=(int)(cardWidth*cardHeightScaleFactor);

        setUpCarousel();
    }

    /**
     * Lets code choose the placeholder count and width factor. The height factor stays at its
     * default, so cardHeight is still 0.6 of the resulting width.
     */
    public DropBowlCarousal(Context context, int noOfPlaceHolders, float cardWidthScaleFactor) {
        super(context);
        this.noOfPlaceHolders = noOfPlaceHolders;
        this.cardWidthScaleFactor = cardWidthScaleFactor;

        DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        cardWidth=(int)(screenWidth*cardWidthScaleFactor);
        cardHeight=(int)(cardWidth*cardHeightScaleFactor);
        setUpCarousel();

    }

    public DropBowlCarousal(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes are read by index within the Carousal styleable: index 0 gives the
        // placeholder count and index 1 the width factor, each falling back to its default when
        // absent.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Carousal, 0, 0);


        try {
            noOfPlaceHolders = ta.getInteger(0, DEFAULT_NO_OF_PLACEHOLDERS);
            cardWidthScaleFactor = ta.getFloat(1, DEFAULT_CARD_WIDTH_SCALE_FACTOR);
        } finally {
            // Recycling in finally hands the TypedArray back even if one of the reads throws.
            ta.recycle();
        }


        DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        cardWidth=(int)(screenWidth*cardWidthScaleFactor);
        cardHeight=(int)(cardWidth*cardHeightScaleFactor);
        setUpCarousel();

    }

    public DropBowlCarousal(Context context, AttributeSet attrs, int defStyle) {
        // Works the same as the two-argument constructor; defStyle goes only to the RecyclerView
        // superclass, while the attribute lookup passes 0 for both style arguments.
        super(context, attrs, defStyle);

        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Carousal, 0, 0);
        try {
            noOfPlaceHolders = ta.getInteger(0, DEFAULT_NO_OF_PLACEHOLDERS);
            cardWidthScaleFactor = ta.getFloat(1, DEFAULT_CARD_WIDTH_SCALE_FACTOR);
        } finally {
            ta.recycle();
        }

        DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        cardWidth=(int)(screenWidth*cardWidthScaleFactor);
        cardHeight=(int)(cardWidth*cardHeightScaleFactor);
        setUpCarousel();
    }


    @Override
    public void scrollTo(int x, int y) {
        RPUtility.CCDisplayLog("x ");
        super.scrollTo(x, y);
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {

        // The cast relies on setUpCarousel having installed this layout manager, and every
        // constructor calls it.
        DropBowlCarousalLayoutManager lm = (DropBowlCarousalLayoutManager) getLayoutManager();
        RPUtility.CCDisplayLog("velocityX --> " + velocityX + " , velocityY --> " + velocityY);

        // A flip needs a mainly horizontal fling faster than 200 whose two velocities differ by
        // more than 1000. Example: (-1500, 100) flips RIGHT; (800, -300) differs by 1100 and flips
        // LEFT; (800, 300) differs by only 500 and does not flip.
        if (Math.abs(velocityX) > Math.abs(velocityY) && Math.abs(velocityX) > 200 && (Math.abs(velocityX - velocityY) > 1000)) {
            if (velocityX < 0) {
                lm.flipCard(ItemTouchHelper.RIGHT);
            } else {
                lm.flipCard(ItemTouchHelper.LEFT);
            }
        }

        // RecyclerView's own fling is not called. Instead the list smooth-scrolls to the position
        // the layout manager picks for this velocity, whether or not a flip happened. Returning
        // true for any non-zero velocity reports the fling as handled.
        super.smoothScrollToPosition(lm.getPositionForVelocity(velocityX, velocityY));
        return (velocityX != 0 || velocityY != 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {

        boolean ret = super.onTouchEvent(e);
        LayoutManager lm = getLayoutManager();

        // super.onTouchEvent runs first, so a release that started a fling or a smooth scroll has
        // already left the idle state. Only a release that leaves the list idle is snapped here,
        // to the layout manager's fix position.
        if ((e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) && getScrollState() == SCROLL_STATE_IDLE) {
            smoothScrollToPosition(((DropBowlCarousalLayoutManager) lm).getFixScrollPos());
        }

        return ret;
    }

    void setUpCarousel() {
        llm = new DropBowlCarousalLayoutManager(getContext());
        llm.setNumberOfPlaceHolder(noOfPlaceHolders);
        llm.setCardHeight(cardHeight);
        // One offset value is shared by the decoration and the layout manager. With cardHeight 583
        // and factor 0.75, offset = (int)(-437.25) = -437.
        int offset = (int) (-cardHeight * cardOffsetScaleFactor);
        // The decoration of an earlier set-up comes off first, or the overlaps add up.
        if (decoration != null)
            removeItemDecoration(decoration);
        decoration = new OverlapDecoration();
        decoration.setOffset(offset);
        llm.setCardOffset(offset);

        // Passes half the offset as top padding, and the setPadding override adds the other half.
        // With offset -437: 437 / 2 = 218, plus (int)(583 * 0.75 / 2) = 218, gives a top padding
        // of 436.
        setPadding(0, -offset / 2, 0, 0);
        this.setLayoutManager(llm);

        this.setHasFixedSize(true);
        addItemDecoration(decoration);
        // With clipping to padding off, the cards are also drawn into the top padding instead of
        // being cut at its edge.
        setClipToPadding(false);
        this.setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
        this.setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);


        // Draws children from both ends towards the selected one, so the selected card is drawn last (on top).
        this.setChildDrawingOrderCallback(new ChildDrawingOrderCallback() {

            // These persist across the calls of one drawing pass. Iteration 0 resets them, so the
            // callback relies on iterations arriving in order starting at 0.
            int distanceFront;
            int distanceBack;

            @Override
            public int onGetChildDrawingOrder(int childCount, int iteration) {

                int selectedChildIndex = ((DropBowlCarousalLayoutManager) getLayoutManager()).mSelectedChildIndex;

                if (iteration == 0) {
                    distanceBack = selectedChildIndex;
                    distanceFront = (childCount - selectedChildIndex) - 1;
                }


                int nextIndex = 0;

                // Takes the next child from whichever end is farther from the selected one, with
                // ties going to the back end. Example with 5 children and selected index 2: the
                // order is 0, 4, 1, 3, 2, so index 2 comes last. The clamps keep the result inside
                // 0..childCount-1 if the selected index lies outside that range.
                if (distanceFront > distanceBack) {
                    nextIndex = selectedChildIndex + distanceFront;
                    distanceFront--;

                    if (nextIndex < 0) {
                        nextIndex = 0;
                    } else if (nextIndex > childCount - 1) {
                        nextIndex = childCount - 1;
                    }
                } else {

                    nextIndex = selectedChildIndex - distanceBack;
                    distanceBack--;

                    if (nextIndex < 0) {
                        nextIndex = 0;
                    } else if (nextIndex > childCount - 1) {
                        nextIndex = childCount - 1;
                    }
                }
                return nextIndex;
            }
        });

        invalidate();
    }

    @Override
    public void setAdapter(Adapter adapter) {


        // The size is set before super.setAdapter so that view holders created for this adapter
        // use it; adapters that are not a CarousalAdapter get no size.
        if (adapter instanceof CarousalAdapter) {
            CarousalAdapter carouselAdapter = (CarousalAdapter) adapter;
            carouselAdapter.setCardHeight(cardHeight);
            carouselAdapter.setCardWidth(cardWidth);
        }
        super.setAdapter(adapter);
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {

        // Raises every top padding by half the overlap, computed from the current cardHeight and
        // offset factor; left, right and bottom pass through unchanged.
        int offset = (int) ((float) (-cardHeight) * cardOffsetScaleFactor / 2f);
        super.setPadding(left, -offset + top, right, bottom);
    }


    public int getCardWidth() {
        return cardWidth;
    }

    /**
     * Height is derived from the new width with the current height factor, then the carousel is
     * rebuilt with it. Setting the adapter again hands it the new size and drops the cards made at
     * the old one.
     */
    public void setCardWidth(int cardWidth) {
        this.cardWidth = cardWidth;
        cardHeight=(int)(cardWidth*cardHeightScaleFactor);
        setUpCarousel();
        setAdapter(getAdapter());
    }

    public int getCardHeight() {
        return cardHeight;
    }

    public float getCardWidthScaleFactor() {
        return cardWidthScaleFactor;
    }

    public void setCardWidthScaleFactor(float cardWidthScaleFactor) {
        // Only stores the factor. cardWidth and cardHeight keep their values, because the factor
        // is read only in the constructors.
        this.cardWidthScaleFactor = cardWidthScaleFactor;
    }

    public float getCardHeightScaleFactor() {
        return cardHeightScaleFactor;
    }

    public void setCardHeightScaleFactor(float cardHeightScaleFactor) {
        // Only stores the factor; it changes cardHeight at the next setCardWidth call.
        this.cardHeightScaleFactor = cardHeightScaleFactor;
    }

    public float getCardOffsetScaleFactor() {
        return cardOffsetScaleFactor;
    }

    public void setCardOffsetScaleFactor(float cardOffsetScaleFactor) {
        // Only stores the factor. Later setPadding calls use it straight away, while the
        // decoration and layout manager pick it up at the next setUpCarousel, which setCardWidth
        // and setNoOfPlaceHolders run.
        this.cardOffsetScaleFactor = cardOffsetScaleFactor;
    }

    public int getNoOfPlaceHolders() {
        return noOfPlaceHolders;
    }

    public void setNoOfPlaceHolders(int noOfPlaceHolders) {
        this.noOfPlaceHolders = noOfPlaceHolders;
        // Rebuilds the layout manager and decoration so the new count reaches the layout manager,
        // then requests a new layout.
        setUpCarousel();
        requestLayout();
    }
}
