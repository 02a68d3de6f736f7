/*
 * Image view whose height is a fraction of a width shared by all instances through a static field,
 * drawing its bitmap center-cropped to the measured size with rounded corners. init computes the
 * height once per construction, onMeasure applies it, and onDraw rebuilds the rounded bitmap on
 * every draw.
 */
package com.belrinia.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.belrinia.R;
import com.belrinia.utility.RPImageHelper;

public class RPRoundedCornerCustomCardView extends ImageView {

	private int imageSize = 50;
	private float imageSizePrecentage = 0.25f;
	/**
	 * This is read only when an instance is constructed, so it must be set before views are
	 * inflated. At the default 0 the height is 0; with 600 and the default fraction 0.25 the
	 * height is 150 pixels.
	 */
	public static int fragmentWidth = 0;

	public RPRoundedCornerCustomCardView(Context context) {
		super(context);
		init(null);
	}

	public RPRoundedCornerCustomCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public RPRoundedCornerCustomCardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		BitmapDrawable mDrawable = (BitmapDrawable) getDrawable();
		Bitmap mScaledBitmap = null;
		if (mDrawable == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		Bitmap b = mDrawable.getBitmap();
		int w = getMeasuredWidth(), h = getMeasuredHeight();

		// The bitmap is cropped only when its size differs from the measured size; a matching
		// bitmap is used as is before corner rounding.
		if( w == b.getWidth() && h == b.getHeight()){
			mScaledBitmap =  b;
		}
		else
			mScaledBitmap = ThumbnailUtils.extractThumbnail(b, w, h);
	
		Bitmap mBitmap = null;
		mBitmap = RPImageHelper.getRoundedCornerBitmap(mScaledBitmap, 10, getContext());
		
		canvas.drawBitmap(mBitmap, 0, 0, null);
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void init(AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.RPRectangleImageView);
			imageSizePrecentage = a.getFloat(0, 0.25f);
			a.recycle();
		}
		
		imageSize = getImageSize(fragmentWidth, imageSizePrecentage);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			setMeasuredDimension(widthMeasureSpec, imageSize);
		} catch (Exception e) {			
			e.printStackTrace();
		} 
	}

	private int getImageSize(int width, float sizeP){		
		return (int) (width * sizeP);
	}

}
