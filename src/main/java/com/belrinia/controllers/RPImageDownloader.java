/*
 * Wraps a HeaderImageLoader so that an image request with extra headers reports its outcome to one
 * ImageDownloadCompleteListener, tagged with a caller-supplied object. downloadImage returns at
 * once whatever bitmap the returned container holds, and it later pushes the result through the
 * listener. The listener field is read each time a callback fires, so removing the listener first
 * suppresses any later callbacks.
 */
package com.belrinia.controllers;

import android.graphics.Bitmap;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.belrinia.network.HeaderImageLoader;

import java.util.Map;

public class RPImageDownloader {
    private HeaderImageLoader mImageLoader;
    private ImageDownloadCompleteListener imageDownloadCompleteListener = null;

    public RPImageDownloader(HeaderImageLoader imageLoader) {
        setmImageLoader(imageLoader);
    }

    //callOnResponseInImmediate: if we don't want to call onResponse during Immediate callback

    public Bitmap downloadImage(String URL, Map<String, String> header, final Object tag, final boolean callOnResponseInImmediate){
        ImageLoader.ImageContainer newContainer = mImageLoader.get(URL, new ImageLoader.ImageListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				// A failed request still reaches the listener, with a null bitmap and the same
				// tag.
				if (imageDownloadCompleteListener != null) {
	                imageDownloadCompleteListener.onImageDownloadCompleteCallback(null, tag);
	            }
			}
			
			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				 // An immediate callback, made before the request has finished, is forwarded only
				 // when callOnResponseInImmediate is true; for example, with false only the later
				 // result reaches the listener.
				 if (!isImmediate || callOnResponseInImmediate) {
		                if (imageDownloadCompleteListener != null) {
		                    imageDownloadCompleteListener.onImageDownloadCompleteCallback(response.getBitmap(), tag);
		                }
		            }
			}
		},header);
        return newContainer.getBitmap();
    }

    public void setmImageLoader(HeaderImageLoader mImageLoader) {
        this.mImageLoader = mImageLoader;
    }

    public void setImageDownloadCompleteListener(ImageDownloadCompleteListener imageDownloadCompleteListener) {
        this.imageDownloadCompleteListener = imageDownloadCompleteListener;
    }

    public void removeDownloadCompleteListener() {
        this.imageDownloadCompleteListener = null;
    }

    public interface ImageDownloadCompleteListener {
        public void onImageDownloadCompleteCallback(Bitmap bitmap, Object tag);
    }
}
