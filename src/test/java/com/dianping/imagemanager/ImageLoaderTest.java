/*
 * Drives the shared image downloader end to end against pictures from the test server, whose file
 * names ending in _WxH come back decoded at that size. Each test builds requests, hands them to
 * the downloader through load, and records the listener callbacks in a Heard. Callbacks can arrive
 * on the services' threads, so tests poll with waitFor and then settle before comparing the exact
 * callback lists. The cases cover cache-only misses, disk and memory hits, the QCloud switch,
 * width sampling of a local file, two loads sharing one transfer, discard, and progress messages
 * without counts.
 */
package com.dianping.imagemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.dianping.app.DPApplication;
import com.dianping.cache.DPCache;
import com.dianping.configservice.impl.ConfigHelper;
import com.dianping.imagemanager.utils.ImageProcessor;
import com.dianping.imagemanager.utils.downloadphoto.BaseImageDownloadService;
import com.dianping.imagemanager.utils.downloadphoto.BaseImageRequest;
import com.dianping.imagemanager.utils.downloadphoto.DPImageDownloadService;
import com.dianping.imagemanager.utils.downloadphoto.DPImageDownloader;
import com.dianping.imagemanager.utils.downloadphoto.LocalImageRequest;
import com.dianping.imagemanager.utils.downloadphoto.NetworkImageRequest;
import com.dianping.wed.AppTestCase;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The image loader against the server stand-in's pictures; its services call back from their own threads. */
public class ImageLoaderTest extends AppTestCase {

    /** Records what a listener heard: "start", "ok WxH", "failed <error>", "progress". */
    static class Heard implements DPImageDownloader.ImageDownloadListener {
        /**
         * A copy-on-write list, because listener threads append while the test thread reads and
         * compares the list.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        Bitmap bitmap;

        /**
         * Each callback appends one entry, so a list compared with assertEquals also shows how
         * often and in what order each event came.
         */
        public void onDownloadStarted(BaseImageRequest r) { calls.add("start"); }
        public void onDownloadSucceed(BaseImageRequest r, Bitmap b) { bitmap = b; calls.add("ok " + b.getWidth() + "x" + b.getHeight()); }
        public void onDownloadFailed(BaseImageRequest r, String error) { calls.add("failed " + error); }
        public void onDownloadProgress(BaseImageRequest r, int count, int total) { calls.add("progress"); }
        public void onDownloadCanceled(BaseImageRequest r) { calls.add("canceled"); }

        /**
         * Only "ok" or "failed" end a load here. A task that is only canceled, or only reports
         * progress, never counts as done, so waitFor on it runs its full 10 s.
         */
        boolean done() { return calls.stream().anyMatch(c -> c.startsWith("ok") || c.startsWith("failed")); }
    }

    @After
    public void plainDownloads() {
        // The flag is static, so the QCloud test would otherwise switch every later test in this
        // JVM to that downloader.
        ConfigHelper.enableQCloudDownload = false;
    }

    /**
     * Asserts that loadImage accepted the task, then returns the task so a caller can discard it
     * later.
     */
    static DPImageDownloader.LoadImageTask load(BaseImageRequest request, Heard heard) {
        DPImageDownloader.LoadImageTask task = new DPImageDownloader.LoadImageTask(request, heard);
        assertTrue(DPImageDownloader.getInstance().loadImage(task));
        return task;
    }

    /** A cache-only request misses, a load lands in disk and memory, the next load is answered from memory. */
    void loadsThroughDiskAndMemory(String name) throws Exception {
        // The _120x80 suffix decides the size the server serves, which is why every success below
        // reads "ok 120x80".
        String url = server.url() + "/img/" + name + "_120x80.png";
        Heard miss = new Heard();
        // With request option 1 and nothing stored yet, the listener hears start and then the
        // "cache only" failure, with no network fetch.
        load(new NetworkImageRequest.Builder(url).setRequestOption(1).build(), miss);
        waitFor(miss::done);
        assertEquals(Arrays.asList("start", "failed cache only"), miss.calls);

        Heard first = new Heard();
        load(new NetworkImageRequest.Builder(url).build(), first);
        waitFor(first::done);
        // Only the last entry is checked, because progress entries may come between start and ok.
        assertEquals("ok 120x80", first.calls.get(first.calls.size() - 1));

        Heard again = new Heard();
        load(new NetworkImageRequest.Builder(url).build(), again);
        // No waitFor here: the memory hit is answered inside loadImage before it returns, with no
        // "start", and assertSame shows it is the very Bitmap from the first load.
        assertEquals(Arrays.asList("ok 120x80"), again.calls);
        assertSame(first.bitmap, again.bitmap);

        // another memory key (a processor's tag), cache only: answered from the disk copy
        DPCache.getInstance().clearMemoryCache();
        // Option 1 again. With memory cleared and a new memory key, the only way to succeed is to
        // decode the file the first load wrote to disk.
        NetworkImageRequest fromDisk = new NetworkImageRequest.Builder(url).setRequestOption(1).build();
        // The processor changes nothing in the bitmap. Only its tag matters, because it gives the
        // request a memory key unlike the plain request's.
        fromDisk.setImageProcessor(new ImageProcessor() {
            public String tag() { return "same"; }
            public Bitmap doPostProcess(Bitmap bitmap) { return bitmap; }
        });
        Heard disk = new Heard();
        load(fromDisk, disk);
        waitFor(disk::done);
        assertEquals(Arrays.asList("start", "ok 120x80"), disk.calls);
    }

