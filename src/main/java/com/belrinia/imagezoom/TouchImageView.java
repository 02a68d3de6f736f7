package com.belrinia.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.belrinia.network.HeaderImageLoader;

import java.util.Map;

/**
 * Network image view whose picture can be pinch-zoomed and moved (PhotoViewAttacher). Loading by
 * URL with request headers and showing a local bitmap.
 */
public class TouchImageView extends NetworkImageView {

	public TouchImageView(Context context) {
		super(context);
		new PhotoViewAttacher(this);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		new PhotoViewAttacher(this);
	}

	public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		new PhotoViewAttacher(this);
	}

	/** Loads the picture with the given request headers (RPUtility.getHeader). */
	public void setImageUrl(String url, ImageLoader imageLoader, Map<String, String> headers) {
		setImageUrl(url, HeaderImageLoader.withHeaders(imageLoader, headers));
	}

	/** Shows a picture from this device instead of one by URL; later layouts keep it. */
	public void setLocalImageBitmap(Bitmap bitmap) {
		setImageUrl(null, null);
		setDefaultImageBitmap(bitmap);
	}
}
