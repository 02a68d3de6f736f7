/*
 * Draws a ring-shaped slider whose filled arc sweeps clockwise from the top of the circle to a
 * draggable thumb, and reports the position in whole steps. The thumb angle mAngle is kept in
 * radians, counterclockwise from the right with y pointing up. setArcEndAngle turns it into
 * arcEndingAngle, in clockwise degrees from the top, which onDraw hands to drawArc. onSizeChanged
 * has to run before drawing, because it sets the centre, radius and arc bounds. A touch that
 * starts on the thumb drives updateSliderState, which notifies the listener, and lifting the
 * finger snaps the arc to the nearest multiple of stepAngle.
 */
package com.belrinia.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belrinia.R;

public class RPCircularSliderSelector extends View {
	public interface OnSliderMovedListener {
		void onSliderMoved(final int position);
	}

	private double circumference;
	private int maxValue;
	private int minValue;
	/**
	 * Set when the snapped arc sits at exactly 0 or 360 degrees. While it is set, setArcEndAngle
	 * refuses a jump to the far side of the top, so a drag cannot wrap from empty to full or back.
	 */
	private boolean isMaxReached;
	private boolean isMinReached;
	private float stepAngle;
	private int noOfSectors=30;
	private double distanceTravelled;
	private int mPadding;
	private double mStartAngle;
	private double mAngle;
	private int mThumbX, mThumbY;
	private Drawable mThumbImage;
	private int mThumbSize;
	private int mThumbColor;
	private Paint mPathPaint = new Paint();
	private Paint mBorderPaint = new Paint();
	private int mPathThickness;
	private int mPathColor;
	private int mBorderThickness;
	private int mCircleRadius;
	private int mCircleCenterX, mCircleCenterY;
	private int mBorderColor;
	private int mFillColor;
	private boolean mIsThumbSelected = false;
	private OnSliderMovedListener mListener;
	/**
	 * These start from fields that are still zero at this point. The arc bounds that actually get
	 * drawn are the ones onSizeChanged sets.
	 */
	int arcRectStartingX=mCircleCenterX-mCircleRadius, arcRectStartingY=mCircleCenterY-mCircleRadius, arcRectEndingX=mCircleCenterX+mCircleRadius, arcRectEndingY=360;
	/**
	 * In canvas terms 270 degrees is the top of the circle, where the filled arc starts.
	 */
	int arcStartingAngle=270;
	float arcEndingAngle=270.0f;


	public RPCircularSliderSelector(final Context context) {
		this(context, null);
	}

	public RPCircularSliderSelector(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RPCircularSliderSelector(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public RPCircularSliderSelector(Context context, AttributeSet attrs,
								 int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs, defStyleAttr);
	}

	private void init(final Context context, final AttributeSet attrs, final int defStyle) {
		// Attributes are read by their position in the CircularSliderPicker styleable array, so
		// that array's order must match these numbers.
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircularSliderPicker, defStyle, 0);

		// Both angles default to PI/2, which puts the thumb at the top with an empty arc.
		float startAngle = a.getFloat(0, (float) (Math.PI / 2));
		float angle = a.getFloat(1, (float) (Math.PI / 2));

		int thumbSize = a.getDimensionPixelSize(7, 50);

		int thumbColor = a.getColor(9, Color.GRAY);


		int pathThickness = a.getDimensionPixelSize(2, 20);
		int pathColor = a.getColor(3, Color.RED);

		int fillColor = a.getColor(5, Color.RED);
		int borderColor = a.getColor(4, Color.RED);
		int borderThickness = a.getDimensionPixelSize(6, 2);
		int maxValue = a.getInteger(10, 30);
		int minValue = a.getInteger(11, 0);
		Drawable thumbImage = a.getDrawable(8);

		setStartAngle(startAngle);
		setAngle(angle);
		setPathThickness(pathThickness);
		setPathColor(pathColor);
		setBorderThickness(borderThickness);
		setBorderColor(borderColor);
		setFillColor(fillColor);
		setThumbSize(thumbSize);
		setThumbImage(thumbImage);
		setThumbColor(thumbColor);
		// setMaxValue has to run before setArcEndAngle, because setArcEndAngle divides by
		// stepAngle. A maxValue of 0 throws ArithmeticException inside setMaxValue.
		setMaxValue(maxValue);
		setMinValue(minValue);
		setArcEndAngle();

		int pad;

		// Averages the paddings into one inset for every side. With all six sides at 12 px, 72 / 6
		// gives 12. The padding is read only here, at construction.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
			pad = (int) (getPaddingLeft() + getPaddingRight() + getPaddingBottom() + getPaddingTop() + getPaddingEnd() + getPaddingStart()) / 6;
		} else {
			pad = (int) (getPaddingLeft() + getPaddingRight() + getPaddingBottom() + getPaddingTop()) / 4;
		}

