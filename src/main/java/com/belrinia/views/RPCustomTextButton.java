/*
 * A Button subclass that keeps the three standard view constructors and runs a private setup hook
 * after each one, but not during layout editor previews.
 */
package com.belrinia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class RPCustomTextButton extends Button {

	public RPCustomTextButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		// isInEditMode returns true when the layout editor renders the view, so the hook runs only
		// on a device.
		if(!isInEditMode()) {
			initUI();
		}
	}

	public RPCustomTextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(!isInEditMode()) {
			initUI();
		}
	}

	public RPCustomTextButton(Context context) {
		super(context);
		if(!isInEditMode()) {
			initUI();
		}
	}
	
	private void initUI(){
	
	}
}
