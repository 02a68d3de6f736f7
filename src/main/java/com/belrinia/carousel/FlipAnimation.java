package com.belrinia.carousel;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Flips a card from one face to the other horizontally. Top-level form of the FlipAnimation nested
 * in views.FlipViewLayout and views.RPFlipViewLayout: the two-view constructor turns the card like
 * their right-to-left swipe, and reverse() swaps the faces and turns it the other way. The hidden
 * face is set GONE, because the carousels read the showing face from which one is GONE.
 */
public class FlipAnimation extends Animation {

	private Camera camera;

	private View fromView;
	private View toView;

	private float centerX;
	private float centerY;
	private boolean forward = true;

	public FlipAnimation(View fromView, View toView) {
		this.fromView = fromView;
		this.toView = toView;
		// The flip takes 500 ms. Fill-after is off, so the rotation is not kept afterwards and the
		// visibility swap alone decides the final side.
		setDuration(500);
		setFillAfter(false);
		setInterpolator(new AccelerateDecelerateInterpolator());
	}

	/**
	 * Swaps the faces and the direction of rotation. Call it before the animation starts.
	 */
	public void reverse() {
		forward = false;
		View switchView = toView;
		toView = fromView;
		fromView = switchView;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		centerX = width / 2;
		centerY = height / 2;
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// The angle runs from 0 to 180 degrees over the animation.
		final double radians = Math.PI * interpolatedTime;
		float degrees = (float) (180.0 * radians / Math.PI);

		// At the midpoint the faces swap and the angle shifts by -180, so the new face turns from
		// edge-on to flat instead of appearing mirrored.
		if (interpolatedTime >= 0.5f) {
			degrees -= 180.f;
			fromView.setVisibility(View.GONE);
			toView.setVisibility(View.VISIBLE);
		}

		if (forward) {
			degrees = -degrees;
		}

		final Matrix matrix = t.getMatrix();

		camera.save();
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		camera.restore();

		// The translations make the rotation pivot at the view centre.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
