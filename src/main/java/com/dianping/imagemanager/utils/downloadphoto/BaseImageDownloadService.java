/*
 * Groups image requests by request key into shared sessions, so callers asking for the same key
 * share one piece of work, and relays each caller's events to its handler on the main thread. exec
 * creates a Session or joins one held in runningSession, then calls startTask when the session is
 * not yet running. Subclasses move the session through SessionState on a bounded thread pool and
 * report to callers with update. removeFromSession drops entries and, once the session is empty,
 * marks it FINISHED and takes it out of the map. abort removes one handler's entry, cancels
 * network work only for the last entry in HTTP_REQUIRING, and pulls the session's queued task once
 * nothing is left.
 */
package com.dianping.imagemanager.utils.downloadphoto;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dianping.dataservice.DataService;
import com.dianping.dataservice.FullRequestHandle;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.Response;
import com.dianping.util.Log;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 图片下载服务
 * <br>功能：
 * <ul>
 * <li> 为每一个请求key建立一个“会话”--{@link Session}，相同key的请求入队到同一个会话中。
 * <li> 如果有多个请求请求同一张图，只会有一个实际的网络请求被发出。
 * <li> 会话处理完毕后从“runningSession”中移除，{@link SessionState}表示会话所处的状态。
 * <li> 线程池使用容量有限的LinkedBlockingQueue，队列满时丢弃最旧的任务。
 * <li> 其子类需要实现 {@link #startTask(Session)} 和 {@link #abortTask(SessionEntry)}
 * </ul>
 */
public abstract class BaseImageDownloadService implements DataService<BaseImageRequest, Response> {

    private static final String TAG = "BaseImageDownload";

    /**
     * Indexed directly by the MESSAGE_* codes, with slot 0 unused so codes 1 to 5 line up; update
     * reads MESSAGE_STRINGS[what], so it accepts only codes 0 to 5.
     */
    private static final String[] MESSAGE_STRINGS = {"","START", "PROGRESS", "FINISHED", "FAILED", "ABORT"};
    public static final int MESSAGE_START = 1;
    public static final int MESSAGE_PROGRESS = 2;
    public static final int MESSAGE_FINISHED = 3;
    public static final int MESSAGE_FAILED = 4;
    public static final int MESSAGE_ABORT = 5;

    /**
     * Holds each session from the exec that creates it until removeFromSession empties it, so a
     * later exec with the same key joins the existing session.
     */
    private final ConcurrentHashMap<String, Session> runningSession = new ConcurrentHashMap<String, Session>();

    private final Executor safeThreadPoolExecutor;
    // 线程池的等待队列，满时丢弃最旧的任务
    private final LinkedBlockingQueue<Runnable> mThreadPoolQueue = new LinkedBlockingQueue<Runnable>(128);

    public BaseImageDownloadService(int corePoolSize, int maximumPoolSize) {
        // Threads above the core count idle out after one second; once the 128-slot queue is full,
        // DiscardOldestPolicy drops the head of the queue so the new task can be queued, and the
        // dropped task never runs.
        safeThreadPoolExecutor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, 1, TimeUnit.SECONDS, mThreadPoolQueue, new ThreadPoolExecutor.DiscardOldestPolicy());
    }

    @Override
    public Response execSync(BaseImageRequest req) {
        // Only the asynchronous exec path is supported here; the synchronous call always yields
        // null.
        return null;
    }

    /**
     * 请求的有效性由 {@link #isRequestValid(BaseImageRequest)} 检查。
     * */
    @Override
    public void exec(BaseImageRequest request, RequestHandler<BaseImageRequest, Response> handler) {
        // Returns nothing; a subclass rejects a request by throwing, which stops exec before any
        // message is posted or session touched.
        isRequestValid(request);

        SessionEntry sessionEntry = new SessionEntry(request, handler);
        // START is posted before the session lookup, so a handler gets onRequestStart even when it
        // turns out to be a duplicate.
        update(MESSAGE_START, sessionEntry);

        Session session = getSession(request.getRequestKey());

        // A new session already holds this entry and starts in INIT, so the isRunning check below
        // starts it.
        if (session == null) {
            session = new Session(sessionEntry);
            Log.d(TAG, "init session by request=" + sessionEntry.request);
            runningSession.put(sessionEntry.request.getRequestKey(), session);
        } else {
            synchronized (session) {
                // Duplicates are found by handler identity, so a handler already waiting on this
                // key gets a single finish or fail callback.
                if (session.getItem(sessionEntry.handler) == null) {
                    session.add(sessionEntry);
                    Log.d(TAG, "add " + sessionEntry.request + " to session");
                } else {
                    Log.d(TAG, "task" + sessionEntry.request + " exists already");
                }
            }
        }

        Log.d(TAG, "session size:" + session.size());
        // isRunning is false only for INIT and FINISHED; a session already checking cache,
        // downloading or decoding is not started again, and the joining entry waits on that work.
        if (session != null && !session.isRunning()) {
            Log.d(TAG, "session is not running, startTask");
            startTask(session);
        }
    }

    @Override
    public void abort(BaseImageRequest request, RequestHandler<BaseImageRequest, Response> handler, boolean mayInterruptIfRunning) {
        isRequestValid(request);

        Session session = getSession(request.getRequestKey());
        // A FINISHED session has already delivered to and removed all of its entries.
        if (session != null && session.getState() != SessionState.FINISHED) {
            Iterator<SessionEntry> iterator = session.getIterator();
            while (iterator.hasNext()) {
                SessionEntry sessionEntry = iterator.next();
                if (sessionEntry.handler != handler) {
                    continue;
                }
                // The network request is cancelled only while it is in flight and only for the
                // last entry. Otherwise removing the entry is enough, because later steps go over
                // the remaining entries only.
                if (session.getState() == SessionState.HTTP_REQUIRING && session.size() == 1) {
                    // abortTask runs before the entry is removed, while size() still counts it as
                    // 1.
                    abortTask(sessionEntry);
                }
                // notifyHandler has no case for MESSAGE_ABORT, so the aborted handler gets no
                // callback.
                update(MESSAGE_ABORT, sessionEntry);
                // The loop stops after the first match, because exec never adds the same handler
                // twice.
                removeFromSession(session, iterator);
                break;
            }

            // 会话已空时，把它还在等待队列中的任务一并移除
            synchronized (session) {
                if (session.isEmpty()) {
                    Log.d(TAG, "waiting queue count=" + mThreadPoolQueue.size());
                    // The cast holds because submitTask, which takes only BaseTask, is the only
                    // path into the private executor; only the first matching task is removed.
                    Iterator<Runnable> runnableIterator = mThreadPoolQueue.iterator();
                    while (runnableIterator.hasNext()) {
                        BaseTask task = (BaseTask) runnableIterator.next();
                        if (session == task.session) {
                            Log.d(TAG, "remove a task from waiting queue which still has " + mThreadPoolQueue.size() + " in it.");
                            runnableIterator.remove();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts every request by default.
     */
    protected void isRequestValid(BaseImageRequest request) {
    }

    /**
     * 提交任务到线程池
     *
     * @param task task任务
     */
    public void submitTask(BaseTask task) {
        safeThreadPoolExecutor.execute(task);
    }

    public void update(int what, SessionEntry sessionEntry) {
        update(what, null, sessionEntry);
    }

    /**
     * The message targets notifyHandler with the entry as obj, so handler callbacks run on the
     * main looper and not on pool threads; the bundle is read back with peekData for PROGRESS.
     */
    public void update(int what, Bundle bundle, SessionEntry sessionEntry) {
        Log.d(TAG, "update message=" + MESSAGE_STRINGS[what] + " runningSession count=" + runningSession.size());
        Message msg = Message.obtain(notifyHandler, what, sessionEntry);
        if (bundle != null) {
            msg.setData(bundle);
        }
        notifyHandler.sendMessage(msg);
    }

    public Session getSession(String requestKey) {
        return runningSession.get(requestKey);
    }

    /**
     * The iterator must come from this session's getIterator. Locking the session makes removal,
     * the emptiness check and the FINISHED transition atomic with exec's check-then-add, which
     * holds the same monitor.
     */
    public void removeFromSession(Session session, Iterator<SessionEntry> iterator) {
        synchronized (session) {
            iterator.remove();
            if (session.isEmpty()) {
                session.setState(SessionState.FINISHED);
                // With the key gone from the map, the next exec for it builds a fresh session.
                runningSession.remove(session.getRequestKey());
            }
        }
    }

    public interface ServiceHandler {
    }

    /**
     * One caller's request and handler; response is set by a task before FINISHED or FAILED is
     * posted and is read on the main thread.
     */
    public static class SessionEntry {
        public BaseImageRequest request;
        public RequestHandler<BaseImageRequest, Response> handler;
        public Response response;

        public ServiceHandler serviceHandler;

        public SessionEntry(BaseImageRequest request, RequestHandler<BaseImageRequest, Response> handler) {
            this.request = request;
            this.handler = handler;
        }
    }

    /**
     * image request session grouping all entries with the same request key
     *
     */
    public static class Session {
        /**
         * url, cacheKey, cacheType and requestKey come from the first entry's request and are not
         * changed by later entries.
         */
        private String url;
        private String cacheKey;
        private long cacheType;
        private String requestKey;

        /**
         * A concurrent queue, so iterators never throw ConcurrentModificationException while other
         * threads add or remove entries.
         */
        private ConcurrentLinkedQueue<SessionEntry> sessionEntryQueue;
        /**
         * Set to minus elapsedRealtime when the download starts, so adding the current
         * elapsedRealtime later gives the elapsed milliseconds.
         */
        public long time;
        /**
         * Raw HTTP result stored before the session moves to DECODING.
         */
        public Object downloadResult;
        private SessionState state;

        public String url() {
            return url;
        }

        public long getCacheType() {
            return cacheType;
        }
        public String getCacheKey() {
            return cacheKey;
        }
        public String getRequestKey() {
            return requestKey;
        }

        public SessionState getState() {
            return state;
        }
        public void setState(SessionState state) {
            Log.d(TAG, "session state:" + this.state +" -> " + state);
            this.state = state;
        }

        public boolean isRunning() {
            return state != SessionState.INIT && state != SessionState.FINISHED;
        }

        public Session(SessionEntry sessionEntry) {
            this.url = sessionEntry.request.url();
            this.cacheKey = sessionEntry.request.getDiskCacheKey();
            this.cacheType = sessionEntry.request.getCacheType();
            this.requestKey = sessionEntry.request.getRequestKey();
            this.sessionEntryQueue = new ConcurrentLinkedQueue<SessionEntry>();
            this.sessionEntryQueue.add(sessionEntry);
            state = SessionState.INIT;
        }

        /**
         * Synchronized on the session, the same monitor as the synchronized(session) blocks in
         * exec, abort and removeFromSession.
         */
        public synchronized int size() {
            return sessionEntryQueue.size();
        }

        public synchronized void add(SessionEntry sessionEntry) {
            sessionEntryQueue.add(sessionEntry);
        }

        public synchronized boolean isEmpty() {
            return sessionEntryQueue.isEmpty();
        }

        /**
         * Linear scan by handler identity that returns the first match or null.
         */
        public synchronized SessionEntry getItem(RequestHandler<BaseImageRequest, Response> handler) {
            Iterator<SessionEntry> iterator = sessionEntryQueue.iterator();
            SessionEntry sessionEntry;
            while (iterator.hasNext()) {
                sessionEntry = iterator.next();
                if (sessionEntry.handler == handler) {
                    return sessionEntry;
                }
            }
            return null;
        }

        /**
         * Not synchronized; callers iterate without the lock and must remove through
         * removeFromSession.
         */
        public Iterator<SessionEntry> getIterator() {
            return sessionEntryQueue.iterator();
        }
    }

    /**
     * States advance INIT, then CACHE_CHECKING, HTTP_REQUIRING and DECODING, then FINISHED once
     * the session is empty; tasks compare the state before acting, so work on an emptied session
     * is dropped.
     */
    public static enum SessionState{
        INIT,
        CACHE_CHECKING,
        HTTP_REQUIRING,
        DECODING,
        FINISHED;
    }

    public static abstract class BaseTask implements Runnable {
        /**
         * The constructor does not check the session, so the creator must pass a valid one.
         */
        public final Session session;

        /**
         * 需要外界判断session的有效性。
         * @param aSession
         */
        public BaseTask(Session aSession) {
            this.session = aSession;
        }

        @Override
        public void run() {
            // The pool thread keeps this priority for later tasks.
            if (Thread.currentThread().getPriority() != Thread.MAX_PRIORITY) {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            }
            if (session == null || session.isEmpty()) {
                return;
            }
        }
    }

    /**
     * implement this method to do your job.
     * @param session
     */
    abstract protected void startTask(Session session);

    /**
     * implement this method to abort the task.
     * 只在会话处于 HTTP_REQUIRING 状态时被调用。
     * @param sessionEntry
     */
    abstract protected void abortTask(SessionEntry sessionEntry);

    /**
     * 在主线程把消息分发给请求的handler。
     */
    private final Handler notifyHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages whose obj is not a SessionEntry are ignored.
            if (msg.obj instanceof SessionEntry) {
                SessionEntry s = (SessionEntry) msg.obj;
                switch (msg.what) {
                    case MESSAGE_START:
                        // START and PROGRESS reach only FullRequestHandle handlers, while FINISHED
                        // and FAILED reach any handler.
                        if( s.handler instanceof FullRequestHandle){
                            ((FullRequestHandle)s.handler).onRequestStart(s.request);
                        }
                        break;
                    case MESSAGE_PROGRESS:
                        // PROGRESS is delivered only when the count and total bundle is attached.
                        Bundle b = msg.peekData();
                        if (b != null) {
                            if( s.handler instanceof FullRequestHandle){
                                ((FullRequestHandle)s.handler).onRequestProgress(s.request, b.getInt("count"), b.getInt("total"));
                            }
                        }
                        break;
                    case MESSAGE_FINISHED:
                        s.handler.onRequestFinish(s.request,s.response);
                        break;
                    case MESSAGE_FAILED:
                        s.handler.onRequestFailed(s.request,s.response);
                        break;
                }
            }
        }
    };
}
