package com.belrinia.network;

import android.graphics.Bitmap;
import android.widget.ImageView.ScaleType;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;

import java.util.Map;

/**
 * Volley's image loader, with image requests that carry headers (RPUtility.getHeader): the app's
 * pictures are served to signed-in users.
 */
public class HeaderImageLoader extends ImageLoader {

    private final RequestQueue queue;
    private final ImageCache cache;
    private final Map<String, String> headers;

    public HeaderImageLoader(RequestQueue queue, ImageCache cache) {
        this(queue, cache, null);
    }

    private HeaderImageLoader(RequestQueue queue, ImageCache cache, Map<String, String> headers) {
        super(queue, cache);
        this.queue = queue;
        this.cache = cache;
        this.headers = headers;
    }

    /** A loader on the same queue and cache whose requests send the given headers. */
    public HeaderImageLoader withHeaders(Map<String, String> headers) {
        return new HeaderImageLoader(queue, cache, headers);
    }

    public ImageContainer get(String requestUrl, ImageListener listener, Map<String, String> headers) {
        return withHeaders(headers).get(requestUrl, listener);
    }

    /** Hands the headers on to the image views' loads when the loader is one of these. */
    public static ImageLoader withHeaders(ImageLoader loader, Map<String, String> headers) {
        return loader instanceof HeaderImageLoader ? ((HeaderImageLoader) loader).withHeaders(headers) : loader;
    }

    @Override
    protected Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight,
                                               ScaleType scaleType, final String cacheKey) {
        return new ImageRequest(requestUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                onGetImageSuccess(cacheKey, response);
            }
        }, maxWidth, maxHeight, scaleType, Bitmap.Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onGetImageError(cacheKey, error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers != null ? headers : super.getHeaders();
            }
        };
    }
}
