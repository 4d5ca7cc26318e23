/**
 * Stand-in for the framework's disk cache (stubs/, not the real framework): bitmaps by key and
 * category, in memory and as PNG files under <app cache dir>/dpcache/<category>/. cacheType is a
 * validity in ms as in DPNetworkImageView.CacheType: an entry expires that long after it was
 * stored (PERMANENT never does). The callers here pass memoryOnly false: entries also go to files.
 */
package com.dianping.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.dianping.app.DPApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DPCache {
    private static DPCache instance;

    private final File dir;
    private final LruCache<String, Entry> memory =
            new LruCache<String, Entry>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Entry entry) {
                    return Math.max(1, entry.bitmap.getByteCount());
                }
            };

    public static synchronized DPCache getInstance() {
        if (instance == null) {
            instance = new DPCache(new File(DPApplication.instance().getCacheDir(), "dpcache"));
        }
        return instance;
    }

    private DPCache(File dir) {
        this.dir = dir;
    }

    public Bitmap getBitmap(String key, String category, long cacheType, boolean memoryOnly) {
        Entry entry = memory.get(category + "/" + key);
        if (entry != null && isValid(entry.time, cacheType)) {
            return entry.bitmap;
        }
        File file = file(key, category);
        if (!file.isFile() || !isValid(file.lastModified(), cacheType)) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap != null) {
            memory.put(category + "/" + key, new Entry(bitmap, file.lastModified()));
        }
        return bitmap;
    }

    public boolean containsKey(String key, String category, long cacheType) {
        Entry entry = memory.get(category + "/" + key);
        if (entry != null && isValid(entry.time, cacheType)) {
            return true;
        }
        File file = file(key, category);
        return file.isFile() && isValid(file.lastModified(), cacheType);
    }

    public void put(String key, String category, Bitmap bitmap, long cacheType, boolean memoryOnly) {
        long now = System.currentTimeMillis();
        memory.put(category + "/" + key, new Entry(bitmap, now));
        File file = file(key, category);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            file.delete();
            return;
        }
        file.setLastModified(now);
    }

    public void clearMemoryCache() {
        memory.evictAll();
    }

    public void clearFileCache() {
        delete(dir);
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    private File file(String key, String category) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format("%02x", b & 0xff));
            }
            return new File(new File(dir, category), name.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** PERMANENT is half of Long.MAX_VALUE, so the sum cannot overflow. */
    private static boolean isValid(long time, long cacheType) {
        return time + cacheType > System.currentTimeMillis();
    }

    private static final class Entry {
        final Bitmap bitmap;
        final long time;

        Entry(Bitmap bitmap, long time) {
            this.bitmap = bitmap;
            this.time = time;
        }
    }
}
