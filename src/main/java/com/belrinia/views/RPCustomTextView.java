/*
 * A TextView subclass that keeps the three standard view constructors and runs a private setup
 * hook after each one, but not in layout editor previews.
 */
package com.belrinia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class RPCustomTextView extends TextView {

	public RPCustomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// isInEditMode returns true only in the layout editor, so the hook is skipped there.
		if(!isInEditMode()) {
			initUI();
		}
	}

	public RPCustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(!isInEditMode()) {
			initUI();
		}
	}

	public RPCustomTextView(Context context) {
		super(context);
		if(!isInEditMode()) {
			initUI();
		}
	}
	
	private void initUI(){
	
	}
}
