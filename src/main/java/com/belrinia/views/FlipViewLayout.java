/*
 * A two-sided card container whose first two children are the front and the back; a horizontal
 * swipe plays a 3D flip that swaps which one is visible. onTouch classifies each gesture from
 * ACTION_DOWN to ACTION_UP as a vertical scroll, a swipe or a short tap. Scrolls, and taps outside
 * the card band, go to OnCardScrollCallBack, while swipes go to flipAnimation. isFlipped tracks
 * the visible side and is reset on every attach. OnFlipCallback hears the new side as a flip
 * starts, and OnEndFlipCallback hears it when the animation ends.
 */
package com.belrinia.views;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import com.belrinia.utility.RPUtility;

public class FlipViewLayout extends RelativeLayout implements View.OnTouchListener {

	/*
	 * Two layouts for flipping front side and back side
	 */
	private RelativeLayout fromLayout = null;
	private RelativeLayout toLayout = null;
	/*
	 * X and Y coordinates on touch down, and the minimum vertical move for scrolling
	 */
	private float downX = 0, downY = 0, minimumMove = 5;
	/*
	 * X coordinate on touch up
	 */
	private float upX = 0;
	/**
	 * swipeDetected gates flipAnimation, so calling it without a preceding swipe in the same
	 * gesture does nothing.
	 */
	private boolean click = false, swipeDetected = false;
	/**
	 * Holds SWIPE_LEFT_TO_RIGHT or SWIPE_RIGHT_TO_LEFT from the last swipe, and -1 until the first
	 * one.
	 */
	private int action = -1;
	public static final int SWIPE_LEFT_TO_RIGHT = 1, SWIPE_RIGHT_TO_LEFT = 2;
	private FlipAnimation flipAnimation = null;
	private boolean isFlipped = false;
	/**
	 * Horizontal travel in pixels between down and up that must be exceeded for a gesture to count
	 * as a swipe.
	 */
	public static final int MIN_DISTANCE = 25;
	/**
	 * Id of a child card view. When it is nonzero, short taps above or below that card are
	 * forwarded as scroll events; 0 turns this off.
	 */
	private int cardViewId = 0;
	/**
	 * Copy of the last ACTION_DOWN, replayed to the scroll callback so that it sees the gesture
	 * from its start. It is cleared on ACTION_UP.
	 */
	MotionEvent touchDownEvent;
	/**
	 * Set once a move is judged vertical. It routes every later event of the gesture to the scroll
	 * callback.
	 */
	private boolean scrollCard;
	private OnFlipCallback onFlipCallback;
	private OnEndFlipCallback onEndFlipCallback;
	private OnCardScrollCallBack onCardScrollCallBack;

	public FlipViewLayout(Context context) {
		super(context);
	}

