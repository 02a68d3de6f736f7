// Stand-in for com.wenchao.cardstack.CardStack (not served by any registry). Shows the adapter's cards
// from the current top one on, up to four, stacked with each lower card shifted down by the stack margin.
// Each card's view is inflated from the content resource and filled by the adapter's getView. The top
// card can be dragged; on release the listener's swipeEnd decides whether it is discarded. discardTop
// (a button) and a swipe both move on to the next card and report discarded(index of the card,
// direction), where direction is 0 up-left, 1 up-right, 2 down-left, 3 down-right. A tap on the top card
// that no child takes is reported as topCardTapped.
package com.wenchao.cardstack;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

public class CardStack extends FrameLayout {

    private static final int VISIBLE_CARDS = 4;

    private ArrayAdapter<?> adapter;
    private CardEventListener listener;
    private int contentResource;
    private int stackMargin;
    private int topIndex;
    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean dragging;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            loadCards();
        }

        @Override
        public void onInvalidated() {
            loadCards();
        }
    };

    public CardStack(Context context) {
        this(context, null);
    }

    public CardStack(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(ArrayAdapter<?> adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        topIndex = 0;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        loadCards();
    }

    public void setListener(CardEventListener listener) {
        this.listener = listener;
    }

    public void setContentResource(int contentResource) {
        this.contentResource = contentResource;
        loadCards();
    }

    public void setStackMargin(int stackMargin) {
        this.stackMargin = stackMargin;
        loadCards();
    }

    public void discardTop(int direction) {
        if (adapter == null || topIndex >= adapter.getCount()) {
            return;
        }
        int discarded = topIndex++;
        loadCards();
        if (listener != null) {
            listener.discarded(discarded, direction);
        }
    }

    private void loadCards() {
        removeAllViews();
        dragging = false;
        if (adapter == null || contentResource == 0) {
            return;
        }
        int last = Math.min(adapter.getCount(), topIndex + VISIBLE_CARDS) - 1;
        // The lowest card is added first, so the top card is drawn last, above the others.
        for (int position = last; position >= topIndex; position--) {
            View content = LayoutInflater.from(getContext()).inflate(contentResource, this, false);
            View card = adapter.getView(position, content, this);
            LayoutParams params = card.getLayoutParams() instanceof LayoutParams
                    ? new LayoutParams((LayoutParams) card.getLayoutParams())
                    : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.topMargin += (position - topIndex) * stackMargin;
            addView(card, params);
        }
    }

    private View topCard() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private static int direction(float dx, float dy) {
        return (dx > 0 ? 1 : 0) + (dy > 0 ? 2 : 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                return startDrag(event);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View top = topCard();
        if (top == null) {
            return false;
        }
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging || startDrag(event)) {
                    if (listener == null || listener.swipeContinue(direction(dx, dy), dx, dy)) {
                        top.setTranslationX(dx);
                        top.setTranslationY(dy);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    float distance = (float) Math.hypot(dx, dy);
                    if (listener != null && listener.swipeEnd(direction(dx, dy), distance)) {
                        discardTop(direction(dx, dy));
                    } else {
                        top.animate().translationX(0).translationY(0);
                    }
                } else if (listener != null) {
                    listener.topCardTapped();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                top.animate().translationX(0).translationY(0);
                return true;
            default:
                return true;
        }
    }

    /**
     * Starts dragging the top card once the finger has moved past the touch slop and the listener
     * agrees.
     */
    private boolean startDrag(MotionEvent event) {
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        float distance = (float) Math.hypot(dx, dy);
        if (!dragging && topCard() != null && distance > touchSlop
                && (listener == null || listener.swipeStart(direction(dx, dy), distance))) {
            dragging = true;
        }
        return dragging;
    }

    public interface CardEventListener {

        boolean swipeEnd(int direction, float distance);

        boolean swipeStart(int direction, float distance);

        boolean swipeContinue(int direction, float distanceX, float distanceY);

        void discarded(int id, int direction);

        void topCardTapped();
    }
}
