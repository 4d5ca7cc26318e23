/*
 * Serves network images on top of the session base. startTask sets CACHE_CHECKING and queues
 * RequireImageTask, which reads the disk cache. On a hit it post-processes the bitmap for each
 * entry and finishes it; on a miss it fails cache-only entries and sends one HTTP request for the
 * rest. httpHandler logs timing and size to the monitor and, on a 2xx status, stores the bytes and
 * queues PostRequireImageTask, which decodes, writes to disk and finishes every entry; any other
 * outcome fails them all. Each step checks the session state first, so an abort that empties the
 * session stops the steps after it.
 */
package com.dianping.imagemanager.utils.downloadphoto;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dianping.app.DPApplication;
import com.dianping.cache.DPCache;
import com.dianping.dataservice.FullRequestHandle;
import com.dianping.dataservice.http.HttpRequest;
import com.dianping.dataservice.http.HttpResponse;
import com.dianping.dataservice.http.impl.DefaultHttpService;
import com.dianping.dataservice.impl.BasicResponse;
import com.dianping.monitor.MonitorService;
import com.dianping.util.Log;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 图片请求服务。<br>
 * 为每一个请求维护{@link Session}对象，标记一次网络请求与加载请求。<br>
 * 相同requestKey的请求会被分到相同的Session之下，减少网络和硬盘的请求。<br>
 * 硬盘读取和网络请求是一个Session的前置后继，每个过程都对Session状态进行判断，决定要不要进行下一个步骤。<br>
 *
 */
public class DPImageDownloadService extends BaseImageDownloadService {

    private static final String TAG = "DPImageDownloadService";

    private static final String DEFAULT_CATEGORY = "NetworkImage";
    /**
     * A separate HTTP pool with two threads and an unbounded queue; since core equals maximum, the
     * keep-alive has no effect.
     */
    private DefaultHttpService httpService = new DefaultHttpService(DPApplication.instance(),
            new ThreadPoolExecutor(2, 2, Integer.MAX_VALUE, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()));
    /**
     * May be null, which is why every report is guarded.
     */
    private MonitorService monitor = (MonitorService) DPApplication.instance().getService("monitor");

    //disk level cache space
    private DPCache diskCache = DPCache.getInstance();

