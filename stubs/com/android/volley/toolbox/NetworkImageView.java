// Stands in for Volley's com.android.volley.toolbox.NetworkImageView (Volley 1.2.1 is in the build): the
// code was written against a Volley whose NetworkImageView sends request headers with the image request
// (setImageUrl(String, ImageLoader, Map)) and can show a local bitmap (setLocalImageBitmap), which no
// released Volley has. Written here from Volley's documented behaviour, with only the members the code
// uses; compiled into target/classes it replaces the AAR's class.
// The image is loaded once the view has a size (at layout): the default image (resource, else bitmap)
// while it loads or when there is no URL, the error image when the load fails. A local bitmap stays until a URL is set again.
package com.android.volley.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.VolleyError;

import java.util.Map;

public class NetworkImageView extends ImageView {

    private String url;
    private Map<String, String> headers;
    private boolean showsLocalImage;
    private int defaultImageId;
    private Bitmap defaultImageBitmap;
    private int errorImageId;
    private ImageLoader imageLoader;
    private ImageLoader.ImageContainer imageContainer;

    public NetworkImageView(Context context) {
        this(context, null);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImageUrl(String url, ImageLoader imageLoader) {
        setImageUrl(url, imageLoader, null);
    }

    public void setImageUrl(String url, ImageLoader imageLoader, Map<String, String> headers) {
        this.url = url;
        this.imageLoader = imageLoader;
        this.headers = headers;
        showsLocalImage = false;
        loadImageIfNecessary(false);
    }

    /**
     * Shows the given bitmap instead of a loaded one; a pending load is cancelled.
     */
    public void setLocalImageBitmap(Bitmap bitmap) {
        url = null;
        showsLocalImage = true;
        cancelLoad();
        setImageBitmap(bitmap);
    }

    public void setDefaultImageResId(int defaultImage) {
        defaultImageId = defaultImage;
    }

    public void setDefaultImageBitmap(Bitmap defaultImage) {
        defaultImageBitmap = defaultImage;
    }

    public void setErrorImageResId(int errorImage) {
        errorImageId = errorImage;
    }

    private void loadImageIfNecessary(final boolean isInLayoutPass) {
        ViewGroup.LayoutParams params = getLayoutParams();
        boolean wrapWidth = params != null && params.width == ViewGroup.LayoutParams.WRAP_CONTENT;
        boolean wrapHeight = params != null && params.height == ViewGroup.LayoutParams.WRAP_CONTENT;
        if (getWidth() == 0 && getHeight() == 0 && !(wrapWidth && wrapHeight)) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            if (!showsLocalImage) {
                cancelLoad();
                showDefaultImage();
            }
            return;
        }
        if (imageContainer != null) {
            if (url.equals(imageContainer.getRequestUrl())) {
                return;
            }
            cancelLoad();
            showDefaultImage();
        }
        imageContainer = imageLoader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (errorImageId != 0) {
                    setImageResource(errorImageId);
                }
            }

            @Override
            public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
                // No image change inside a layout pass: it is posted to run after it.
                if (isImmediate && isInLayoutPass) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            onResponse(response, false);
                        }
                    });
                    return;
                }
                if (response.getBitmap() != null) {
                    setImageBitmap(response.getBitmap());
                } else {
                    showDefaultImage();
                }
            }
        }, wrapWidth ? 0 : getWidth(), wrapHeight ? 0 : getHeight(), getScaleType(), headers);
    }

    private void cancelLoad() {
        if (imageContainer != null) {
            imageContainer.cancelRequest();
            imageContainer = null;
        }
    }

    private void showDefaultImage() {
        if (defaultImageId != 0) {
            setImageResource(defaultImageId);
        } else {
            setImageBitmap(defaultImageBitmap);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        loadImageIfNecessary(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (imageContainer != null) {
            cancelLoad();
            setImageBitmap(null);
        }
        super.onDetachedFromWindow();
    }
}
