package com.selvilia.image;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.util.LruCache;

import java.util.HashMap;

/**
 * A memory cache of decoded bitmaps, one per unique name, kept for the life of the process so
 * that activities coming back (or turned) find their images again.
 */
public class ImageCache {
    private static final HashMap<String, ImageCache> sCaches = new HashMap<String, ImageCache>();

    private final LruCache<String, Bitmap> mMemoryCache;

    public static class ImageCacheParams {
        public String uniqueName;
        public long diskCacheSize = 10 * 1024 * 1024;

        public ImageCacheParams(String uniqueName) {
            this.uniqueName = uniqueName;
        }
    }

    private ImageCache() {
        // each named cache may use an eighth of the heap, counted in bytes
        mMemoryCache = new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    }

    public static ImageCache findOrCreateCache(FragmentActivity activity, String uniqueName) {
        return findOrCreateCache(activity, new ImageCacheParams(uniqueName));
    }

    public static synchronized ImageCache findOrCreateCache(FragmentActivity activity, ImageCacheParams cacheParams) {
        ImageCache cache = sCaches.get(cacheParams.uniqueName);
        if (cache == null) {
            cache = new ImageCache();
            sCaches.put(cacheParams.uniqueName, cache);
        }
        return cache;
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (key != null && bitmap != null)
            mMemoryCache.put(key, bitmap);
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }
}
