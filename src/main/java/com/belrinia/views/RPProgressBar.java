/*
 * A spinning ring indicator. Each frame it draws a full-color arc and a half-transparent
 * full-circle arc into an offscreen square bitmap, clears a smaller central circle to form a ring,
 * and copies the bitmap onto the view. The constructors call init first, which builds the paints,
 * and then getAttributes, which recolors those paints and fixes the side as sizePercent of the
 * device width, rounded up to even. onSizeChanged allocates the bitmap that onDraw needs. onDraw
 * advances the start angle by a speed that varies with the angle, and it calls invalidate again
 * while displayedProgress is below 100, so the animation keeps redrawing.
 */
package com.belrinia.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.belrinia.R;
import com.belrinia.utility.RPUtility;

public class RPProgressBar extends View {
	
	private Bitmap canvasBitmap;
	Canvas tempCanvas;
	private Paint progressPaint;
	private Paint progressRemainPaint;
	private Paint transparentPaint;
	private int size = 50;
	/**
	 * Start angle in degrees; 270 is the top of the circle in Canvas arc coordinates.
	 */
	private int progressStart = 270;
	private int rotationSpeed = 1;
	private int radius;
	private float x;
	private float y;
	private int progressColor;
	private int progressSecondColor;
	/**
	 * Set only in init, to 30. It fixes the arc sweep through getProgressEnd.
	 */
	private int displayedProgress;
	/**
	 * Fraction of the device width used as the view side, overridable by styled attribute index 1.
	 */
	private float sizePercent = 0.07f;
	private Paint bmpPaint = new Paint();
	RectF rectF = new RectF();
	
	public RPProgressBar(Context context) {
		super(context);
		init();
		getAttributes(context, null);
	}

	public RPProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
		getAttributes(context, attrs);
	}

	public RPProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		getAttributes(context, attrs);
	}
	
	private void init(){
		
		//Default values
		progressColor = Color.WHITE;
		displayedProgress = 30;
		
		progressPaint = new Paint();
		progressPaint.setColor(progressColor);
		progressPaint.setStyle(Paint.Style.FILL);
		progressPaint.setAntiAlias(true);
		
		//Remaining part
		progressRemainPaint = new Paint();
		progressRemainPaint.setColor(progressColor);
		progressRemainPaint.setStyle(Paint.Style.FILL);
		progressRemainPaint.setAntiAlias(true);
		progressRemainPaint.setAlpha(125);
		
		transparentPaint = new Paint();
		transparentPaint.setColor(Color.WHITE);
		// CLEAR mode erases the pixels it covers to transparent, which hollows the disc into a
		// ring.
		transparentPaint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.CLEAR));
		transparentPaint.setAntiAlias(true);
	}
	
	private void getAttributes(Context context, AttributeSet attrs){
		if(attrs != null){
			TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RPProgressBar);
			int count = typedArray.getIndexCount();
			for(int i=0;i<count;i++){
				int attr = typedArray.getIndex(i);
				// getIndex returns styleable positions, so case 0 is the color attribute and case
				// 1 the size fraction.
				switch(attr){
				case 0:
					progressColor = typedArray.getColor(0, progressColor);
					break;
				case 1:
					sizePercent = typedArray.getFloat(1, sizePercent);
				}
			}
			typedArray.recycle();
		}
		
		progressPaint.setColor(progressColor);
		progressRemainPaint.setColor(progressColor);
		progressRemainPaint.setAlpha(125);
		
		int devWidth = RPUtility.getDeviceWidthAndHeight(getContext(), 0);
		// When the width lookup does not return a positive value, size keeps its default of 50.
		if(devWidth>0){
			size = (int) (devWidth * sizePercent);
		}
		// Forcing an even side makes radius exactly half. For example, 1080 * 0.07 = 75.6
		// truncates to 75, which becomes 76 with radius 38.
		if(size%2 != 0){
			size +=1; 
		}
		radius = size/2;
	}

	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Centers a size-by-size square in the view. Since onMeasure asks for exactly size by
		// size, x and y are normally 0.
		x = ((getWidth()/2) - radius);
		y = ((getHeight()/2) - radius);
		
		// The bitmap is rebuilt on each size change, and onDraw depends on it existing.
		canvasBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		tempCanvas = new Canvas(canvasBitmap);
	}



	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(size, size);
	}



	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Erases the previous frame from the offscreen bitmap.
		tempCanvas.drawColor(Color.WHITE,PorterDuff.Mode.CLEAR);
		
		// Ring thickness is 11% of the side: with size 76 the offset is 8, leaving a 30 px hole
		// radius.
		int offset = (int) (size*0.11);
		int progressEnd = getProgressEnd();
		
		
		rectF.set(x, y, x+size, y+size);
		tempCanvas.drawArc(rectF, progressStart, progressEnd, true, progressPaint);
		
		rectF.set(x, y, x+size, y+size);
		// A 360-degree sweep lays the half-transparent color over the whole disc.
		tempCanvas.drawArc(rectF, progressEnd, 360, true, progressRemainPaint);
		
		tempCanvas.drawCircle(x+radius, y+radius, radius-offset, transparentPaint);
		canvas.drawBitmap(canvasBitmap, 0, 0, bmpPaint);
		// The speed is picked from the angle just drawn, then applied to the next frame's start.
		setRotationSpeed(progressEnd);
		progressStart+=rotationSpeed;
		// The start angle wraps to 0 once it exceeds 360.
		if(progressStart>360){
			progressStart = 0;
		}
		if(displayedProgress<100){
			invalidate();
		}

	}
	
	/**
	 * Speed depends on the middle angle of the arc, is clamped to 2..6, then doubled. For start
	 * 270 and end 108, p = 324, (324 - 180) / 36 = 4, so the speed is 8 degrees per frame. For p =
	 * 100, (180 - 10) / 33 = 5, giving 10. When p is 0 or below, the previous speed is clamped and
	 * doubled again.
	 */
	private void setRotationSpeed(int progressEnd){
		int p = progressStart + (progressEnd/2);
		if(p>180){
			rotationSpeed = (p - 180)/36;
		}else if(p>0){
			if(p<45)
				rotationSpeed = 5;
			else if(p<90)
				rotationSpeed = 6;
			else{
				rotationSpeed = (180 - (p - 90))/33;
			}
		}
		if(rotationSpeed > 6){
			rotationSpeed = 6;
		}else if(rotationSpeed < 2){
			rotationSpeed = 2;
		}
		rotationSpeed *= 2;
	}
	private int getProgressEnd(){
		// Maps percent to degrees: 30 gives 0.3 * 360 = 108.
		return (int)(((float)displayedProgress/100)*360);
	}
	
	public int getProgressColor() {
		return progressColor;
	}

	/**
	 * This also resets the remaining-arc color to the main color, undoing any
	 * setProgressSecondColor call.
	 */
	public void setProgressColor(int progressColor) {
		this.progressColor = progressColor;
		progressPaint.setColor(progressColor);
		progressRemainPaint.setColor(progressColor);
		progressRemainPaint.setAlpha(125);
	}

	public int getProgressSecondColor() {
		return progressSecondColor;
	}

	/**
	 * Only the remaining arc changes. Alpha is reapplied because setColor overwrites it.
	 */
	public void setProgressSecondColor(int progressSecondColor) {
		this.progressSecondColor = progressSecondColor;
		progressRemainPaint.setColor(progressSecondColor);
		progressRemainPaint.setAlpha(125);		
	}
}
