/*
 * Describes one on-device image to decode: its path, an optional media-store image id for
 * thumbnail lookup, and a target width and height. The constructor is private, so requests come
 * only from the Builder, which fills one instance in place.
 */
package com.dianping.imagemanager.utils.downloadphoto;

import com.dianping.app.DPApplication;
import com.dianping.imagemanager.utils.ImageProcessor;
import com.dianping.util.ViewUtils;
import com.dianping.util.encrypt.Md5;

public class LocalImageRequest extends BaseImageRequest {

    /**
     * 76 dp in pixels for the app's display, the width used when setWidth is never called.
     */
    private static final int DEFAULT_IMAGE_WIDTH = ViewUtils.dip2px(DPApplication.instance(), 76f);

    // 要加载的图片id(如果加载系统缩略图，需要使用此id)
    private int imageId;

    /**
     * 0 by default, which LocalImageService treats as no height limit.
     */
    private int height;
    private int width = DEFAULT_IMAGE_WIDTH;

    private LocalImageRequest(String url) {
        super(url);
    }

    @Override
    public String getDiskCacheKey() {
        // Depends on url and width only: the same file at two widths gets two keys, while height,
        // image id and processor leave the key unchanged.
        return Md5.md5(url())+"_"+width;
    }

    @Override
    public String getRequestKey() {
        return getDiskCacheKey();
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getImageId() {
        return imageId;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public static class Builder {

        private final LocalImageRequest mInstance;

        public Builder(String url) {
            mInstance = new LocalImageRequest(url);
        }

        public Builder setImageId(int imageId) {
            mInstance.setImageId(imageId);
            return this;
        }

        public Builder setWidth(int width) {
            mInstance.setWidth(width);
            return this;
        }

        public Builder setHeight(int height) {
            mInstance.setHeight(height);
            return this;
        }

        public Builder setImageProcessor(ImageProcessor imageProcessor) {
            mInstance.setImageProcessor(imageProcessor);
            return this;
        }

        /**
         * Returns the same instance each time, so builder setters called later also change
         * requests already built.
         */
        public LocalImageRequest build() {
            return mInstance;
        }

    }

}
