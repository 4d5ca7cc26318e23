/*
 * Fetches network images through the com.tencent.download Downloader, keeping an on-disk cache in
 * a folder under the app's cache directory. startTask marks a session CACHE_CHECKING and queues
 * RequireImageTask. That task serves every entry from a still-valid cached file, or else drops
 * cache-only entries and starts one download for the whole session into that same cache file. The
 * QCloudHandler shared by the session's entries relays progress and fails all entries on error. On
 * success it moves the session to DECODING and queues PostRequireImageTask to decode the file.
 * Session state is checked again after each slow step, so results for a session that has moved on
 * are dropped.
 */
package com.dianping.imagemanager.utils.downloadphoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.SystemClock;

import com.dianping.app.DPApplication;
import com.dianping.dataservice.http.NetworkInfoHelper;
import com.dianping.dataservice.impl.BasicResponse;
import com.dianping.imagemanager.DPNetworkImageView;
import com.dianping.imagemanager.utils.ImageProcessor;
import com.dianping.monitor.MonitorService;
import com.dianping.util.BitmapUtils;
import com.dianping.util.DateUtil;
import com.dianping.util.Log;
import com.tencent.download.Downloader;
import com.tencent.download.core.DownloadResult;

import java.io.File;
import java.util.Iterator;

public class QCloudImageDownloadService extends BaseImageDownloadService {
    private static final String TAG                = "QCloudImageDownloadService";

    private static class QCloudNetworkImageServiceInnerClass {
        static final QCloudImageDownloadService QCLOUD_IMAGE_DOWNLOAD_SERVICE_INSTANCE = new QCloudImageDownloadService();
    }
    public static QCloudImageDownloadService getInstance() {
        return QCloudNetworkImageServiceInnerClass.QCLOUD_IMAGE_DOWNLOAD_SERVICE_INSTANCE;
    }

    final Downloader downloader;
    /**
     * Used both for the disk-cache lookup and as the download destination, so a finished download
     * becomes the cache file for later sessions with the same cache key.
     */
    private static final File CACHE_FOLDER = new File(DPApplication.instance().getCacheDir(), "cache/NetworkImage/");

    private QCloudImageDownloadService() {
        super(4, 4);
        downloader = new Downloader(DPApplication.instance(), getAPPID(), "NetworkImage");
        // The downloader runs at most two downloads at once, apart from the 4 and 4 given to the
        // base constructor.
        downloader.setMaxConcurrent(2);
        if (!CACHE_FOLDER.exists()) {
            CACHE_FOLDER.mkdirs();
        }
        Log.d(TAG, "disk cache dir:" + CACHE_FOLDER.getAbsolutePath());
    }

    private class QCloudHandler implements Downloader.DownloadListener, ServiceHandler {
        /**
         * One handler serves all entries of a session, so each callback acts on every entry still
         * in it.
         */
        private Session session;

        public QCloudHandler(Session session) {
            this.session = session;
        }

        @Override
        public void onDownloadCanceled(String url) {
            Log.d(TAG, "onDownloadCanceled:" + url);
        }

        @Override
        public void onDownloadFailed(String url, DownloadResult downloadResult) {
            Log.d(TAG, "onDownloadFailed url=" + url);
            // Callbacks that arrive once the session has left HTTP_REQUIRING do nothing.
            if (session == null || session.getState() != SessionState.HTTP_REQUIRING) {
                return;
            }
            // session.time holds the negated start time set before the download, so adding the
            // current elapsed time gives the duration: start at 10,000 ms and fail at 12,500 ms
            // gives -10,000 + 12,500 = 2,500 ms.
            long time = session.time;
            if (time < 0) {
                time += SystemClock.elapsedRealtime();
            }
            MonitorService ms = (MonitorService) DPApplication.instance().getService("monitor");
            // The failure event carries the downloader's error code where the success event
            // carries 200.
            ms.pv(System.currentTimeMillis(), "downloadphotobyqcloud", (new NetworkInfoHelper(DPApplication.instance())).getNetworkType(), 0, downloadResult.getErrorCode(), 0, 0, (int) time);
            Iterator<SessionEntry> it = session.getIterator();
            while(it.hasNext()) {
                SessionEntry entry = it.next();
                update(MESSAGE_FAILED, entry);
                removeFromSession(session, it);
            }
        }

