package com.belrinia.imagezoom;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * Network image view whose picture can be pinch-zoomed and moved (PhotoViewAttacher). Loading by
 * URL with request headers and showing a local bitmap come from NetworkImageView.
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
}
