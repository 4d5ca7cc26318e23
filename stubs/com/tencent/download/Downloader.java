/** Stand-in for the Tencent downloader: fetches URLs over HTTP into files on background threads (stubs/, not the real library). */
package com.tencent.download;

import android.content.Context;

import com.tencent.download.core.DownloadResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Downloads run at most getMaxConcurrent() at once; waiting ones start in FIFO order, LIFO ones
 * jump the queue. Listener calls come on the download thread.
 */
public class Downloader {

    public static final int ERROR_NETWORK = -1;

    public enum Priority {
        FIFO, LIFO
    }

    public interface DownloadListener {
        void onDownloadCanceled(String url);

        void onDownloadFailed(String url, DownloadResult result);

        void onDownloadSucceed(String url, DownloadResult result);

        /**
         * progress is the received share of totalSize, 0 to 1.
         */
        void onDownloadProgress(String url, long totalSize, float progress);
    }

    private final ExecutorService executor;
    private final ArrayDeque<Task> waiting = new ArrayDeque<Task>();
    private final List<Task> running = new ArrayList<Task>();
    private int maxConcurrent = 2;

    /**
     * The app id names the account of the real service and is not needed here; name names the
     * download threads.
     */
    public Downloader(Context context, String appId, final String name) {
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "Downloader-" + name);
            }
        });
    }

    public synchronized void setMaxConcurrent(int maxConcurrent) {
        this.maxConcurrent = Math.max(1, maxConcurrent);
        schedule();
    }

    /**
     * Fetches url into the file at path; the listener hears progress and then success (with the
     * path), failure or cancellation.
     */
    public synchronized void download(String url, String path, Priority priority, DownloadListener listener) {
        Task task = new Task(url, path, listener);
        if (priority == Priority.LIFO) {
            waiting.addFirst(task);
        } else {
            waiting.addLast(task);
        }
        schedule();
    }

    /**
     * Cancels the downloads of url for this listener, waiting or running; each reports
     * onDownloadCanceled.
     */
    public void cancel(String url, DownloadListener listener) {
        List<Task> canceled = new ArrayList<Task>();
        synchronized (this) {
            for (Iterator<Task> it = waiting.iterator(); it.hasNext(); ) {
                Task task = it.next();
                if (task.matches(url, listener)) {
                    it.remove();
                    canceled.add(task);
                }
            }
            for (Task task : running) {
                if (task.matches(url, listener)) {
                    task.canceled = true;
                }
            }
        }
        for (Task task : canceled) {
            task.listener.onDownloadCanceled(task.url);
        }
    }

    private synchronized void schedule() {
        while (running.size() < maxConcurrent && !waiting.isEmpty()) {
            final Task task = waiting.pollFirst();
            running.add(task);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } finally {
                        synchronized (Downloader.this) {
                            running.remove(task);
                            schedule();
                        }
                    }
                }
            });
        }
    }

    private static class Task {
        final String url;
        final String path;
        final DownloadListener listener;
        volatile boolean canceled;

        Task(String url, String path, DownloadListener listener) {
            this.url = url;
            this.path = path;
            this.listener = listener;
        }

        boolean matches(String url, DownloadListener listener) {
            return this.url.equals(url) && this.listener == listener;
        }

        /**
         * Writes to path + ".tmp" and renames it when complete, so path never holds half a file.
         */
        void run() {
            File file = new File(path);
            File tmp = new File(path + ".tmp");
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                int status = connection.getResponseCode();
                if (status / 100 != 2) {
                    listener.onDownloadFailed(url, new DownloadResult(path, status));
                    return;
                }
                long total = connection.getContentLength();
                long received = 0;
                int lastPercent = -1;
                File dir = file.getParentFile();
                if (dir != null) {
                    dir.mkdirs();
                }
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(tmp);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        if (canceled) {
                            break;
                        }
                        out.write(buffer, 0, n);
                        received += n;
                        // Reported once per whole percent when the size is known.
                        int percent = total > 0 ? (int) (received * 100 / total) : -1;
                        if (percent > lastPercent) {
                            lastPercent = percent;
                            listener.onDownloadProgress(url, total, received / (float) total);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                if (canceled) {
                    tmp.delete();
                    listener.onDownloadCanceled(url);
                } else if ((!file.exists() || file.delete()) && tmp.renameTo(file)) {
                    listener.onDownloadSucceed(url, new DownloadResult(path, 0));
                } else {
                    listener.onDownloadFailed(url, new DownloadResult(path, ERROR_NETWORK));
                }
            } catch (IOException e) {
                tmp.delete();
                if (canceled) {
                    listener.onDownloadCanceled(url);
                } else {
                    listener.onDownloadFailed(url, new DownloadResult(path, ERROR_NETWORK));
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