	public FlipViewLayout(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public FlipViewLayout(Context context, AttributeSet attri, int defStyle) {
		super(context, attri, defStyle);
	}

	public interface OnCardScrollCallBack {
		void onCardScroll(View view, MotionEvent event);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Assumes the first two children are RelativeLayouts, with child 0 as the front and child
		// 1 as the back. Each attach shows the front and clears isFlipped, so a reattached view
		// starts unflipped.
		fromLayout = (RelativeLayout) getChildAt(0);
		toLayout = (RelativeLayout) getChildAt(1);
		fromLayout.setVisibility(View.VISIBLE);
		toLayout.setVisibility(View.GONE);
		isFlipped = false;
		// The layout listens to its own touches, so the View passed to onTouch and then to
		// flipAnimation is this layout.
		this.setOnTouchListener(this);
	}
	
	/**
	 * Shows the front side without animation or callbacks. It does nothing before the first
	 * attach, while the child references are still null.
	 */
	public void resetFilp()
	{
		if(fromLayout != null && toLayout != null )
		{
			fromLayout.setVisibility(View.VISIBLE);
			toLayout.setVisibility(View.GONE);
			isFlipped = false;
		}
		
	}

	/**
	 * Shows the back for true or the front for false, without animation or callbacks. Like
	 * resetFilp, it has no effect before attach.
	 */
	public void setFilpView(boolean setFlipped) {
		if (fromLayout != null && toLayout != null) {
			if (setFlipped==false) {
				fromLayout.setVisibility(View.VISIBLE);
				toLayout.setVisibility(View.GONE);
			} else {
				fromLayout.setVisibility(View.GONE);
				toLayout.setVisibility(View.VISIBLE);
			}
			isFlipped = setFlipped;
		}

	}

	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		// Gestures with more than one pointer are consumed, and the tracked state is left
		// unchanged.
		if (event.getPointerCount() > 1)
			return true;
		// Once a vertical scroll is claimed, every event up to and including ACTION_UP or
		// ACTION_CANCEL goes to the scroll callback instead of swipe handling.
		if (scrollCard) {
			if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {
				scrollCard = false;
			}
			onCardScrollCallBack.onCardScroll(v, event);
		} else {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				// obtain makes a copy, because the framework recycles the event object after
				// dispatch.
				touchDownEvent = MotionEvent.obtain(event);
				downX = event.getX();
				downY = event.getY();
				swipeDetected = false;
				click = true;
				RPUtility.CCDisplayLog("onTouchMotionEvent.ACTION_DOWN");
				break;
			}

			case MotionEvent.ACTION_MOVE: {
				// A move counts as a vertical scroll when the vertical travel is more than
				// minimumMove pixels and half of it exceeds the horizontal travel. Example: down
				// at (100,100) and a move to (108,130) gives 30 > 5 and 15 > 8, so the scroll is
				// claimed.
				if (onCardScrollCallBack != null
						&& Math.abs(downY - event.getY()) > minimumMove
						&& Math.abs(downY - event.getY()) / 2 > Math.abs(downX
								- event.getX())) {
					onCardScrollCallBack.onCardScroll(v, touchDownEvent);
					onCardScrollCallBack.onCardScroll(v, event);
					scrollCard = true;
				}
				RPUtility.CCDisplayLog("onTouchMotionEvent.ACTION_MOVE");
				break;
			}
			case MotionEvent.ACTION_UP: {
				upX = event.getX();
				float deltaX = downX - upX;
				// deltaX is down minus up, so a negative value means the finger moved right.
				// Example: down at x=200 and up at x=260 gives -60, which is beyond 25, so the
				// swipe is SWIPE_LEFT_TO_RIGHT.
				if (Math.abs(deltaX) > MIN_DISTANCE) {
					if (deltaX < 0) {
						swipeDetected = true;
						action = SWIPE_LEFT_TO_RIGHT;
						click = false;
						// isFlipEnabled is static, so clearing it stops swipe flips in every
						// FlipViewLayout, although the swipe is still recorded.
						if (isFlipEnabled) {
							flipAnimation(v);
						}
					}
					if (deltaX > 0) {
						swipeDetected = true;
						action = SWIPE_RIGHT_TO_LEFT;
						if (isFlipEnabled) {
							flipAnimation(v);
						}
						click = false;
					}
				} else {
					// A short tap is forwarded as down plus up only if it lands outside a band of
					// the card's height centred in this layout. Example: a layout 800 high with a
					// card 400 high gives a band from 200 to 600, so a tap at y=100 is forwarded.
					if (cardViewId != 0) {
						View cardView = findViewById(cardViewId);
						if (cardView != null) {
							int cardHeight = cardView.getMeasuredHeight();
							int flipLayoutHeight = getMeasuredHeight();
							if (event.getY() < ((flipLayoutHeight / 2) - (cardHeight / 2))
									|| event.getY() > ((flipLayoutHeight / 2) + (cardHeight / 2))) {
								onCardScrollCallBack
										.onCardScroll(v, touchDownEvent);
								onCardScrollCallBack.onCardScroll(v, event);
							}
						}
					}
				}
				// Drops the copied down event so the next gesture starts fresh.
				touchDownEvent = null;
				RPUtility.CCDisplayLog("onTouchMotionEvent.ACTION_UP");
				break;
			}
			}
		}
		// Always returns true, so the layout keeps receiving the rest of each gesture.
		return true;
	}

	/**
	 * Animates from the visible side to the hidden one and toggles isFlipped before the animation
	 * starts. Right-to-left swipes rotate in the forward direction, and left-to-right swipes
	 * rotate the other way.
	 */
	public void flipAnimation(final View v) {
		if (swipeDetected) {
			switch (action) {
			case SWIPE_LEFT_TO_RIGHT:
				if (isFlipped) {
					flipAnimation = new FlipAnimation(toLayout, fromLayout,
							false);
					isFlipped = false;
				} else {
					flipAnimation = new FlipAnimation(fromLayout, toLayout,
							false);
					isFlipped = true;
				}
				break;
			case SWIPE_RIGHT_TO_LEFT:
				if (isFlipped) {
					flipAnimation = new FlipAnimation(toLayout, fromLayout, true);
					isFlipped = false;
				} else {
					flipAnimation = new FlipAnimation(fromLayout, toLayout, true);
					isFlipped = true;
				}
				break;
			}
			// Listeners get the new side before any frame is drawn. onEndFlip later reads
			// isFlipped again when the animation ends.
			onFlipCallback.onFlip(isFlipped, v);
			flipAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (onEndFlipCallback != null)
						onEndFlipCallback.onEndFlip(isFlipped);
				}
			});
			// The animation runs on the touched view, which is this whole layout, so the card
			// rotates while the children's visibility is swapped halfway through.
			v.startAnimation(flipAnimation);

		}

	}

	/**
	 * Shared by all instances and read on each swipe in onTouch.
	 */
	public static boolean isFlipEnabled = true;

	public void setCardViewId(int cardViewId) {
		this.cardViewId = cardViewId;
	}

	/*
	 * This class is to flip the View from one side to another horizontally
	 */

	private class FlipAnimation extends Animation {

		private Camera camera;

		private View fromView;
		private View toView;

		private float centerX;
		private float centerY;
		private boolean forward = true;

		public FlipAnimation(View fromView, View toView, boolean forward) {
			this.fromView = fromView;
			this.toView = toView;
			this.forward = forward;
			// Runs for half a second with ease-in-out timing. Fill-after is off, so the rotation
			// does not persist after the last frame.
			setDuration(500);
			setFillAfter(false);
			setInterpolator(new AccelerateDecelerateInterpolator());
		}

		@Override
		public void initialize(int width, int height, int parentWidth,
				int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			// width/2 is integer division, so for odd sizes the pivot rounds down.
			centerX = width / 2;
			centerY = height / 2;
			camera = new Camera();
		}

		@Override
		protected void applyTransformation(float interpolatedTime,
				Transformation t) {

			// Angle around the y-axis of the rotation at the given time
			// calculated both in radians and degrees.

			final double radians = Math.PI * interpolatedTime;
			// interpolatedTime from 0 to 1 maps to 0 to 180 degrees, because the radians step
			// cancels back out. Example: 0.25 gives 45 degrees.
			float degrees = (float) (180.0 * radians / Math.PI);

			// Once we reached the midpoint in the animation, we need to hide the
			// source view and show the destination view. We also need to change
			// the angle by 180 degrees so that the destination does not come in
			// flipped around.
			if (interpolatedTime >= 0.5f) {
				// The second half runs from -90 back to 0 degrees. Example: 0.75 gives 135 - 180 =
				// -45. The visibility swap repeats on every frame past the midpoint.
				degrees -= 180.f;
				fromView.setVisibility(View.INVISIBLE);
				toView.setVisibility(View.VISIBLE);
			}

			if (forward) {
				degrees = -degrees; // determines direction of rotation when
									// flip begins
			}

			final Matrix matrix = t.getMatrix();

			// save and restore keep the camera's rotation from building up across frames. Only the
			// matrix copied out carries this frame's angle.
			camera.save();
			camera.rotateY(degrees);
			camera.getMatrix(matrix);
			camera.restore();

			// Moving the centre to the origin before the rotation and back after it makes the view
			// turn about its centre rather than its top-left corner.
			matrix.preTranslate(-centerX, -centerY);
			matrix.postTranslate(centerX, centerY);
		}

	}

	public interface OnFlipCallback {
		public void onFlip(boolean isFlipped, View view);
	}

	/**
	 * Needed before any swipe flip, since flipAnimation calls this callback without a null check.
	 */
	public void setOnFlipCallback(OnFlipCallback onFlipCallback) {
		this.onFlipCallback = onFlipCallback;
	}

	public interface OnEndFlipCallback {
		public void onEndFlip(boolean isFlipped);
	}

	public void setOnEndFlipCallback(OnEndFlipCallback onEndFlipCallback) {
		this.onEndFlipCallback = onEndFlipCallback;
	}

	public void setOnCardScrollCallBack(
			OnCardScrollCallBack onCardScrollCallBack) {
		// Needed when cardViewId is set, because tap forwarding calls it directly. Vertical scroll
		// claiming only happens while it is set.
		this.onCardScrollCallBack = onCardScrollCallBack;
	}
}