        @Override
        public void onDownloadSucceed(String url, DownloadResult downloadResult) {
            Log.d(TAG, "onDownloadSucceed url:" + url + " path:" + downloadResult.getPath());
            if (session == null || session.getState() != SessionState.HTTP_REQUIRING) {
                return;
            }
            File file = new File(downloadResult.getPath());
            long size = 0;
            // A missing file reports size 0 instead of failing the event.
            if (file.exists() && file.isFile()) {
                size = file.length();
            }

            long time = session.time;
            if (time < 0) {
                time += SystemClock.elapsedRealtime();
            }
            MonitorService ms = (MonitorService) DPApplication.instance().getService("monitor");
            ms.pv(System.currentTimeMillis(), "downloadphotobyqcloud", (new NetworkInfoHelper(DPApplication.instance())).getNetworkType(), 0, 200, 0, (int) size, (int) time);

            session.downloadResult = downloadResult;
            // Decoding is moved off the downloader callback onto the service's task pool.
            session.setState(SessionState.DECODING);
            submitTask(new PostRequireImageTask(session));
        }

        @Override
        public void onDownloadProgress(String url, long totalSize, float progress) {
            Log.d(TAG, "onDownloadProgress url:" + url+ " totalSize:" + totalSize + " progress:" + (int)(progress*100));
            if (session == null || session.getState() != SessionState.HTTP_REQUIRING) {
                return;
            }
            Bundle progressbundle = new Bundle();
            // The fraction becomes a byte count: totalSize 200,000 at progress 0.25 gives count
            // 50,000 and total 200,000, both cast to int.
            progressbundle.putInt("count", (int)(totalSize*progress));
            progressbundle.putInt("total", (int)totalSize);
            Iterator<SessionEntry> it = session.getIterator();
            while (it.hasNext()) {
                SessionEntry entry = it.next();
                // Progress removes no entries; they stay for the final success or failure.
                update(MESSAGE_PROGRESS, progressbundle, entry);
            }
        }
    }


    private class RequireImageTask extends BaseTask {

        public RequireImageTask(Session session) {
            super(session);
        }

        @Override
        public void run() {
            super.run();

            // 查找disk缓存
            File cachedFile = new File(CACHE_FOLDER, generateCacheFilename(session.getCacheKey()));
            // The file name comes from the session's cache key, and isValid judges the file's age
            // against the session's cache type.
            if (cachedFile.exists() && cachedFile.isFile() && isValid(cachedFile.lastModified(), session.getCacheType())) {
                Bitmap cachedBitmap = getBitmapFromDisk(cachedFile.getAbsolutePath());
                // If the session left CACHE_CHECKING during the decode, the result is dropped.
                if (session.getState() != SessionState.CACHE_CHECKING) {
                    return;
                }
                if (cachedBitmap != null) {
                    Log.d(TAG, "diskcache hit");
                    Iterator<SessionEntry> it = session.getIterator();
                    while (it.hasNext()) {
                        SessionEntry entry = it.next();
                        ImageProcessor processor = entry.request.getImageProcessor();
                        // Entries without a processor all receive the same Bitmap object.
                        Bitmap newbmp = cachedBitmap;
                        if (processor != null) {
                            newbmp = processor.doPostProcess(newbmp);
                        }
                        entry.response = new BasicResponse(newbmp, null);
                        update(MESSAGE_FINISHED, entry);
                        removeFromSession(session, it);
                    }
                    return;
                }
            }
            // Reached for a missing, stale or undecodable cache file; the download below targets
            // the same path.
            Log.d(TAG, "diskcache miss");
            // Stored negated so the handler can add the finish time and get the duration.
            session.time = -SystemClock.elapsedRealtime();

            boolean isLIFO = false;
            QCloudHandler qCloudHandler = new QCloudHandler(session);
            for(Iterator<SessionEntry> it = session.getIterator(); it.hasNext();) {
                SessionEntry entry = it.next();
                NetworkImageRequest request = (NetworkImageRequest)entry.request;
                // Option 1 entries fail with the cache only message and are removed, so they never
                // reach the network.
                if (request.getRequestOption() == 1) {
                    entry.response = new BasicResponse(null, "cache only");
                    update(MESSAGE_FAILED, entry);
                    removeFromSession(session, it);
                    continue;
                }
                // A single option 3 entry makes the whole session's download LIFO.
                if (request.getRequestOption() == 3) {
                    isLIFO = true;
                }
                entry.serviceHandler = qCloudHandler;
            }
            if (!session.isEmpty()) { // session中有剩余request,提交http请求
                session.setState(SessionState.HTTP_REQUIRING);
                // The destination is the path the cache lookup above reads.
                downloader.download(session.url(), CACHE_FOLDER.getAbsolutePath()+"/"+generateCacheFilename(session.getCacheKey()), isLIFO ? Downloader.Priority.LIFO : Downloader.Priority.FIFO, qCloudHandler);
            }
        }
    }

