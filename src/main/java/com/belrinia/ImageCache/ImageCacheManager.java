package com.belrinia.ImageCache;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * Process-wide image cache behind a Volley ImageLoader. init builds the loader once; the memory
 * cache is bounded by the given size in bytes.
 */
public class ImageCacheManager {

    public enum CacheType {
        MEMORY
    }

    private static ImageCacheManager instance;

    private ImageLoader imageLoader;
    private ImageLoader.ImageCache imageCache;

    private ImageCacheManager() {
    }

    public static synchronized ImageCacheManager getInstance() {
        if (instance == null) {
            instance = new ImageCacheManager();
        }
        return instance;
    }

    /**
     * uniqueName, compressFormat and quality describe a disk cache; with CacheType.MEMORY only
     * cacheSize is used.
     */
    public void init(Context context, String uniqueName, int cacheSize,
                     Bitmap.CompressFormat compressFormat, int quality, CacheType type) {
        if (imageLoader != null) {
            return;
        }
        switch (type) {
            case MEMORY:
            default:
                imageCache = new BitmapLruImageCache(cacheSize);
                break;
        }
        imageLoader = new ImageLoader(Volley.newRequestQueue(context.getApplicationContext()), imageCache);
    }

    private static class BitmapLruImageCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

        BitmapLruImageCache(int maxSizeBytes) {
            super(maxSizeBytes);
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getRowBytes() * value.getHeight();
        }

        @Override
        public Bitmap getBitmap(String url) {
            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }
    }
}
