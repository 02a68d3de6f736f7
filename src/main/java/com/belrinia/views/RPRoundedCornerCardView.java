/*
 * Image view that draws its bitmap cropped to the view's size with rounded corners, at a fixed
 * height set as a fraction of the display width. init computes the height once, onMeasure applies
 * it, and onDraw crops, rounds and draws the current bitmap on every frame.
 */
package com.belrinia.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import com.belrinia.R;
import com.belrinia.utility.RPImageHelper;

public class RPRoundedCornerCardView extends ImageView {

	private int imageSize = 50;
	private float imageSizePrecentage = 0.25f;

	public RPRoundedCornerCardView(Context context) {
		super(context);
		init(null);
	}

	public RPRoundedCornerCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public RPRoundedCornerCardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The drawable is cast to BitmapDrawable, so only bitmap drawables are supported. An unset
		// drawable, or a view not yet laid out, draws nothing.
		BitmapDrawable mDrawable = (BitmapDrawable) getDrawable();
		Bitmap mScaledBitmap = null;
		if (mDrawable == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		Bitmap b = mDrawable.getBitmap();
		int w = getMeasuredWidth(), h = getMeasuredHeight();
		if (b != null) {
			// The bitmap is center-cropped to the measured size only when the sizes differ, so a
			// 300 x 270 bitmap in a 300 x 270 view is used as is.
			if (w != b.getWidth() || h != b.getHeight()) {
				mScaledBitmap = ThumbnailUtils.extractThumbnail(b, w, h);
			} 
			else {
				mScaledBitmap = b;
			}
		}
		Bitmap mBitmap = null;
		if (mScaledBitmap != null) {
			// The helper rounds the corners with radius 10, and the result is drawn at the view's
			// origin in place of ImageView's own drawing.
			mBitmap = RPImageHelper.getRoundedCornerBitmap(mScaledBitmap, 10, getContext());
		}
		if (mBitmap != null) {
			canvas.drawBitmap(mBitmap, 0, 0, null);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void init(AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.RPRectangleImageView);
			imageSizePrecentage = a.getFloat(0, 0.25f);
			a.recycle();
		}
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (Build.VERSION.SDK_INT >= 13) {
			Point size = new Point();
			display.getSize(size);
			// The height is the display width times the fraction: a 1080-pixel-wide display with
			// the default 0.25 gives 270 pixels.
			imageSize = getImageSize(size.x, imageSizePrecentage);
		}
		else{
			imageSize = getImageSize(display.getWidth(), imageSizePrecentage);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			setMeasuredDimension(widthMeasureSpec, imageSize);
		} catch (Exception e) {			
			e.printStackTrace();
		} 
	}

	private int getImageSize(int height, float sizeP){		
		return (int) (height * sizeP);
	}

}