    private class PostRequireImageTask extends BaseTask {

        public PostRequireImageTask(Session session) {
            super(session);
        }

        @Override
        public void run() {
            super.run();
            // A null or non-DownloadResult value leaves the session untouched.
            if (session.downloadResult instanceof DownloadResult) {
                String path = ((DownloadResult)session.downloadResult).getPath();
                Bitmap bitmap = getBitmapFromDisk(path);
                // A session no longer DECODING after the decode gets no callbacks.
                if (session.getState() != SessionState.DECODING) {
                    return;
                }
                if (bitmap != null) {
                    Iterator<SessionEntry> it = session.getIterator();
                    while (it.hasNext()) {
                        SessionEntry entry = it.next();
                        ImageProcessor processor = entry.request.getImageProcessor();
                        Bitmap newbmp = bitmap;
                        if (processor != null) {
                            newbmp = processor.doPostProcess(bitmap);
                        }
                        entry.response = new BasicResponse(newbmp, null);
                        update(MESSAGE_FINISHED, entry);
                        removeFromSession(session, it);
                    }
                } else {
                    // Every entry fails with the same message when the downloaded file does not
                    // decode.
                    Iterator<SessionEntry> it = session.getIterator();
                    while (it.hasNext()) {
                        SessionEntry entry = it.next();
                        entry.response = new BasicResponse(null, "fail to decode bitmap");
                        update(MESSAGE_FAILED, entry);
                        removeFromSession(session, it);
                    }
                }
            }
        }
    }


    @Override
    protected void isRequestValid(BaseImageRequest request) {
        if (!(request instanceof NetworkImageRequest)) {
            throw new IllegalArgumentException("request must be a NetworkImageRequest");
        }
    }

    @Override
    protected void startTask(Session session) {
        session.setState(SessionState.CACHE_CHECKING);
        submitTask(new RequireImageTask(session));
    }

    @Override
    protected void abortTask(SessionEntry sessionEntry) {
        // Cancels by the entry's request url and the shared handler that RequireImageTask
        // attached.
        downloader.cancel(sessionEntry.request.url(), (QCloudHandler)sessionEntry.serviceHandler);
    }

    private Bitmap getBitmapFromDisk(String url) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at full size with no sampling, unlike LocalImageService; options only supply
            // outWidth and outHeight for the rotation.
            bitmap = BitmapFactory.decodeFile(url, options);
            if (bitmap != null) {
                int degree = BitmapUtils.readPictureDegree(url);
                // Turned by the angle BitmapUtils reports for the file, and the unrotated bitmap
                // is recycled.
                if (degree != 0) {
                    Matrix m = new Matrix();
                    m.setRotate(degree, (float) options.outWidth / 2, (float) options.outHeight / 2);// 以图片中心为旋转点
                    Bitmap newBitmap = bitmap;
                    bitmap = Bitmap.createBitmap(newBitmap, 0, 0, options.outWidth, options.outHeight, m, false);
                    newBitmap.recycle();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private static String getAPPID() {
        String APP_ID = "YOUR_QCLOUD_APP_ID";
        // Any value of the net preference other than product selects the second id; when unset it
        // reads as product.
        String environment = DPApplication.instance().getSharedPreferences("environment", Context.MODE_PRIVATE).getString("net", "product");
        if (!"product".equals(environment)) {
            APP_ID = "YOUR_QCLOUD_TEST_APP_ID";
        }
        Log.d(TAG, "get app id=" + APP_ID);

        return APP_ID;
    }

    private static boolean isValid(long lastModifyTime, long valideTime) {
        long currentTime = System.currentTimeMillis();
        // A validity at or above PERMANENT's value never expires. DAILY keeps a file only if it
        // was modified within the 24 hours before getNextDayTimeMillis. Any other value is a time
        // to live in ms: a file modified at 1,000,000 with 3,600,000 ms is stale from 4,600,000
        // on.
        if (valideTime < DPNetworkImageView.CacheType.PERMANENT.getValidtime()) {
            if (valideTime == DPNetworkImageView.CacheType.DAILY.getValidtime()) {
                long end = DateUtil.getNextDayTimeMillis();
                long start = end - 24 * 60 * 60 * 1000;
                if (start > lastModifyTime || lastModifyTime >= end) {
                    return false;
                }
            } else if (lastModifyTime + valideTime <= currentTime) {
                return false;
            }
        }

        return true;
    }

    private static String generateCacheFilename(String cacheKey) {
        // The name is the decimal String hash of the key and can start with a minus sign, as in
        // -1234.
        return String.valueOf(cacheKey.hashCode());
    }
}
