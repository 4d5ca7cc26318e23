/*
 * Base class for image GET requests, carrying an optional image processor and a cache type;
 * subclasses define the request key used for sessions and the disk cache key.
 */
package com.dianping.imagemanager.utils.downloadphoto;

import com.dianping.dataservice.http.BasicHttpRequest;
import com.dianping.imagemanager.utils.ImageProcessor;

public abstract class BaseImageRequest extends BasicHttpRequest {
    protected ImageProcessor imageProcessor;
    protected long cacheType;

    public BaseImageRequest(String url) {
        super(url, "GET", null);
    }

    public void setImageProcessor(ImageProcessor imageProcessor) {
    	this.imageProcessor = imageProcessor;
    }

    public ImageProcessor getImageProcessor() {
        return imageProcessor;
    }

    public long getCacheType() {
        return cacheType;
    }

    public String getMemCacheKey() {
        // Appends the processor tag to the disk key, so one image processed in different ways gets
        // separate memory entries; disk key k with tag t gives k_t.
        return imageProcessor == null ? getDiskCacheKey() : getDiskCacheKey() + "_" + imageProcessor.tag();
    }

    public abstract String getRequestKey();

    public abstract String getDiskCacheKey();
}
