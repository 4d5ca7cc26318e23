/*
 * Front door for image loads: loadImage answers from a shared in-memory bitmap cache when it can,
 * and otherwise hands the request to a network service or to the local-file service. A
 * LoadImageTask pairs one request with a listener and builds a FullRequestHandle that turns
 * service callbacks into listener calls, storing each finished bitmap in the memory cache on the
 * way. discard aborts the request at the service that took it. The task remembers which network
 * service loadImage used, so a network request can be aborted only after loadImage has run.
 */
package com.dianping.imagemanager.utils.downloadphoto;

import android.graphics.Bitmap;

import com.dianping.configservice.impl.ConfigHelper;
import com.dianping.dataservice.FullRequestHandle;
import com.dianping.dataservice.Response;
import com.dianping.util.Log;

public class DPImageDownloader {

    public interface ImageDownloadListener {

        /**
         * 网络请求开始
         */
        void onDownloadStarted(BaseImageRequest request);

        /**
         * 下载成功
         */
        void onDownloadSucceed(BaseImageRequest request, Bitmap bitmap);

        /**
         * 下载失败
         */
        void onDownloadFailed(BaseImageRequest request, String error);

        void onDownloadProgress(BaseImageRequest request, int count, int total);

        /**
         * The handler that LoadImageTask builds never calls this.
         */
        void onDownloadCanceled(BaseImageRequest request);

    }

    private static final String TAG = "DPImageDownloader";
    /**
     * One process-wide cache shared by every task: loadImage reads it and the handler's finish
     * callback writes to it, keyed by the request's memory-cache key.
     */
    private static ImageMemoryCache memoryCache = ImageMemoryCache.getInstance();

    public static class LoadImageTask {

        public final ImageDownloadListener listener;
        public final FullRequestHandle handler;
        public BaseImageRequest request;
        // The network service that loadImage() handed the request to.
        BaseImageDownloadService service;

        public LoadImageTask(BaseImageRequest request, ImageDownloadListener listener) {
            this.request = request;
            this.listener = listener;

            this.handler = new FullRequestHandle<BaseImageRequest, Response>() {
                @Override
                public void onRequestStart(BaseImageRequest request) {
                    listener.onDownloadStarted(request);
                }

                @Override
                public void onRequestProgress(BaseImageRequest request, int count, int total) {
                    listener.onDownloadProgress(request, count, total);
                }

                @Override
                public void onRequestFinish(BaseImageRequest request, Response response) {
                    // The response result is cast straight to Bitmap. Caching comes before the
                    // listener call, so the bitmap is already in the memory cache when the
                    // listener runs.
                    Bitmap bitmap = getBitmapFromResponse(response);
                    memoryCache.put(request.getMemCacheKey(), bitmap);
                    listener.onDownloadSucceed(request, bitmap);
                }

                @Override
                public void onRequestFailed(BaseImageRequest request, Response response) {
                    // Only a String error is passed on; a null response or an error of any other
                    // type gives the listener an empty message.
                    String error = "";
                    if(response != null && response.error() instanceof String) {
                        error = (String) response.error();
                    }
                    listener.onDownloadFailed(request, error);
                }
            };
        }

    }

    /**
     * Holder idiom: the JVM creates INSTANCE once, on the first getInstance call, and class
     * initialization keeps concurrent first calls from making two.
     */
    private static class DPImageDownloaderInnerClass {
        static final DPImageDownloader INSTANCE = new DPImageDownloader();
    }

    public static DPImageDownloader getInstance() {
        return DPImageDownloaderInnerClass.INSTANCE;
    }

    private static BaseImageDownloadService getImageService() {
        // The flag is read on every call, so changing it affects the next load.
        return ConfigHelper.enableQCloudDownload ? QCloudImageDownloadService.getInstance() : DPImageDownloadService.getInstance();
    }

    /**
     * return
     *  true  正常流程
     *  false 不能加载原因: 单个图片对应类型的加载器不支持
     */
    public boolean loadImage(LoadImageTask loadImageTask) {
        // Stays false for a null task or for a request that is neither a NetworkImageRequest nor a
        // LocalImageRequest. Every other path returns true, though the image itself may arrive
        // later through the handler.
        boolean result = false;
        if (loadImageTask != null) {
            Bitmap cacheBitmap = memoryCache.get(loadImageTask.request.getMemCacheKey());
            // 检查内存缓存
            if (cacheBitmap != null) {
                Log.d(TAG, "loadImage memoryCache hit, request=" + loadImageTask.request);
                // A hit is delivered synchronously on the caller's thread, and onDownloadStarted
                // is not called for it.
                loadImageTask.listener.onDownloadSucceed(loadImageTask.request, cacheBitmap);
                result = true;
            } else {
                Log.d(TAG, "loadImage memoryCache miss, request=" + loadImageTask.request);
                if (loadImageTask.request instanceof NetworkImageRequest) {
                    loadImageTask.service = getImageService();
                    loadImageTask.service.exec(loadImageTask.request, loadImageTask.handler);
                    result = true;
                } else if (loadImageTask.request instanceof LocalImageRequest) {
                    LocalImageService.getInstance().exec(loadImageTask.request, loadImageTask.handler);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * return
     *  true  正常流程
     *  false loadImageTask 为空
     */
    public boolean discard(LoadImageTask loadImageTask) {
        // Only a null task gives false; a task that was never loaded, or whose request type
        // matches neither branch, still returns true.
        boolean result = true;
        if (loadImageTask == null) {
            result = false;
        } else {
            if (loadImageTask.request instanceof NetworkImageRequest) {
                // Aborted at the service that loadImage() handed it to, whatever the flag is now.
                if (loadImageTask.service != null) {
                    loadImageTask.service.abort(loadImageTask.request, loadImageTask.handler, true);
                }
            } else if (loadImageTask.request instanceof LocalImageRequest) {
                LocalImageService.getInstance().abort(loadImageTask.request, loadImageTask.handler, true);
            }
            // After this the task has no request, and loadImage reads the request's key before any
            // check, so a discarded task is not passed to loadImage again.
            loadImageTask.request = null;
        }
        return result;
    }

    protected static Bitmap getBitmapFromResponse(Response response) {
        return (Bitmap) response.result();
    }

    private DPImageDownloader(){}

}
