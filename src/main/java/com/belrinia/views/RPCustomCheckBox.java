/*
 * Check box that swaps in a font from the app's assets at normal style, except while drawn in the
 * layout editor.
 */
package com.belrinia.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class RPCustomCheckBox extends CheckBox {

    public RPCustomCheckBox(Context context) {
        super(context);
        // Skipped in the layout editor, where the view is previewed without loading the asset
        // font, so the preview shows the default typeface.
        if (!isInEditMode()) {
            initUI();
        }
    }

    public RPCustomCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            initUI();
        }
    }

    public RPCustomCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            initUI();
        }
    }

    private void initUI() {
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/futura-normal.ttf");
        setTypeface(typeface, Typeface.NORMAL);
    }
}
