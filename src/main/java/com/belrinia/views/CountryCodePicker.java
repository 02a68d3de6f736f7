package com.belrinia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Host view of the country code picker; CountryCodeDialog opens its dialog from this view's
 * context.
 */
public class CountryCodePicker extends RelativeLayout {

    public CountryCodePicker(Context context) {
        super(context);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
