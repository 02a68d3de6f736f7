/*
 * A RelativeLayout that always measures as a square with side 65% of
 * RPUtility.getDeviceWidthAndHeight(getContext(), 0), whatever its parent asks for.
 */
package com.belrinia.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.belrinia.utility.RPUtility;

public class RPSquareRelativeLayout extends RelativeLayout {

	public RPSquareRelativeLayout(Context context) {
		super(context);
	}

	public RPSquareRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RPSquareRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Example: a value of 1080 gives w = 702, and both specs become EXACTLY 702 so the
		// children are laid out inside a 702x702 square.
		int w = (int) (RPUtility.getDeviceWidthAndHeight(getContext(), 0) * 0.65f);
		super.onMeasure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY));
	}

}
