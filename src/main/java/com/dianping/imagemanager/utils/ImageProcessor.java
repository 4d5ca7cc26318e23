package com.dianping.imagemanager.utils;

import android.graphics.Bitmap;

/**
 * Post-processing applied to a decoded image before it is handed out (e.g. rounding). The tag
 * tells processed versions apart in the memory cache.
 */
public interface ImageProcessor {

    /**
     * Short name of this processing, appended to the memory cache key.
     */
    String tag();

    /**
     * Returns the processed bitmap, which may be the given one.
     */
    Bitmap doPostProcess(Bitmap bitmap);
}
