/*
 * Radio button whose height is forced to follow its width in the proportions of a drawable
 * resource. init reads that drawable's pixel size once per instance, and onMeasure applies the
 * resulting ratio.
 */
package com.belrinia.views;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;

import com.belrinia.R;

public class RPCustomRadioButton extends RadioButton {

    /**
     * Height-to-width ratio. This default stays if reading the drawable fails.
     */
    private float STRETCH_FIX_RATIO = .664f;

    public RPCustomRadioButton(Context context) {
        super(context);
        init();
    }

    public RPCustomRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RPCustomRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes only the image header, filling outWidth and outHeight without building the
            // bitmap.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(), R.drawable.notification_card_tab, options);
            int imageHeight = options.outHeight;
            int imageWidth = options.outWidth;
            // An image 300 px wide and 100 px high gives 100 / 300, about 0.33.
            STRETCH_FIX_RATIO = ((float) imageHeight) / imageWidth;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is always width times the ratio, measured exactly whatever the parent's height
        // spec: 300 px wide at 0.664 gives 199 px.
        int w = View.MeasureSpec.getSize(widthMeasureSpec);
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(
                (int) (w * STRETCH_FIX_RATIO), View.MeasureSpec.EXACTLY));
    }
}