    /**
     * 当此图片获取成功时，<br>
     * 提交解码任务，解码后存盘。<br>
     *<br>
     * 当此图片获取失败时，<br>
     * 令Session删除所有SessionEntry，返回失败给SessionEntry的Handler。<br>
     *<br>
     * 每当获取进度有更新，Session会把这项更新分发给自己所有的SessionEntry。依次让他们更新进度。
     */
    private final FullRequestHandle<HttpRequest, HttpResponse> httpHandler = new FullRequestHandle<HttpRequest, HttpResponse>() {

        @Override
        public void onRequestStart(HttpRequest request) {
            // The session is found again by request key, since only the request comes back from
            // the HTTP layer.
            Session session = getSession(((BaseImageRequest) request).getRequestKey());
            if (session != null && session.getState() == SessionState.HTTP_REQUIRING) {
                // Stored as a negative start time; starting at 10000 ms gives -10000, and
                // finishing at 10350 later yields 350.
                session.time = -SystemClock.elapsedRealtime();
            }
        }

        @Override
        public void onRequestProgress(HttpRequest request, int count, int total) {
            Session session = getSession(((BaseImageRequest) request).getRequestKey());
            if (session != null && session.getState() == SessionState.HTTP_REQUIRING) {
                // A single bundle is shared by the progress messages for all entries.
                Bundle b = new Bundle();
                b.putInt("count", count);
                b.putInt("total", total);
                Iterator<SessionEntry> iterator = session.getIterator();
                while (iterator.hasNext()) {
                    SessionEntry sessionEntry = iterator.next();
                    update(MESSAGE_PROGRESS, b, sessionEntry);
                }
            }
        }

        @Override
        public void onRequestFinish(HttpRequest request, HttpResponse response) {
            Session session = getSession(((BaseImageRequest) request).getRequestKey());


            if (session != null && session.getState() == SessionState.HTTP_REQUIRING) {
                if (monitor != null) {
                    long elapse = session.time;
                    // A non-negative time is reported as is, which is 0 if onRequestStart never
                    // set it.
                    if (elapse < 0) {
                        elapse += SystemClock.elapsedRealtime();
                    }
                    int statusCode = response.statusCode();
                    // 网络请求状态采样数据，通用
                    monitor.pv(0, "_pic_" + session.url(), 0, 0, statusCode, 0, response.result() instanceof byte[] ? ((byte[]) response.result()).length : 0, (int) elapse);
                    // 网络请求状态采样数据，业务相关
                    Iterator<SessionEntry> iterator = session.getIterator();
                    while (iterator.hasNext()) {
                        SessionEntry sessionEntry = iterator.next();
                        // The cast relies on isRequestValid; entries with no image module get no
                        // business sample.
                        if (!TextUtils.isEmpty(((NetworkImageRequest) sessionEntry.request).getImageModule())) {
                            monitor.pv(0, "pic.down." + ((NetworkImageRequest) sessionEntry.request).getImageModule(),
                                    0, 0, statusCode, 0, response.result() instanceof byte[] ? ((byte[]) response.result()).length : 0, (int) elapse);
                        }
                    }
                }

                // Integer division keeps only the hundreds digit: 200 and 204 give 2, while 304
                // gives 3 and fails.
                if (response.statusCode() / 100 == 2) {
                    session.downloadResult = response.result();
                    // DECODING is set before submitting so that PostRequireImageTask's state check
                    // passes.
                    session.setState(SessionState.DECODING);
                    submitTask(new PostRequireImageTask(session));
                } else {
                    Iterator<SessionEntry> iterator = session.getIterator();
                    while (iterator.hasNext()) {
                        SessionEntry sessionEntry = iterator.next();
                        update(MESSAGE_FAILED, sessionEntry);
                        // After the last entry is removed, the session is FINISHED and out of the
                        // map.
                        removeFromSession(session, iterator);
                    }
                }
            }
        }

        @Override
        public void onRequestFailed(HttpRequest request, HttpResponse response) {
            Session session = getSession(((BaseImageRequest) request).getRequestKey());
            if (session != null && session.getState() == SessionState.HTTP_REQUIRING) {
                if (monitor != null) {
                    long elapse = session.time;
                    if (elapse < 0) {
                        elapse += SystemClock.elapsedRealtime();
                    }
                    int statusCode = response.statusCode();
                    if (statusCode == 0) {
                        // 状态码为0时上报-100
                        statusCode = -100;
                    }
                    // 网络请求状态采样数据，通用
                    monitor.pv(0, "_pic_" + session.url(), 0, 0, statusCode, 0, 0, (int) elapse);
                    // 网络请求状态采样数据，业务相关
                    Iterator<SessionEntry> iterator = session.getIterator();
                    while (iterator.hasNext()) {
                        SessionEntry sessionEntry = iterator.next();
                        if (!TextUtils.isEmpty(((NetworkImageRequest) sessionEntry.request).getImageModule())) {
                            monitor.pv(0, "pic.down." + ((NetworkImageRequest) sessionEntry.request).getImageModule(),
                                    0, 0, statusCode, 0, 0, (int) elapse);
                        }
                    }
                }
                // Every entry fails; emptying the session marks it FINISHED and frees the key.
                Iterator<SessionEntry> iterator = session.getIterator();
                while (iterator.hasNext()) {
                    SessionEntry sessionEntry = iterator.next();
                    update(MESSAGE_FAILED, sessionEntry);
                    removeFromSession(session, iterator);
                }
            }
        }
    };

    public static DPImageDownloadService getInstance() {
        // The holder class creates the single instance on first use.
        return NetworkImageServiceInnerClass.DP_NETWORK_IMAGE_SERVICE_INSTANCE;
    }

    private DPImageDownloadService() {
        super(4, 4);
    }

    @Override
    protected void startTask(Session session) {
        // CACHE_CHECKING is set before submitting, so RequireImageTask's state check passes.
        session.setState(SessionState.CACHE_CHECKING);
        submitTask(new RequireImageTask(session));
    }

    /**
     * 检查request的有效性
     * NetworkImageRequest
     */
    @Override
    protected void isRequestValid(BaseImageRequest request) {
        // Makes exec and abort throw for any other request type, which the NetworkImageRequest
        // casts in this class rely on.
        if (!(request instanceof NetworkImageRequest))
            throw new IllegalArgumentException("request must be a NetworkImageRequest");
    }

    @Override
    protected void abortTask(SessionEntry sessionEntry) {
        // The base abort calls this only for the last entry while the session is in
        // HTTP_REQUIRING.
        httpService.abort(sessionEntry.request, httpHandler, true);
    }

    /**
     * 单例模式
     */
    private static class NetworkImageServiceInnerClass {
        static final DPImageDownloadService DP_NETWORK_IMAGE_SERVICE_INSTANCE = new DPImageDownloadService();
    }

    /**
     * 从硬盘读取网络图片，未命中时发起网络请求
     *
     */
    private class RequireImageTask extends BaseTask {

        public RequireImageTask(Session aSession) {
            super(aSession);
        }

