package com.belrinia.imagezoom;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

/**
 * Pinch-zoom and drag for the picture of an ImageView, through the image matrix. The picture first
 * fills the view as the view's own scale type placed it (centre-crop, otherwise fit-centre); it can
 * then be zoomed up to MAX_SCALE times and moved, but never smaller than that first fit, and never
 * off an edge it covers. A new picture starts again from the first fit.
 */
public class PhotoViewAttacher implements View.OnTouchListener, ViewTreeObserver.OnPreDrawListener {

	private static final float MAX_SCALE = 3f;

	private final ImageView imageView;
	private final boolean centerCrop;
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector dragDetector;
	private final Matrix baseMatrix = new Matrix();
	private final Matrix suppMatrix = new Matrix();
	private final Matrix drawMatrix = new Matrix();
	private Drawable shownDrawable;
	private int shownWidth, shownHeight;

	public PhotoViewAttacher(ImageView imageView) {
		this.imageView = imageView;
		centerCrop = imageView.getScaleType() == ImageView.ScaleType.CENTER_CROP;
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		imageView.setOnTouchListener(this);
		imageView.getViewTreeObserver().addOnPreDrawListener(this);
		scaleDetector = new ScaleGestureDetector(imageView.getContext(),
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						float scale = getScale();
						float factor = Math.max(1f / scale,
								Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
						suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
						applyMatrix();
						return true;
					}
				});
		dragDetector = new GestureDetector(imageView.getContext(),
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
						suppMatrix.postTranslate(-distanceX, -distanceY);
						applyMatrix();
						return true;
					}
				});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (imageView.getDrawable() == null) {
			return false;
		}
		scaleDetector.onTouchEvent(event);
		if (!scaleDetector.isInProgress()) {
			dragDetector.onTouchEvent(event);
		}
		return true;
	}

	/**
	 * Fits a new picture (or the same picture in a resized view) before it is drawn.
	 */
	@Override
	public boolean onPreDraw() {
		Drawable drawable = imageView.getDrawable();
		int width = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
		int height = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
		if (drawable != shownDrawable || width != shownWidth || height != shownHeight) {
			shownDrawable = drawable;
			shownWidth = width;
			shownHeight = height;
			baseMatrix.reset();
			suppMatrix.reset();
			if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
				float dw = drawable.getIntrinsicWidth(), dh = drawable.getIntrinsicHeight();
				float scale = centerCrop ? Math.max(width / dw, height / dh) : Math.min(width / dw, height / dh);
				baseMatrix.postScale(scale, scale);
				baseMatrix.postTranslate((width - dw * scale) / 2f, (height - dh * scale) / 2f);
			}
			applyMatrix();
		}
		return true;
	}

	private float getScale() {
		float[] values = new float[9];
		suppMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/**
	 * Keeps the picture on the edges it covers (centred on an axis it does not fill) and shows it.
	 */
	private void applyMatrix() {
		Drawable drawable = imageView.getDrawable();
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(suppMatrix);
		if (drawable != null) {
			RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			drawMatrix.mapRect(rect);
			float dx = rect.width() <= shownWidth ? (shownWidth - rect.width()) / 2f - rect.left
					: rect.left > 0 ? -rect.left : rect.right < shownWidth ? shownWidth - rect.right : 0;
			float dy = rect.height() <= shownHeight ? (shownHeight - rect.height()) / 2f - rect.top
					: rect.top > 0 ? -rect.top : rect.bottom < shownHeight ? shownHeight - rect.bottom : 0;
			suppMatrix.postTranslate(dx, dy);
			drawMatrix.postTranslate(dx, dy);
		}
		imageView.setImageMatrix(drawMatrix);
	}
}