    @Test
    public void networkImageLoadsThroughHttpService() throws Exception {
        loadsThroughDiskAndMemory("t5dp");
    }

    @Test
    public void networkImageLoadsThroughQCloudDownloader() throws Exception {
        // Sends the same scenario through the QCloud downloader; plainDownloads resets the flag
        // afterwards.
        ConfigHelper.enableQCloudDownload = true;
        loadsThroughDiskAndMemory("t5qcloud");
    }

    @Test
    public void localImageIsSampledDownToTheRequestedWidth() throws Exception {
        // The picture is fetched from the server into the app's cache dir, so the local request
        // reads a real file at a path.
        File file = new File(DPApplication.instance().getCacheDir(), "t5local.png");
        try (InputStream in = new URL(server.url() + "/img/t5local_400x300.png").openStream();
             FileOutputStream out = new FileOutputStream(file)) {
            in.transferTo(out);
        }
        // two loads of one key before the first is decoded share one decode
        Heard a = new Heard();
        Heard b = new Heard();
        // Both requests are made before any main-looper work runs, so the second finds the first
        // still pending.
        load(new LocalImageRequest.Builder(file.getPath()).setWidth(100).build(), a);
        load(new LocalImageRequest.Builder(file.getPath()).setWidth(100).build(), b);
        waitFor(() -> a.done() && b.done());
        // Runs the looper a while longer, so any extra callback would show up in the exact lists
        // below.
        settle();
        // A 400x300 file asked for at width 100 comes back 80x60: a fifth of each side, keeping
        // 4:3, and narrower than the width asked for.
        assertEquals(Arrays.asList("start", "ok 80x60"), a.calls);
        assertEquals(Arrays.asList("start", "ok 80x60"), b.calls);

        // without a width the request decodes at its default width
        Heard c = new Heard();
        load(new LocalImageRequest.Builder(file.getPath()).build(), c);
        waitFor(c::done);
        settle();
        // The default width is not fixed here, so only the kind of the second callback is checked.
        // The list is the failure message.
        assertTrue(c.calls.toString(), c.calls.get(1).startsWith("ok "));
    }

    @Test
    public void discardStopsOnlyThatTasksCallbacks() throws Exception {
        String url = server.url() + "/img/t5discard_120x80.png";
        Heard a = new Heard();
        Heard b = new Heard();
        // Both tasks ask for one URL, so they share one download session in the service.
        DPImageDownloader.LoadImageTask taskA = load(new NetworkImageRequest.Builder(url).build(), a);
        load(new NetworkImageRequest.Builder(url).build(), b);
        // while the shared transfer is in flight (its answer waits for the main looper)
        BaseImageDownloadService service = DPImageDownloadService.getInstance();
        // Polls for up to 10 s without idling the main looper, so the transfer's answer stays
        // queued while taskA is discarded. If the state never appears, the test goes on after the
        // timeout.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && (service.getSession(url) == null
                || service.getSession(url).getState() != BaseImageDownloadService.SessionState.HTTP_REQUIRING); ) {
            Thread.sleep(5);
        }
        DPImageDownloader.getInstance().discard(taskA);
        waitFor(b::done);
        settle();
        // taskA heard "start" before the discard and nothing after it, while b below still gets
        // the shared bitmap.
        assertEquals(Arrays.asList("start"), a.calls);
        assertEquals("ok 120x80", b.calls.get(b.calls.size() - 1));
    }

    @Test
    public void progressWithoutCountsIsNotReported() {
        Heard heard = new Heard();
        DPImageDownloader.LoadImageTask task = new DPImageDownloader.LoadImageTask(
                new NetworkImageRequest.Builder(server.url() + "/img/t5p.png").build(), heard);
        // Posts a progress message straight to the service with a session entry that carries no
        // byte counts.
        DPImageDownloadService.getInstance().update(BaseImageDownloadService.MESSAGE_PROGRESS,
                new BaseImageDownloadService.SessionEntry(task.request, task.handler));
        settle();
        // Not even "progress" reaches the listener when the counts are missing.
        assertEquals(Arrays.asList(), heard.calls);
    }
}
