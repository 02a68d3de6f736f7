/*
 * A text view that scrolls its own text and stops the nearest enclosing ScrollView from taking
 * over the gesture while a finger is down. On ACTION_DOWN it walks up the parent chain and
 * disallows interception; on ACTION_UP it allows it again. Every event is then passed to the
 * normal TextView handling.
 */
package com.belrinia.views;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.ScrollView;

public class RPScrollableTextView extends RPCustomTextView {
	
	public RPScrollableTextView(Context context) {
        super(context);
        init();
    }

    public RPScrollableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RPScrollableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

	 private void init(){
	     // ScrollingMovementMethod lets the text scroll within the view's own bounds instead of
	     // growing it.
	     setMovementMethod(new ScrollingMovementMethod());
	 }
	 
	 
	 @Override
	public boolean onTouchEvent(MotionEvent ev) {
		try{
	        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
	        	ViewParent vv = getParent();
	        	// Stops at the first ScrollView ancestor, or at null above the root; when there is
	        	// no ScrollView, no request is made.
	        	while(!(vv instanceof ScrollView) && vv != null){
	        		vv = vv.getParent();
	        	}
	        	if(vv != null){
	        		vv.requestDisallowInterceptTouchEvent(true);
	        	}
	            Log.i("CC", "RPScrollableTextView onTouchEvent ACTION_DOWN");
	        }
	        if (ev.getAction() == MotionEvent.ACTION_UP) {
	        	ViewParent vv = getParent();
	        	while(!(vv instanceof ScrollView) && vv != null){
	        		vv = vv.getParent();
	        	}
	        	if(vv != null){
	        		vv.requestDisallowInterceptTouchEvent(false);
	        	}
	            Log.i("CC", "RPScrollableTextView onTouchEvent ACTION_UP");
	        }
		}catch(Exception e){
			e.printStackTrace();
		}
        // Reached for every event, even after an exception, so the movement method always gets the
        // touch.
        return super.onTouchEvent(ev);
	 }
}
