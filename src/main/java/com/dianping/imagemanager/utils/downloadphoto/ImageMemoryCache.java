package com.dianping.imagemanager.utils.downloadphoto;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmaps kept in memory by key. The cache is bounded by the bitmaps' byte size (an eighth of the
 * VM's maximum heap); the least recently used bitmap leaves first.
 */
public class ImageMemoryCache {

    private static final int MAX_BYTES = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8);

    private static class ImageMemoryCacheInnerClass {
        static final ImageMemoryCache INSTANCE = new ImageMemoryCache();
    }

    public static ImageMemoryCache getInstance() {
        return ImageMemoryCacheInnerClass.INSTANCE;
    }

    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(MAX_BYTES) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private ImageMemoryCache() {
    }

    /**
     * Null when the key is null or not cached.
     */
    public Bitmap get(String key) {
        return key == null ? null : cache.get(key);
    }

    /**
     * A null key or bitmap is ignored.
     */
    public void put(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            cache.put(key, bitmap);
        }
    }

    public void clear() {
        cache.evictAll();
    }
}
