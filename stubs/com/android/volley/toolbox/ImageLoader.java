// Stands in for Volley's com.android.volley.toolbox.ImageLoader (Volley 1.2.1 is in the build): the code
// was written against a Volley whose image requests carry request headers (get(String, ImageListener,
// Map)), which no released Volley has. Written here from Volley's documented behaviour, with only the
// members the code and NetworkImageView use; compiled into target/classes it replaces the AAR's class.
// Bitmaps are looked up in the ImageCache first (listener.onResponse(container, true) with the bitmap);
// otherwise the listener hears onResponse(container, true) with no bitmap at once, and later, on the main
// thread, onResponse(container, false) with the bitmap (then kept in the cache) or onErrorResponse.
// Requests for the same URL, size and scale type share one network request.
package com.android.volley.toolbox;

import android.graphics.Bitmap;
import android.widget.ImageView.ScaleType;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageLoader {

    private final RequestQueue requestQueue;
    private final ImageCache cache;
    private final Map<String, InFlight> inFlight = new HashMap<>();

    public ImageLoader(RequestQueue queue, ImageCache imageCache) {
        requestQueue = queue;
        cache = imageCache;
    }

    public ImageContainer get(String requestUrl, ImageListener listener) {
        return get(requestUrl, listener, 0, 0, ScaleType.CENTER_INSIDE, null);
    }

    public ImageContainer get(String requestUrl, ImageListener listener, Map<String, String> headers) {
        return get(requestUrl, listener, 0, 0, ScaleType.CENTER_INSIDE, headers);
    }

    public ImageContainer get(String requestUrl, ImageListener listener, int maxWidth, int maxHeight) {
        return get(requestUrl, listener, maxWidth, maxHeight, ScaleType.CENTER_INSIDE, null);
    }

    public ImageContainer get(String requestUrl, ImageListener listener, int maxWidth, int maxHeight,
                              ScaleType scaleType) {
        return get(requestUrl, listener, maxWidth, maxHeight, scaleType, null);
    }

    public ImageContainer get(String requestUrl, ImageListener listener, int maxWidth, int maxHeight,
                              ScaleType scaleType, final Map<String, String> headers) {
        final String cacheKey = "#W" + maxWidth + "#H" + maxHeight + "#S" + scaleType.ordinal() + requestUrl;
        Bitmap cached = cache.getBitmap(cacheKey);
        if (cached != null) {
            ImageContainer container = new ImageContainer(cached, requestUrl, null, null);
            listener.onResponse(container, true);
            return container;
        }
        ImageContainer container = new ImageContainer(null, requestUrl, cacheKey, listener);
        listener.onResponse(container, true);
        InFlight pending = inFlight.get(cacheKey);
        if (pending == null) {
            Request<Bitmap> request = new ImageRequest(requestUrl, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap) {
                    finish(cacheKey, bitmap, null);
                }
            }, maxWidth, maxHeight, scaleType, Bitmap.Config.RGB_565, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    finish(cacheKey, null, error);
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return headers != null ? headers : super.getHeaders();
                }
            };
            pending = new InFlight(request);
            inFlight.put(cacheKey, pending);
            requestQueue.add(request);
        }
        pending.containers.add(container);
        return container;
    }

    private void finish(String cacheKey, Bitmap bitmap, VolleyError error) {
        if (bitmap != null) {
            cache.putBitmap(cacheKey, bitmap);
        }
        InFlight done = inFlight.remove(cacheKey);
        if (done == null) {
            return;
        }
        for (ImageContainer container : done.containers) {
            if (error != null) {
                container.listener.onErrorResponse(error);
            } else {
                container.bitmap = bitmap;
                container.listener.onResponse(container, false);
            }
        }
    }

    public interface ImageCache {

        Bitmap getBitmap(String url);

        void putBitmap(String url, Bitmap bitmap);
    }

    public interface ImageListener extends Response.ErrorListener {

        void onResponse(ImageContainer response, boolean isImmediate);
    }

    public class ImageContainer {

        private Bitmap bitmap;
        private final String requestUrl;
        private final String cacheKey;
        private final ImageListener listener;

        ImageContainer(Bitmap bitmap, String requestUrl, String cacheKey, ImageListener listener) {
            this.bitmap = bitmap;
            this.requestUrl = requestUrl;
            this.cacheKey = cacheKey;
            this.listener = listener;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public String getRequestUrl() {
            return requestUrl;
        }

        /**
         * This container hears nothing more; the network request is cancelled when no container
         * waits for it any longer.
         */
        public void cancelRequest() {
            InFlight pending = cacheKey != null ? inFlight.get(cacheKey) : null;
            if (pending != null && pending.containers.remove(this) && pending.containers.isEmpty()) {
                pending.request.cancel();
                inFlight.remove(cacheKey);
            }
        }
    }

    private static class InFlight {
        final Request<?> request;
        final List<ImageContainer> containers = new ArrayList<>();

        InFlight(Request<?> request) {
            this.request = request;
        }
    }
}