		setPadding(pad);

		a.recycle();
	}

	public void setStartAngle(final double startAngle) {
		mStartAngle = startAngle;
	}

	public void setAngle(final double angle) {
		mAngle = angle;
	}

	public void setThumbSize(final int thumbSize) {
		mThumbSize = thumbSize;
	}

	public void setBorderThickness(final int circleBorderThickness) {
		mBorderThickness = circleBorderThickness;
	}

	public void setBorderColor(final int color) {
		mBorderColor = color;
	}

	public void setThumbImage(final Drawable drawable) {
		mThumbImage = drawable;
	}

	public void setThumbColor(final int color) {
		mThumbColor = color;
	}


	/**
	 * This one-value overload only stores the inset that onSizeChanged subtracts from the radius.
	 * It does not change the view's own padding.
	 */
	public void setPadding(int padding) {
		mPadding = padding;
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		// Fits the circle into the largest centred square. For a 400x600 view with a 20 px path
		// and no inset: sMin is 400, top 100, bottom 500, the centre (200, 300) and the radius 200
		// - 10 = 190, so the outer edge of the stroke touches the square.
		final int sMin = Math.min(w, h);
		final int left = (w - sMin) / 2;
		final int top = (h - sMin) / 2;
		final int right = left + sMin;
		final int bottom = top + sMin;

		// Calculate the sliders centre coords from the square used to layout
		// the component (the largest square positioned as centrally as possible inside)
		// the possible drawing area.
		mCircleCenterX = right / 2 + (w - right) / 2;
		mCircleCenterY = bottom / 2 + (h - bottom) / 2;
		mCircleRadius = (sMin / 2) - (mPathThickness / 2) - mPadding;
		circumference = 2*Math.PI*mCircleRadius;

		// The arc's bounding box is the square that encloses the ring's centre line.
		arcRectStartingX=mCircleCenterX-mCircleRadius;
		arcRectStartingY=mCircleCenterY-mCircleRadius;
		arcRectEndingX =mCircleCenterX+mCircleRadius;
		arcRectEndingY =mCircleCenterY+mCircleRadius;

		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		// Convert from angle to coordinates.
		mThumbX = (int) (mCircleCenterX + (mCircleRadius * Math.cos(mAngle)));
		// The sine term is subtracted because screen y grows downward, while mAngle counts
		// counterclockwise with y up.
		mThumbY = (int) (mCircleCenterY - (mCircleRadius * Math.sin(mAngle)));


		// Draw the borders for the large circle
		mPathPaint.setColor(mPathColor);
		// Style and width are set again on every draw because the thumb fallback below switches
		// this paint to FILL.
		mPathPaint.setStyle(Paint.Style.STROKE);
		mPathPaint.setStrokeWidth(mPathThickness);
		mPathPaint.setAntiAlias(true);
		canvas.drawCircle(mCircleCenterX, mCircleCenterY, mCircleRadius, mPathPaint);


		RectF rectF=new RectF();
		mPathPaint.setColor(mFillColor);
		rectF.set(arcRectStartingX, arcRectStartingY, arcRectEndingX, arcRectEndingY);
		// drawArc sweeps clockwise for positive angles, so the fill runs from the top through
		// arcEndingAngle degrees: 90 ends at the right, 180 at the bottom.
		canvas.drawArc(rectF, arcStartingAngle, arcEndingAngle, false, mPathPaint);

		mPathPaint.setColor(mBorderColor);
		// A 2-degree arc from 269 to 271 degrees marks the start point at the top in the border
		// colour.
		canvas.drawArc(rectF, 269, 2, false, mPathPaint);


		// Draw the circular border around the large circle
		mBorderPaint.setColor(mBorderColor);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(mBorderThickness);
		mBorderPaint.setAntiAlias(true);
		// Outlines the outer and inner edges of the ring stroke, which lie half the path thickness
		// either side of the radius.
		canvas.drawCircle(mCircleCenterX, mCircleCenterY, mCircleRadius + (mPathThickness / 2), mBorderPaint);

		canvas.drawCircle(mCircleCenterX, mCircleCenterY, mCircleRadius - (mPathThickness / 2), mBorderPaint);


		// Draw the sliding thumb
		if (mThumbImage != null) {
			// The image fills a square of side mThumbSize centred on the thumb, while the fallback
			// circle below uses mThumbSize as its radius.
			mThumbImage.setBounds(mThumbX - (mThumbSize / 2), mThumbY - (mThumbSize / 2), mThumbX + (mThumbSize / 2), mThumbY + (mThumbSize / 2));
			mThumbImage.draw(canvas);
		} else {
			mPathPaint.setColor(mThumbColor);
			mPathPaint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(mThumbX, mThumbY, mThumbSize, mPathPaint);
			canvas.drawCircle(mThumbX, mThumbY, mThumbSize, mBorderPaint);
		}
	}





	private void updateSliderState(final int x, final int y) {
		// Calculate the angle from the component centre to the touch position.
		final int xSliderPosition = x - mCircleCenterX;
		final int ySliderPosition = mCircleCenterY - y;
		// acos gives 0 to PI from the horizontal offset alone, and the sign of the vertical offset
		// picks the half. A touch 50 px right of and 50 px above the centre gives c = 70.7 and
		// mAngle = PI/4, which becomes a 45-degree arc. A touch exactly on the centre makes c zero
		// and mAngle NaN.
		final double c = Math.sqrt(Math.pow(xSliderPosition, 2) + Math.pow(ySliderPosition, 2));
		mAngle = Math.acos(xSliderPosition / c);
		// Below the centre the angle is negative.

		if (ySliderPosition < 0) {
			mAngle = -mAngle;
		}

		setArcEndAngle();

		if (mListener != null) {
			// Reports the unsnapped arc in steps: 100 degrees with a 12-degree step gives
			// round(8.33) = 8.
			mListener.onSliderMoved((int) Math.round(arcEndingAngle / stepAngle ));
		}
	}

	private void setArcEndAngle(){
		// Converts mAngle to clockwise degrees from the top. PI/2 gives 0, 0 gives 90, -PI/2 gives
		// 180 and PI gives 270. Angles just left of the top fall in the second branch, so PI/2 +
		// 0.1 gives about 354.
		if(mAngle < 0.0)
			arcEndingAngle = (float) (-((mAngle -Math.PI/2 )*(180/Math.PI)));
		else
		{

			if(mAngle-(float)(Math.PI/2) == 0.0)
				arcEndingAngle =  (float) 0;
			else if((mAngle-(float)(Math.PI/2) ) > 0.0)
				arcEndingAngle =  (float) (270 + (Math.PI/2 - (mAngle -(float)(Math.PI/2)))*(180/Math.PI));
			else
				arcEndingAngle =  (float) (-(mAngle -(float)(Math.PI/2) )*(180/Math.PI));

		}


		// This snapped value is used only for the wrap checks. arcEndingAngle keeps its unsnapped
		// value unless one of the clamps below applies.
		int sectorTravelled = Math.round(arcEndingAngle / stepAngle );
		float finalValue;
		finalValue = sectorTravelled*stepAngle;

		// Coming from empty, a snapped value past 180 means the drag crossed the top backwards, so
		// the arc is clamped to 0. For example, with a 12-degree step an arc of 355 snaps to 360
		// and is reset to 0. The clamp clears isMaxReached so the next check cannot also fire.
		if(finalValue>180 && isMinReached)
		{
			arcEndingAngle = (float) 0;
			mAngle = (Math.PI/2);
			isMaxReached = false;
			finalValue = 0;
		}


		// Likewise, coming from full, a drag clockwise past the top to 5 degrees snaps to 0, and
		// the arc is held at 360 with the thumb at the top.
		if(finalValue < 180 && isMaxReached)
		{
			arcEndingAngle = (float) 360;
			mAngle = (Math.PI/2);
			isMinReached = false;
			finalValue = 360;
		}

		// The flags are set only when the snapped value lands exactly on 0 or 360, and cleared
		// otherwise.
		if(finalValue == 0)
		{
			isMinReached = true;
			isMaxReached = false;
		}
		else
			isMinReached = false;


		if(finalValue == 360)
		{
			isMaxReached = true;
			isMinReached = false;
		}
		else
			isMaxReached = false;

	}

	/**
	 * Performs the same angle-to-degrees conversion as the start of setArcEndAngle, for any given
	 * angle and without touching the snap state.
	 */
	private float getArcEndAngle(double angle)
	{
		float arcEndAngle;

		if(angle < 0.0)
			arcEndAngle = (float) (-((angle -Math.PI/2 )*(180/Math.PI)));
		else
		{
			if(angle-(float)(Math.PI/2) == 0.0)
				arcEndAngle =  (float) 0;
			else if((angle-(float)(Math.PI/2) ) > 0.0)
				arcEndAngle =  (float) (270 + (Math.PI/2 - (angle -(float)(Math.PI/2)))*(180/Math.PI));
			else
				arcEndAngle =  (float) (-(angle -(float)(Math.PI/2) )*(180/Math.PI));
		}

		return  arcEndAngle;
	}



	/**
	 * Set the position of the slider, the position should be between 0 and 1.
	 *
	 * @param position The position between 0.0 and 1.0
	 */
	public void setPosition(final double position) {
		// Positions outside 0 to 1 are ignored. The flags are cleared first so the wrap checks
		// cannot clamp the jump. With a start angle of PI/2, 0.25 gives mAngle 0 (arc 90), and 1.0
		// gives -3PI/2 (arc 360, which sets isMaxReached).
		if (position >= 0.0 && position <= 1.0) {
			mAngle = mStartAngle - (2 * position * Math.PI);
			isMinReached = false;
			isMaxReached = false;
			setArcEndAngle();
			invalidate();
		}
	}


	public void setOnSliderMovedListener(final OnSliderMovedListener listener) {
		mListener = listener;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Check whether the user pressed on (or near) the thumb

				final int x = (int) event.getX();
				final int y = (int) event.getY();
				// The hit box is a square reaching mThumbSize either side of the thumb centre,
				// matching the bounds of the fallback thumb circle. Touches outside it do not move
				// the thumb.
				if ((x < mThumbX + mThumbSize) && (x > mThumbX - mThumbSize) && (y < mThumbY + mThumbSize) && (y > mThumbY - mThumbSize)) {
					// Keeps parent views from taking over the gesture while the thumb is being
					// dragged.
					getParent().requestDisallowInterceptTouchEvent(true);
					mIsThumbSelected = true;
					updateSliderState(x, y);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mIsThumbSelected) {
					final int currentX = (int) event.getX();
					final int currentY = (int) event.getY();
					updateSliderState(currentX, currentY);
				}
				break;
			case MotionEvent.ACTION_UP: {

				if(mIsThumbSelected){
					// Snaps to the nearest step and converts back to mAngle in radians. With a
					// 12-degree step, 100 degrees becomes 96, and mAngle = PI/2 - 96 * PI/180,
					// about -0.105. The flags are not updated here.
					int sectorTravelled = Math.round(arcEndingAngle / stepAngle );
					float finalValue;
					finalValue = sectorTravelled*stepAngle;

					mAngle = -((finalValue/180.0f*Math.PI - Math.PI/2));
					arcEndingAngle  = finalValue;



				}

				getParent().requestDisallowInterceptTouchEvent(false);
				mIsThumbSelected = false;
				break;
			}

		}
		// Every event triggers a redraw and is consumed, including touches that missed the thumb.
		invalidate();
		return true;
	}

	public void setPathThickness(int mPathThickness) {
		// The new width takes effect at the next draw, but the radius only follows at the next
		// onSizeChanged.
		this.mPathThickness = mPathThickness;
	}

	public void setPathColor(int mPathColor) {
		this.mPathColor = mPathColor;
	}

	public void setFillColor(int mFillColor) {
		this.mFillColor = mFillColor;
	}

	public void setMaxValue(int maxValue)
	{
		this.maxValue= maxValue;
		noOfSectors= maxValue;
		// Integer division: 30 gives 12 degrees per step, while 7 gives 51, so seven steps reach
		// only 357.
		stepAngle = 360/noOfSectors;
	}

	public void setValue(int value)
	{

		// Places the arc directly at value steps without notifying the listener. Value 5 with a
		// 12-degree step gives 60 degrees and mAngle = PI/2 - PI/3 = PI/6. The flags are set only
		// for exactly 0 or 360.
		float finalValue = value*stepAngle;
		mAngle = -((finalValue/180.0f*Math.PI - Math.PI/2));
		arcEndingAngle  = finalValue;
		isMinReached = finalValue == 0;
		isMaxReached = finalValue == 360;
		invalidate();

	}

	public void setMinValue(int minValue) {
		this.minValue = minValue;
	}

}
