package com.dianping.imagemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dianping.imagemanager.utils.downloadphoto.BaseImageRequest;
import com.dianping.imagemanager.utils.downloadphoto.DPImageDownloader;
import com.dianping.imagemanager.utils.downloadphoto.NetworkImageRequest;

/**
 * ImageView that shows a picture from the network. setImage(url) loads it through
 * DPImageDownloader (memory cache, disk cache, then download) and shows it when it arrives; a
 * later setImage replaces the pending load, so a recycled view never shows an old picture.
 */
public class DPNetworkImageView extends ImageView {

    /**
     * How long a disk-cached picture stays valid, in milliseconds.
     */
    public enum CacheType {
        /**
         * Never expires. Half of Long.MAX_VALUE, so adding a time to it cannot overflow.
         */
        PERMANENT(Long.MAX_VALUE / 2),
        /**
         * Valid for the day it was saved on.
         */
        DAILY(24 * 60 * 60 * 1000L);

        private final long validtime;

        CacheType(long validtime) {
            this.validtime = validtime;
        }

        public long getValidtime() {
            return validtime;
        }
    }

    private String url;
    /**
     * The current load; null when there is none or the last one failed. Its request becomes null
     * once discarded, so late answers of replaced loads are ignored.
     */
    private DPImageDownloader.LoadImageTask loadImageTask;

    public DPNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loads and shows the picture at url. An empty or null url clears the image. The same url
     * again, while it is loading or shown, changes nothing.
     */
    public void setImage(String url) {
        if (!TextUtils.isEmpty(url) && url.equals(this.url) && loadImageTask != null) {
            return;
        }
        if (loadImageTask != null) {
            DPImageDownloader.getInstance().discard(loadImageTask);
            loadImageTask = null;
        }
        this.url = url;
        setImageDrawable(null);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        NetworkImageRequest request = new NetworkImageRequest.Builder(url).build();
        // Assigned before loading: a memory cache hit calls the listener at once.
        loadImageTask = new DPImageDownloader.LoadImageTask(request, listener);
        DPImageDownloader.getInstance().loadImage(loadImageTask);
    }

    public void setGAString(String gaString) {
    }

    private boolean isCurrent(BaseImageRequest request) {
        return loadImageTask != null && request != null && request == loadImageTask.request;
    }

    private final DPImageDownloader.ImageDownloadListener listener = new DPImageDownloader.ImageDownloadListener() {
        @Override
        public void onDownloadStarted(BaseImageRequest request) {
        }

        @Override
        public void onDownloadSucceed(BaseImageRequest request, Bitmap bitmap) {
            if (isCurrent(request)) {
                setImageBitmap(bitmap);
            }
        }

        @Override
        public void onDownloadFailed(BaseImageRequest request, String error) {
            // Forgetting the load lets the same url be tried again.
            if (isCurrent(request)) {
                loadImageTask = null;
            }
        }

        @Override
        public void onDownloadProgress(BaseImageRequest request, int count, int total) {
        }

        @Override
        public void onDownloadCanceled(BaseImageRequest request) {
            if (isCurrent(request)) {
                loadImageTask = null;
            }
        }
    };
}
