/*
 * Draws a small white circle with a bold green count, showing "9+" for counts over 9, sized from
 * the screen. init computes a square side of 5% of the smaller screen side, with text 60% of that,
 * builds both paints and sets the count to "0". setText stores the string and posts a redraw.
 * onDraw parses the string as an integer on each draw. fadeOut fades the badge out over 300 ms and
 * then makes it invisible, showing short toasts along the way.
 */
package com.belrinia.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Toast;

import com.belrinia.R;

public class RPNotificationCountView extends View {
	
	/**
	 * Both defaults are replaced in init by screen-derived values.
	 */
	private int viewSize=6;
	private Paint paintBg = null;
	private Paint paintText = null;
	private float textSize=5.0f;
	private String text = null;
	
	public RPNotificationCountView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public RPNotificationCountView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public RPNotificationCountView(Context context) {
		super(context);
		init();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void init(){
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
			Point size = new Point();
		    display.getSize(size);
		    int deviceWidth = size.x;
		    int deviceHeight = size.y;
		    // For 1080x1920 the view is 54 px square, with 32.4 px text.
		    viewSize = getPreferredViewSize(deviceWidth, deviceHeight);
		}else{
			viewSize = getPreferredViewSize(display.getWidth(), display.getHeight());
		}
		textSize = (float) (viewSize*0.6);
		paintBg = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintBg.setColor(Color.WHITE);
		
		paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintText.setColor(getResources().getColor(R.color.card_green));
		paintText.setTextAlign(Paint.Align.CENTER);
		paintText.setTextSize(textSize);
		paintText.setFakeBoldText(true);
		
		// Starts the badge at zero and schedules a redraw.
		setText("0");
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The view is always viewSize square, whatever the parent's measure specs.
		setMeasuredDimension(viewSize, viewSize);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawCircle(getWidth()/2, getHeight()/2, getWidth()/2, paintBg);
		String text = String.valueOf(0);
		if(getText()!=null){
			text = getText();
		}
		// The text must parse as a decimal integer or onDraw throws NumberFormatException. Values
		// from 10 up show "9+", and negative values are drawn as they are.
		if(Integer.parseInt(text) > 9){
			text="9+";
		}
		// Moving the baseline a third of the text size below the center puts the digits near the
		// middle of the circle.
		canvas.drawText(text, getWidth()/2, (getHeight()/2.0f) + (textSize/3), paintText);
	}
	
	private int getPreferredViewSize(int screenWidth, int screenHeight){
		int viewSize = 0;
		int size = Math.min(screenHeight, screenWidth);
		viewSize = (int) (size*0.05);
		return viewSize;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
		// postInvalidate queues a redraw and can be called from a non-UI thread.
		postInvalidate();
	}
	
	/**
	 * Acts only when the view is VISIBLE. The end state is INVISIBLE, not GONE, so the badge keeps
	 * its layout space.
	 */
	public void fadeOut(){
		
		if(getVisibility() == View.VISIBLE){
			
			Toast.makeText(getContext(), "Starting to fadeout ", Toast.LENGTH_SHORT).show();

			
			AlphaAnimation animation = new AlphaAnimation(1.0f,0.0f);
			animation.setDuration(300);
			startAnimation(animation);
			animation.start();
			animation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					try{
						Toast.makeText(getContext(), "Setting Invisible ", Toast.LENGTH_SHORT).show();
						setVisibility(View.INVISIBLE);
					}catch(Exception e){
						Toast.makeText(getContext(), "Exception ", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			});
		}else{
			Toast.makeText(getContext(), "View not Visible", Toast.LENGTH_SHORT).show();
		}
		
	}
}
