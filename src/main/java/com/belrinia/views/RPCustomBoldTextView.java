/*
 * Text view that sets a font loaded from the app's assets, with bold style requested, in every
 * constructor.
 */
package com.belrinia.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class RPCustomBoldTextView extends TextView {

	public RPCustomBoldTextView(Context context) {
		super(context);
		initUI();
	}

	public RPCustomBoldTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initUI();
	}

	public RPCustomBoldTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initUI();
	}

	private void initUI() {		
		// A new Typeface is created from the asset for each instance, and BOLD is applied as the
		// style on top of it.
		Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/futura-normal.ttf");
		setTypeface(typeface, Typeface.BOLD);
	}
}
