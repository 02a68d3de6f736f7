/*
 * Progress bar that tints its indeterminate drawable once, at construction, with a colour
 * resource.
 */
package com.belrinia.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.belrinia.R;

public class RPCustomProgressBar extends ProgressBar {

    public RPCustomProgressBar(Context context) {
        super(context);
        initUI();
    }

    public RPCustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI();
    }

    public RPCustomProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initUI();
    }

    private void initUI() {
        // MULTIPLY scales each channel of the drawable by the resource colour, so the result can
        // only keep or darken the original. A drawable set later is not tinted.
        getIndeterminateDrawable().setColorFilter(
                getResources().getColor(R.color.CCWhite), PorterDuff.Mode.MULTIPLY);
    }
}
