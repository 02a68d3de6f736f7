/*
 * Draws a round button filled in one of two colours, with a white horizontal bar and, for the plus
 * type, a crossing vertical bar, and dims it with an overlay while pressed. Its side length is
 * sizeFactor percent of the screen's shorter side. That length is computed once from the XML
 * attributes and used both as the preferred measured size and for every drawing coordinate. Touch
 * handling only toggles the pressed overlay and then defers to View, so click listeners still
 * fire.
 */
package com.belrinia.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.belrinia.R;

public class RPCustomAddButton extends View {

	public static final int BUTTON_TYPE_PLUS = 0;
	public static final int BUTTON_TYPE_MINUS = 1;

	Paint circle = null;
	Paint circle_press_overlay = null;
	Paint line = null;
	int sizeFactor = 10;
	int buttonType = BUTTON_TYPE_PLUS;
	/**
	 * Side length in pixels. It stays 10 when the one-argument constructor is used, because that
	 * path never calls getAttribs.
	 */
	int size = 10;
	// pressed
	private boolean isPressed;

	public RPCustomAddButton(Context context) {
		super(context);
		init();
	}

	public RPCustomAddButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();

		getAttribs(context, attrs);

	}

	public RPCustomAddButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();

		getAttribs(context, attrs);
	}

	public void init() {
		circle = new Paint();
		circle.setAntiAlias(true);
		circle.setStyle(Paint.Style.FILL);
		circle.setColor(getResources().getColor(R.color.buttonBlue));

		circle_press_overlay = new Paint();
		circle_press_overlay.setAntiAlias(true);
		circle_press_overlay.setStyle(Paint.Style.FILL);
		circle_press_overlay.setColor(getResources().getColor(R.color.gray_press_overlay));

		line = new Paint();
		line.setAntiAlias(true);
		line.setStyle(Paint.Style.FILL);
		line.setColor(Color.WHITE);

		isPressed = false;
	}

	private void getAttribs(Context context, AttributeSet attrs){
		if (attrs != null) {

			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RPCustomAddButton);

			final int N = a.getIndexCount();
			for (int i = 0; i < N; ++i)
			{
				// The case labels are compared with the attribute's position in the
				// RPCustomAddButton styleable array. Position 0 sets sizeFactor only; position 1
				// reads both sizeFactor and buttonType.
				int attr = a.getIndex(i);
				switch (attr) {
				case 0:
					a.getString(attr);
					sizeFactor = a.getInteger(0, sizeFactor);
					break;
				case 1:
					sizeFactor = a.getInteger(0, sizeFactor);
					buttonType = a.getInt(1, buttonType);
					break;
				default:
					break;
				}
			}
			a.recycle();

		}

		// Change button colour
		if (buttonType == BUTTON_TYPE_PLUS) {
			circle.setColor(getResources().getColor(R.color.buttonBlue));
		} else if (buttonType == BUTTON_TYPE_MINUS) {
			circle.setColor(getResources().getColor(R.color.CCRed));
		} else {
			circle.setColor(getResources().getColor(R.color.buttonBlue));
		}

		Context mContext = context;
		DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
		int width = displayMetrics.widthPixels;
		int height = displayMetrics.heightPixels;

		// On a 1080 x 1920 screen with sizeFactor 10 this gives 108 px.
		size = getDrawSize(width, height);
	}
	
	
	@Override
	protected void onMeasure(int widthmeasurespec, int heightmeasurespec) {
		super.onMeasure(widthmeasurespec, heightmeasurespec);

		int desiredWidth = measureWidth(widthmeasurespec);
		int desiredHeight = measureHeight(heightmeasurespec);

		setMeasuredDimension(desiredWidth, desiredHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Coordinates come from size, not from the measured width or height. With size 108, the
		// bars are inset by 10 px (size/10) and are 16 px thick (twice size/13 = 8), all by
		// integer division.
		canvas.drawCircle(size/2, size/2, size/2, circle);
		canvas.drawRect(size/10, (size/2)-(size/13), size-(size/10), (size/2)+(size/13), line);
		if (buttonType == BUTTON_TYPE_PLUS) {
			canvas.drawRect((size/2)-(size/13), size/10, (size/2)+(size/13), size-(size/10), line);
		}

		if (this.isPressed) {
			canvas.drawCircle(size/2, size/2, size/2, circle_press_overlay);
		}

		super.onDraw(canvas);
	}

	@Override
	public void setAlpha(float alpha) {
		circle.setAlpha((int)alpha);
		line.setAlpha((int)alpha);
		super.setAlpha(alpha);
	}

	public int getDrawSize(int width, int height){
		int s = Math.min(width, height);
		return (int) (((float)sizeFactor / 100.0f) * s);
	}

	private int measureWidth(int measureSpec) {
		int preferred = size;
		return getMeasurement(measureSpec, preferred);
	}

	private int measureHeight(int measureSpec) {
		int preferred = size;
		return getMeasurement(measureSpec, preferred);
	}

	private int getMeasurement(int measureSpec, int preferred) {
		int specSize = MeasureSpec.getSize(measureSpec);
		int measurement = 0;

		// EXACTLY uses the given size, AT_MOST caps the preferred size (108 under a limit of 80
		// gives 80), and UNSPECIFIED takes the preferred size.
		switch(MeasureSpec.getMode(measureSpec)) {
		case MeasureSpec.EXACTLY:
			measurement = specSize;
			break;
		case MeasureSpec.AT_MOST:
			measurement = Math.min(preferred, specSize);
			break;
		default:
			measurement = preferred;
			break;
		}

		return measurement;
	}

	public void setButtonType(int buttonType) {
		// Changes only whether the vertical bar is drawn. The fill colour was fixed in getAttribs,
		// and no redraw is requested.
		this.buttonType = buttonType;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		{
			isPressed = true;
			invalidate();
			break;
		}
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
		{
			isPressed = false;
			invalidate();
			break;
		}
		default:
			break;
		}

		// Passing the event to super keeps click and long-press handling working.
		return super.onTouchEvent(event);
	}

}
