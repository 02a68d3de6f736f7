/*
 * A RelativeLayout that holds two RelativeLayout faces, child 0 and child 1, and flips between
 * them with a 3D rotation about the vertical axis when the user swipes horizontally. At attach
 * time it shows the first face, hides the second and registers itself as its own touch listener.
 * onTouch records where a press starts and ends. A horizontal move past MIN_DISTANCE chooses a
 * direction and calls flipAnimation. That method toggles isFlipped, notifies the flip callback and
 * starts a FlipAnimation on the touched view, which swaps face visibility halfway through. A
 * mostly vertical move notifies the vertical callback instead.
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

public class RPFlipViewLayout extends RelativeLayout implements View.OnTouchListener {
	
	/**
	 * Receives the new flipped state and the view whose touch produced the flip.
	 */
	public interface OnFlipCallback {
		public void onFlip(boolean isFlipped, View flipview);
	}

	public interface OnVerticalFlipCallBack {
		public void onVerticalFlip();
	}

	/**
	 * Action codes stored in action and read by flipAnimation to pick the rotation direction.
	 */
	public static final int SWIPE_LEFT_TO_RIGHT = 1; 
	public static final int SWIPE_RIGHT_TO_LEFT = 2;
	
	/** The if finger moves more than 'MIN_DISTANCE' pixels , it is considered as swipe.*/ 
	public static final int MIN_DISTANCE = 25;
	private RelativeLayout fromLayout=null;
	private RelativeLayout toLayout = null;
	private float downX = 0.0f;
	private float downY = 0.0f;
	private float upX=0.0f;
	private float upY=0.0f;
	private boolean click = false;
	private boolean swipeDetected = false;
	private int action = -1;
	private OnFlipCallback onFlipCallback;
	private OnVerticalFlipCallBack onVerticalFlipCallBack;
	private FlipAnimation flipAnimation = null;
	
	/**
	 * True while child 1 is the face shown.
	 */
	private boolean isFlipped = false;
	/**
	 * When true, onTouch ignores every gesture but still consumes the events.
	 */
	private boolean isFlipDisabled = false;
	
	public RPFlipViewLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RPFlipViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RPFlipViewLayout(Context context) {
		super(context);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// The layout needs at least two children, both RelativeLayouts. Otherwise the cast fails
		// or the visibility call hits null.
		fromLayout = (RelativeLayout)getChildAt(0);
		toLayout = (RelativeLayout)getChildAt(1);
		fromLayout.setVisibility(VISIBLE);
		toLayout.setVisibility(GONE);
		isFlipped = false;
		setOnTouchListener(this);
	}

	/**
	 * Shows the front face again without animation. Before attach both faces are null, so the call
	 * does nothing.
	 */
	public void resetFilp(){
		if(fromLayout != null && toLayout != null){
			fromLayout.setVisibility(VISIBLE);
			toLayout.setVisibility(GONE);
			isFlipped = false;
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(!isFlipDisabled){
			// Only down and up are handled, so a swipe is judged from its start and end points
			// alone.
			switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:{
					downX = event.getX();
					downY = event.getY();
					swipeDetected = false;
					click = true;
					break;
				}
				case MotionEvent.ACTION_UP: {
					upX=event.getX();
					// The difference is down minus up, so a negative value means the finger moved
					// right. For example, down at 100 and up at 160 gives -60, a left-to-right
					// swipe.
					float verticalXDiff = downX - upX;
					upY = event.getY();
					float verticalYDiff = downY - upY;
					if(Math.abs(verticalXDiff) > MIN_DISTANCE){
						if(verticalXDiff < 0){
							swipeDetected = true;
							action = SWIPE_LEFT_TO_RIGHT;
							click = false;
							flipAnimation(v);
						}
						if(verticalXDiff > 0){
							
							swipeDetected = true;
							action = SWIPE_RIGHT_TO_LEFT;
							flipAnimation(v);
							click = false;
						}
					}else if(Math.abs(verticalYDiff) > MIN_DISTANCE){
						if(onVerticalFlipCallBack != null){
							onVerticalFlipCallBack.onVerticalFlip();
						}
					}
				}
			}
		}
		// Returning true consumes the down event, which is needed for the matching up event to
		// reach this listener.
		return true;
	}
	
	/**
	 * The direction only sets the rotation sign. Either way the faces swap from the current state,
	 * and the callback fires before the animation starts.
	 */
	public void flipAnimation(View v){
		if(swipeDetected){
			switch(action){
				case SWIPE_LEFT_TO_RIGHT:
					if(isFlipped){
						flipAnimation = new FlipAnimation(toLayout, fromLayout, false);
						isFlipped = false;
					}else{
						flipAnimation = new FlipAnimation(fromLayout, toLayout, false);
						isFlipped = true;
					}
					break;
				case SWIPE_RIGHT_TO_LEFT:
					if(isFlipped){
						flipAnimation = new FlipAnimation(toLayout, fromLayout, true);
						isFlipped = false;
					}else{
						flipAnimation = new FlipAnimation(fromLayout, toLayout, true);
						isFlipped = true;
					}
					break;
			}
			onFlipCallback.onFlip(isFlipped, v);
			v.startAnimation(flipAnimation);
		}
	}
	
	private class FlipAnimation extends Animation{
		private Camera camera;
		private View fromView;
		private View toView;
		private float centerX;
		private float centerY;
		private boolean forward = true;
		 
		/**
		 * The animation runs for 500 ms and does not keep its final matrix. The face swap is done
		 * through visibility, so the view ends unrotated.
		 */
		public FlipAnimation(View fromView, View toView, boolean forward) {
			
			this.fromView = fromView;
			this.toView = toView;
			this.forward = forward;
			setDuration(500);
			setFillAfter(false);
			setInterpolator(new AccelerateDecelerateInterpolator());
		}
		
		
		@Override
		public void initialize(int width, int height, int parentWidth,
				int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			
			// The pivot is the animated view's center, computed once its size is known.
			centerX = width/2;
			centerY = height/2;
			camera = new Camera();
		}
		
		@Override
		protected void applyTransformation(float interpolatedTime,
				Transformation t) {
			
			// Degrees run 0 to 180 with interpolated time. From the halfway point they are shifted
			// down by 180, so the new face turns from -90 back to 0: time 0.75 gives 135, then
			// -45. Visibility swaps while the view is edge-on.
			final double radians = Math.PI * interpolatedTime;
			float degrees = (float) (180.0 * radians / Math.PI);
			
			if(interpolatedTime>=0.5f){
				degrees -= 180.f;
				fromView.setVisibility(View.INVISIBLE);
				toView.setVisibility(View.VISIBLE);
			}
			
			// Negating the angle makes right-to-left swipes rotate the other way.
			if(forward){
				degrees = -degrees;
			}
			final Matrix matrix = t.getMatrix();
			 
			camera.save();
			camera.rotateY(degrees);
			camera.getMatrix(matrix);
			camera.restore();
			 
			// The translations move the pivot from the top-left corner to the center, so the view
			// turns about its own vertical middle line.
			matrix.preTranslate(-centerX, -centerY);
			matrix.postTranslate(centerX, centerY);
		}		
	}

	public void setOnFlipCallback(OnFlipCallback onFlipCallback){
		this.onFlipCallback = onFlipCallback;
	}
}
