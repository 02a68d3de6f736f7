/*
 * Lets the user drag the front child (index 1) left to reveal the back child (index 0), then snaps
 * it fully open or closed. A confirmed single tap becomes a click on the front child. Otherwise a
 * down event records the start, moves translate the front child, and up or cancel settles it.
 * deltaX is the shared offset used by the touch handling, performSlide and the reset methods,
 * which also toggle the back child's clickability.
 */
package com.belrinia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SwipeLayout extends RelativeLayout {

	private static int DOWN_STATE = 0;
	private static int MOVE_STATE = 1;
	
	/**
	 * Stays DOWN_STATE until a move is processed in the current gesture, and decides on release
	 * whether to snap closed.
	 */
	private int state = DOWN_STATE;

	private int downX;
	private int deltaX;

	private ViewGroup downView;

	/**
	 * The width of the back child, captured on each down event; a drag never goes past it.
	 */
	private int maxXValue = 0;

	/**
	 * Always 0, so a negative deltaX means the front child is pulled left.
	 */
	private int minXValue = 0;

	private GestureDetector gestureDetector = null;

	private boolean isSwipeEnabled = false;


	public SwipeLayout(Context context) {
		super(context);

		init(context);
	}

	public SwipeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		init(context);
	}

	private void init(Context context) {
		gestureDetector = new GestureDetector(context, new SingleTapConfirm());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Both children are cast to ViewGroup elsewhere, so each must be a ViewGroup.
		if (this.getChildCount() < 2) {
			throw new RuntimeException(
					"Swipe layout should have 2 direct child layouts");
		}

		if (this.getChildCount() == 2) {
			ViewGroup view = (ViewGroup) getChildAt(0);
			if (view != null) {
				// The back child is clickable only while the front child is offset.
				setClickableToChildViews(deltaX != 0);
			}

			// the front child itself is kept non-clickable
			view = (ViewGroup) getChildAt(1);
			if (view != null) {
				view.setClickable(false);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean consumed = false;
		if (gestureDetector.onTouchEvent(event)) {
			consumed = true;
		} else {
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {

				state = DOWN_STATE;
				downX = (int) event.getRawX();
				downView = (ViewGroup) getChildAt(1);
				maxXValue = getChildAt(0).getWidth();
				setClickableToChildViews(false);
				consumed = true;
			} else if (isSwipeEnabled()
					&& event.getActionMasked() == MotionEvent.ACTION_MOVE) {

				if (Math.abs(deltaX) < maxXValue) {
					state = MOVE_STATE;
					// For example, with a 200 px back child, a finger 250 px left of downX gives
					// -250, which is clamped to -200; a finger 30 px right gives 30, which is
					// reset to 0.
					deltaX = (int) (event.getRawX() - downX);
					// only swiping to the left is allowed
					if (deltaX > 0) {
						deltaX = 0;
					}
					deltaX = Math.max(deltaX, -maxXValue);
					
					if (Math.abs(deltaX) <= maxXValue && deltaX <= minXValue) {
						downView.setTranslationX(deltaX);
					}
					
					setClickableToChildViews(false);
					consumed = false;
				} else {
					// Once the layout is fully open, further moves make the back child clickable
					// and are consumed.
					setClickableToChildViews(true);
					consumed = true;
				}
			} else if (event.getActionMasked() == MotionEvent.ACTION_UP
					|| event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
				if (state == MOVE_STATE && Math.abs(deltaX) <= maxXValue) {
					// Any leftward drag, however short, snaps the layout fully open; a drag ending
					// at 0 leaves it as it is.
					if (deltaX < minXValue) {
						deltaX = (-maxXValue);
						animateView(deltaX);
						setClickableToChildViews(true);
					}
				} else if (state == DOWN_STATE) {
					// A touch with no processed move closes the layout.
					deltaX = 0;
					animateView(0);
					setClickableToChildViews(false);
				}

				consumed = true;
			} else {
				consumed = gestureDetector.onTouchEvent(event);
			}
		}
		return consumed;
	}

	private void animateView(int x) {
		downView.animate().translationX(x).setDuration(200);
	}

	public void reset() {
		if (downView != null) {
			deltaX = 0;
			setClickableToChildViews(false);
			downView.animate().translationX(0).setDuration(200);
		}
	}
	
	/**
	 * Works like reset but without animation. Both do nothing until downView is set by a down
	 * event or by performSlide.
	 */
	public void resetImmediate() {
		if (downView != null) {
			deltaX = 0;
			setClickableToChildViews(false);
			downView.setTranslationX(0);
		}
	}

	private class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			if (SwipeLayout.this.getChildCount() == 2
					&& SwipeLayout.this.getChildAt(1) != null) {
				SwipeLayout.this.getChildAt(1).performClick();
			}
			return true;
		}
	}

	/**
	 * Toggles the layout without a gesture. When closed, it stores the back child's width as a
	 * positive deltaX and slides left by that amount; otherwise it zeroes deltaX and slides back.
	 */
	public void performSlide() {
		downView = (ViewGroup) getChildAt(1);

		if (deltaX == 0) {
			deltaX = getChildAt(0).getWidth();
			setClickableToChildViews(true);
		} else {
			deltaX = 0;
			setClickableToChildViews(false);
		}

		animateView(-deltaX);
	}

	public boolean isSwipeEnabled() {
		return isSwipeEnabled;
	}

	public void setSwipeEnabled(boolean isSwipeEnabled) {
		this.isSwipeEnabled = isSwipeEnabled;
	}

	
	private void setClickableToChildViews(boolean isClickable) {
		View view = null;

		// the back child and its children
		view = ((ViewGroup) getChildAt(0));

		view.setClickable(isClickable);

		// The back child's own children change clickability only when it has more than one child.
		if (((ViewGroup) view).getChildCount() > 1) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View v = ((ViewGroup) view).getChildAt(i);
				v.setClickable(isClickable);
			}
		}
	}
}
