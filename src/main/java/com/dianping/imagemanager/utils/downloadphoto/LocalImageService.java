/*
 * Decodes image files from local storage for LocalImageRequests, either on a pool thread through
 * the session machinery or on the caller's thread through execSync. startTask marks a session
 * DECODING and queues a LocalImageTask, which decodes each entry, reports success or failure and
 * removes it from the session. Both paths share getBitmapFromDisk. It may swap the path for a
 * media-store thumbnail, downsamples toward the requested width, and rotates by the angle
 * BitmapUtils reads from the file. It then applies the request's processor.
 */
package com.dianping.imagemanager.utils.downloadphoto;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.provider.MediaStore;

import com.dianping.app.DPApplication;
import com.dianping.dataservice.Response;
import com.dianping.dataservice.impl.BasicResponse;
import com.dianping.imagemanager.utils.ImageProcessor;
import com.dianping.util.BitmapUtils;
import com.dianping.util.Log;

import java.io.File;
import java.util.Iterator;

public class LocalImageService extends BaseImageDownloadService {
    private static final String TAG = "LocalImageService";

    private static final int CPU_COUNT    = Runtime.getRuntime().availableProcessors();
    /**
     * With 4 processors, for example, the base constructor gets 5 and 9.
     */
    public static final int CORE_POOL_SIZE  = CPU_COUNT + 1;
    public static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;

    private ContentResolver contentResolver;

    private static class LocalImageServiceInnerClass {
        static final LocalImageService LocalImageServiceInstance = new LocalImageService();
    }

    public static LocalImageService getInstance() {
        return LocalImageServiceInnerClass.LocalImageServiceInstance;
    }

    @Override
    protected void isRequestValid(BaseImageRequest request) {
        if (!(request instanceof  LocalImageRequest)) {
            throw new IllegalArgumentException("request must be a LocalImageRequest");
        }
    }

    @Override
    protected void startTask(Session session) {
        session.setState(SessionState.DECODING);
        submitTask(new LocalImageTask(session));
    }

    @Override
    public Response execSync(BaseImageRequest request) {
        if (!(request instanceof LocalImageRequest)) {
            throw new IllegalArgumentException("request must be a LocalImageRequest");
        }
        Bitmap bitmap = getBitmapFromDisk((LocalImageRequest) request);
        if (bitmap == null) {
            return new BasicResponse(null, "fail to decode bitmap");
        }
        return new BasicResponse(bitmap, null);
    }

    @Override
    protected void abortTask(SessionEntry sessionEntry) {

    }

    class LocalImageTask extends BaseTask {

        public LocalImageTask(Session session) {
            super(session);
        }

        @Override
        public void run() {
            if (session.getState() == SessionState.FINISHED) {
                return;
            }

            Iterator<SessionEntry> iterator = session.getIterator();
            while(iterator.hasNext()) {
                SessionEntry entry = iterator.next();
                LocalImageRequest request = (LocalImageRequest) entry.request;
                Bitmap bitmap = getBitmapFromDisk(request);

                // The decode can take long, so the state is checked again and a result for a
                // finished session is dropped without being reported.
                if (session.getState() == SessionState.FINISHED) {
                    return;
                }
                if (bitmap == null) {
                    entry.response = new BasicResponse(null, "fail to decode bitmap");
                    update(MESSAGE_FAILED, entry);
                } else {
                    entry.response = new BasicResponse(bitmap, null);
                    update(MESSAGE_FINISHED, entry);
                }

                removeFromSession(session, iterator);
            }
            // Entries that exec added after the iterator passed them get another pass.
            if (!session.isEmpty()) {
                run();
            }
        }
    }

    private LocalImageService() {
        super(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE);
        contentResolver = DPApplication.instance().getContentResolver();
    }

    private Bitmap getBitmapFromDisk(LocalImageRequest request) {
        return getBitmapFromDisk(request.url(), request.getImageId(), request.getWidth(), request.getHeight(), request.getImageProcessor());
    }

    private Bitmap getBitmapFromDisk(String url, int thumbnailId, int targetWidth, int targetHeight, ImageProcessor processor) {
        Bitmap bitmap = null;
        // The angle is read from the original file before url may be replaced by a thumbnail path,
        // so a thumbnail is turned by its source image's angle.
        int degree = BitmapUtils.readPictureDegree(url);
        // Only a positive image id triggers the media-store query; the default 0 skips it.
        if (thumbnailId > 0) {
            String[] THUMBNAIL_PROJECTION = new String[] {
                    MediaStore.Images.Thumbnails.DATA,
                    MediaStore.Images.Thumbnails.IMAGE_ID };
            Cursor cursor = contentResolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                    THUMBNAIL_PROJECTION,
                    MediaStore.Images.Thumbnails.IMAGE_ID + "=" + thumbnailId,
                    null,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                String thumbnailUrl = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
                File thumbnailFile = new File(thumbnailUrl);
                // A thumbnail row whose file is gone falls back to decoding the full image at url.
                if (thumbnailFile.exists() && thumbnailFile.isFile()) {
                    url = thumbnailUrl;
                    Log.d(TAG, "找到缩略图");
                } else {
                    //图库中有无效路径的缩略图,直接放弃
                    Log.d(TAG, "不存在缩略图,url:" + url);
                }
            } else {
                Log.d(TAG, "不存在缩略图,url:" + url);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            //第一次decode，不加载Bitmap到内存
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(url, options);
            int inSampleSize = 1;
            // Images no wider than the target are decoded at full size even when taller than
            // targetHeight. Otherwise the sample is size/target + 1 on the side that shrinks less.
            // For a 4000x1000 image with target 400x400, 4000*400 > 1000*400, so the sample is
            // 1000/400+1 = 3. With targetHeight 0 and width 760, a 4000-wide image gives
            // 4000/760+1 = 6.
            if (options.outWidth > targetWidth) {
                if (targetHeight > 0) {
                    //按宽高中缩放比例较小的一边计算采样率
                    if (options.outWidth * targetHeight > options.outHeight * targetWidth) {
                        inSampleSize = options.outHeight / targetHeight + 1;
                    } else {
                        inSampleSize = options.outWidth / targetWidth + 1;
                    }
                } else {
                    inSampleSize = options.outWidth / targetWidth + 1;
                }
            }
            options.inSampleSize = inSampleSize;
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(url, options);
            if (degree != 0) {
                Matrix m = new Matrix();
                // After the full decode outWidth and outHeight hold the sampled bitmap's size, so
                // the rotation covers the whole decoded bitmap, and the unrotated copy is then
                // recycled.
                m.setRotate(degree, (float) options.outWidth / 2.0f, (float) options.outHeight / 2.0f);
                Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, options.outWidth, options.outHeight, m, false);
                bitmap.recycle();
                bitmap = newBitmap;
            }
            // If the processor throws, the catch below returns the rotated but unprocessed bitmap;
            // a failed decode with a nonzero angle throws at createBitmap and ends with null.
            if (processor != null) {
                bitmap = processor.doPostProcess(bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
