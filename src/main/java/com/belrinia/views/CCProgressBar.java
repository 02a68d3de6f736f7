/*
 * Tints the indeterminate spinner of a stock ProgressBar with the card_grey color resource. Each
 * of the three constructors runs the same tinting step right after the framework constructor.
 */
package com.belrinia.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.belrinia.R;

public class CCProgressBar extends ProgressBar {
	public CCProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initUI();
    }

    public CCProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI();
    }

    public CCProgressBar(Context context) {
        super(context);
        initUI();
    }

    private void initUI() {
        // The tint is skipped when the view is drawn in the layout editor's edit mode. MULTIPLY
        // multiplies each pixel of the drawable by the grey.
        if (!isInEditMode()) {
        	getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.card_grey), android.graphics.PorterDuff.Mode.MULTIPLY);
        }
    }
	

}
