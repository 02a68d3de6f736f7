/*
 * Draws a fixed-size square view holding a green filled circle with white centered text, a font
 * from the app's assets, and a caption from the first styled attribute. The constructors pass
 * their AttributeSet to initUI, which reads the caption and computes the size once. The size is
 * 20% of the smaller screen side, and the text size is 20% of that. onMeasure and onDraw then use
 * these stored values and ignore layout constraints.
 */
package com.belrinia.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.belrinia.R;

public class RPExchangeAcceptView extends View {

	/**
	 * The default of 50 is always replaced in initUI, by 100 in the editor or by a screen-derived
	 * size.
	 */
	private int viewSize=50;
	private Paint paintBg = null;
	private String text = "Button text";
	private float textSize=0.0f;
	
	public RPExchangeAcceptView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initUI(attrs);
	}

	public RPExchangeAcceptView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initUI(attrs);
	}
	
	public RPExchangeAcceptView(Context context) {
		super(context);
		initUI(null);
	}
	
	private void initUI(AttributeSet attributeSet){
		
		//Get text from attributes
		if(attributeSet!=null){
			TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet,R.styleable.RPExchangeAcceptView);
			
			// Index 0 is the first entry of the RPExchangeAcceptView styleable. A missing
			// attribute yields null, which keeps the default caption.
			String attrText = typedArray.getString(0);
			if(attrText != null){
				text = attrText;
			}
			typedArray.recycle();
		}
		// The editor preview uses a fixed 100 px.
		if(isInEditMode()){
			viewSize = 100;
		}else{
			WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			// Display.getSize exists from API 13, so older devices use the deprecated getWidth and
			// getHeight.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
			
				Point size = new Point();
			    display.getSize(size);
			    int deviceWidth = size.x;
			    int deviceHeight = size.y;
			    
			    viewSize = getPreferedViewSize(deviceWidth, deviceHeight);
			}else{
				viewSize = getPreferedViewSize(display.getWidth(), display.getHeight());
			}
		}
		// For a 216 px view, the text size is 43.2 px.
		textSize = (float) (viewSize*0.2);
		
		paintBg = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintBg.setTextSize(textSize);
		paintBg.setTextAlign(Paint.Align.CENTER);
		
		//Setting font
		Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/futura-normal.ttf");
		paintBg.setTypeface(typeface);
	}
	
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try{
			// Both measure specs are ignored, so the view is always viewSize square, whatever its
			// layout params ask.
			setMeasuredDimension(viewSize, viewSize);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paintBg.setColor(getResources().getColor(R.color.BaseGreen));
		canvas.drawCircle(viewSize/2, viewSize/2, viewSize/2, paintBg);
		
		paintBg.setColor(getResources().getColor(R.color.CCWhite));
		// Text is center-aligned by the paint, and the baseline is moved half a text size below
		// the center so the glyphs sit roughly in the middle.
		canvas.drawText(text, viewSize/2, (viewSize/2) + (textSize/2), paintBg);
	}
	
	/**
	 * Returns 20% of the smaller screen side, truncated. For 1080x1920, min is 1080 and the result
	 * is 216.
	 */
	private int getPreferedViewSize(int screenWidth, int screenHeight){
		int viewSize = 0;
		int size = Math.min(screenHeight, screenWidth);
		viewSize = (int) (size*0.2);
		return viewSize;
	}

}
