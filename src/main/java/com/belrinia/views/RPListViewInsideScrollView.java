/*
 * A ListView that can scroll inside a ScrollView. On a press it walks up the parent chain to the
 * nearest ScrollView and asks it to stop intercepting touches, so the list gets the drag. On
 * release it lets the ScrollView intercept again. Every event is still passed to the normal
 * ListView handling.
 */
package com.belrinia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.ListView;
import android.widget.ScrollView;

public class RPListViewInsideScrollView extends ListView{

	public RPListViewInsideScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public RPListViewInsideScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RPListViewInsideScrollView(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try{
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				ViewParent parent = getParent();
	            // The walk stops at the first ScrollView ancestor or at the top of the hierarchy.
	            // With no ScrollView, parent ends null and nothing is requested.
	            for(;;){
	                if(parent instanceof ScrollView || parent == null){
	                    break;
	                }
	                parent = (ViewParent) parent.getParent();
	            }
	            if(parent != null){
	                parent.requestDisallowInterceptTouchEvent(true);
	            }
	        }
	        // Releasing on up returns control of later gestures to the ScrollView.
	        if (ev.getAction() == MotionEvent.ACTION_UP) {
	                ViewParent parent = getParent();
	            for(;;){
	                if(parent instanceof ScrollView || parent == null){
	                    break;
	                }
	                parent = (ViewParent) parent.getParent();
	            }
	            if(parent != null){
	                parent.requestDisallowInterceptTouchEvent(false);
	            }
	        }
		}catch(Exception e){
			e.printStackTrace();
		}
		// The base ListView always handles the event, even if the parent walk threw.
		return super.onTouchEvent(ev);
	}	

}
