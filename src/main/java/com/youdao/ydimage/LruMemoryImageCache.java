package com.youdao.ydimage;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;

/**
 * Process-wide bitmap memory cache for the image loader, bounded by total bitmap bytes rather than
 * entry count.
 */
public class LruMemoryImageCache implements ImageLoader.ImageCache {

    /**
     * Lazily created through the holder class, so the cache is built on first use without explicit
     * locking.
     */
    public static final LruMemoryImageCache getInstance() {
        return YDImageCacheHolder.INSTANCE;
    }


    private LruMemoryImageCache() {
        // Get max available VM memory in bytes, exceeding this amount will throw an
        // OutOfMemory exception.
        final long maxMemory = Runtime.getRuntime().maxMemory();

        // Use 1/8th of the available memory for this memory cache.
        final int maxSize = (int) (maxMemory / 8);

        if (mMemoryCache == null) {
            mMemoryCache = new LruCache<String, Bitmap>(maxSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in bytes rather than number
                    // of items.
                    return bitmap.getRowBytes() * bitmap.getHeight();
                }
            };
        }
    }


    /**
     * Static and public, so it is shared and assigned by the first instance; the null check in the
     * constructor keeps a second instance from replacing it.
     */
    public static LruCache<String, Bitmap> mMemoryCache = null;


    @Override
    public Bitmap getBitmap(String url) {

        final Bitmap memValue = mMemoryCache.get(url);
        // Recycled bitmaps are treated as misses, since drawing them would fail.
        if (memValue != null && !memValue.isRecycled()) {
            VolleyLog.d("%s", "Memory cache hit");
            return memValue;
        }

        return null;
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {

        mMemoryCache.put(url, bitmap);

    }



    private static class YDImageCacheHolder {

        private static final LruMemoryImageCache INSTANCE = new LruMemoryImageCache();

    }
}