        @Override
        public void run() {
            super.run();
            // The disk read happens before the state check, so an abort that ends the session
            // during the read is still caught.
            Bitmap bmp = diskCache.getBitmap(session.getCacheKey(), DEFAULT_CATEGORY, session.getCacheType(), false);

            if (session.getState() != SessionState.CACHE_CHECKING) {
                return;
            } else if (bmp != null) {
                Log.d(TAG, "diskCache hit, url:" + session.url());
                // The outer loop starts new iterators until the session is empty, which also
                // reaches entries that joined after an iterator was made.
                while (!session.isEmpty()) {
                    Iterator<SessionEntry> iterator = session.getIterator();
                    while (iterator.hasNext()) {
                        SessionEntry sessionEntry = iterator.next();
                        Bitmap newbmp = bmp;//避免改变bmp，后续的SessionEntry还要使用它
                        if (sessionEntry.request.getImageProcessor() != null) {
                            // Each entry applies its own processor to the shared bitmap.
                            newbmp = sessionEntry.request.getImageProcessor().doPostProcess(newbmp);
                        }
                        sessionEntry.response = new BasicResponse(newbmp, null);
                        update(MESSAGE_FINISHED, sessionEntry);
                        removeFromSession(session, iterator);
                    }
                    Log.d(TAG, "iteration is finished");
                }
            } else {
                Log.d(TAG, "diskCache miss, url:" + session.url());
                Iterator<SessionEntry> iterator = session.getIterator();

                while (iterator.hasNext()) {
                    SessionEntry sessionEntry = iterator.next();
                    // 1：只读缓存的请求，缓存未命中即失败
                    if (((NetworkImageRequest) sessionEntry.request).getRequestOption() == 1) {
                        sessionEntry.response = new BasicResponse(null, "cache only");
                        update(MESSAGE_FAILED, sessionEntry);
                        removeFromSession(session, iterator);
                    }
                }
                // If every entry was cache-only, the session is already empty and FINISHED, and no
                // request is sent.
                if (!session.isEmpty()) {
                    Log.d(TAG, "start http requiring, url:"+ session.url());
                    session.setState(SessionState.HTTP_REQUIRING);
                    // Only the first remaining entry's request goes out; its result serves all
                    // entries of the session.
                    httpService.exec(session.getIterator().next().request, httpHandler);
                }
            }
        }
    }

    /**
     * 将网络请求的结果进行解码，然后在硬盘中保存结果。
     *
     */
    private class PostRequireImageTask extends BaseTask {

        public PostRequireImageTask(Session s) {
            super(s);
        }

        @Override
        public void run() {
            super.run();
            Bitmap bmp = null;
            try {
                // A non-byte result or null bytes throws and is caught, leaving bmp null, and so
                // does undecodable data, so these cases all end in the failure branch.
                byte[] bytes = (byte[]) session.downloadResult;
                bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (Throwable e) {
                Log.e(TAG, "unable to decode image " + session.url());
            }

            // An abort that emptied the session moved it to FINISHED, so the decoded bitmap is
            // discarded.
            if (session.getState() != SessionState.DECODING) {
                return;
            }

            if (bmp != null) {
                // The bitmap is written only when the key is absent, so an existing disk entry is
                // kept.
                if (!diskCache.containsKey(session.getCacheKey(), DEFAULT_CATEGORY, session.getCacheType())) {
                    diskCache.put(session.getCacheKey(), DEFAULT_CATEGORY, bmp, session.getCacheType(), false);
                    Log.d(TAG, "add to diskCache, url:"+ session.url());
                }

                Iterator<SessionEntry> iterator = session.getIterator();
                while (iterator.hasNext()) {
                    SessionEntry sessionEntry = iterator.next();
                    // Each entry post-processes from the same decoded bitmap, as in the cache-hit
                    // path.
                    Bitmap newbmp = bmp;
                    if (sessionEntry.request.getImageProcessor() != null) {
                        newbmp = sessionEntry.request.getImageProcessor().doPostProcess(newbmp);
                    }
                    sessionEntry.response = new BasicResponse(newbmp, null);
                    update(MESSAGE_FINISHED, sessionEntry);
                    removeFromSession(session, iterator);
                }

            } else {
                Iterator<SessionEntry> iterator = session.getIterator();
                while (iterator.hasNext()) {
                    SessionEntry sessionEntry = iterator.next();
                    // Every entry fails with the same decode error, and the last removal ends the
                    // session.
                    sessionEntry.response = new BasicResponse(null, "fail to decode bitmap");
                    update(MESSAGE_FAILED, sessionEntry);
                    removeFromSession(session, iterator);
                }
            }
        }
    }
}
