/*
 * Checks the server for a startup-page image and keeps one copy of it in the app's private files.
 * The file's name is stored in the startup-page preferences under TYPE_STARTUP. start() queues the
 * intent, and onHandleIntent sends the MApi request. onRequestFinish reads PicUrl and hands it to
 * downloadImage, whose download listener calls saveFile on success. The fields startupRequest and
 * startupImageRequest identify the pending request in each callback, and each is set to null once
 * it is handled. The stored name is cleared when the server gives no image, or when a download
 * fails after the old file was deleted.
 */
package com.dianping.wed.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.dianping.app.DPApplication;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.dataservice.mapi.MApiService;
import com.dianping.imagemanager.utils.downloadphoto.BaseImageRequest;
import com.dianping.imagemanager.utils.downloadphoto.DPImageDownloader;
import com.dianping.imagemanager.utils.downloadphoto.NetworkImageRequest;
import com.dianping.util.TextUtils;
import com.dianping.wed.app.NovaWedApplication;
import com.dianping.wed.utils.SPConstant;

import java.io.FileOutputStream;
import java.io.IOException;

public class PullImageService extends IntentService implements RequestHandler<MApiRequest, MApiResponse> {

    final String TAG = getClass().getSimpleName();

    /**
     * Serves both as the preference key for the saved file name and as the only type downloadImage
     * acts on.
     */
    public static final String TYPE_STARTUP = "STARTUP";

    DPImageDownloader.LoadImageTask loadImageTask;
    /**
     * Compared by identity in the download listener, so only this request's callbacks take effect.
     */
    BaseImageRequest startupImageRequest;

    /**
     * Compared by identity in onRequestFinish and onRequestFailed, then set to null so a second
     * callback for the same request is ignored.
     */
    MApiRequest startupRequest;

    public PullImageService() {
        // IntentService uses this string to name its worker thread.
        super("pullimageservice");
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, PullImageService.class);
        context.startService(intent);
    }

    private MApiService mapiService() {
        return (MApiService) DPApplication.instance().getService("mapi");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Does nothing unless the running application is a NovaWedApplication.
        if (this.getApplication() == null || !(this.getApplication() instanceof NovaWedApplication)) {
            return;
        }

        // CacheType.DISABLED makes every run ask the server instead of reusing a cached answer.
        startupRequest = BasicMApiRequest.mapiGet("http://m.api.dianping.com/dpwed/wedstartuppage.bin",
                CacheType.DISABLED);
        mapiService().exec(startupRequest, this);
    }

    @Override
    public void onRequestFinish(MApiRequest req, MApiResponse resp) {
        Log.i(TAG, "onRequestFinish");
        if (req == startupRequest) {
            startupRequest = null;
            DPObject obj = (DPObject) resp.result();
            if (obj == null) {
                // With no result the service stops and leaves the stored file name and file
                // untouched.
                stopSelf();
            } else {
                String imageUrl = obj.getString("PicUrl");
                if (TextUtils.isEmpty(imageUrl)) {
                    // no startup image: clear the saved one
                    sharedPreferences().edit().putString(TYPE_STARTUP, "").commit();
                    stopSelf();
                } else {
                    Log.i(TAG, imageUrl);
                    downloadImage(imageUrl, TYPE_STARTUP);
                }
            }
        }
    }

    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
        Log.i(TAG, "onRequestFailed");
        if (req == startupRequest) {
            startupRequest = null;
            stopSelf();
        }
    }

    /**
     * The file name is the last path segment of url, so ".../img/a.jpg" becomes "a.jpg". If it
     * equals the stored name, nothing is downloaded. A url with no '/' is ignored.
     */
    void downloadImage(String url, String type) {
        if (TYPE_STARTUP.equals(type)) {
            final String oldUrl = sharedPreferences().getString(type, "");
            final int index = url.lastIndexOf('/');
            if (index != -1) {
                final String newUrl = url.substring(index + 1);
                Log.i(TAG, newUrl);
                if (oldUrl.equals(newUrl)) {
                    Log.i(TAG, "image already exists");
                } else {

                    try {
                        // The old file is deleted before the new download starts, and any
                        // exception is only logged. That is why a failed download must also clear
                        // the preference.
                        getApplicationContext().deleteFile(oldUrl);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    NetworkImageRequest.Builder builder = new NetworkImageRequest.Builder(url);

                    startupImageRequest = builder.build();
                    loadImageTask = new DPImageDownloader.LoadImageTask(startupImageRequest, new DPImageDownloader.ImageDownloadListener() {
                        @Override
                        public void onDownloadStarted(BaseImageRequest downloadEntity) {

                        }

                        @Override
                        public void onDownloadCanceled(BaseImageRequest downloadEntity) {
                            if (downloadEntity == startupImageRequest) {
                                startupImageRequest = null;
                                Log.i(TAG, "startup image download onDownloadCanceled");
                                stopSelf();
                            }
                        }

                        @Override
                        public void onDownloadProgress(BaseImageRequest downloadEntity, int totalLength, int receivedLength) {

                        }

                        @Override
                        public void onDownloadFailed(BaseImageRequest downloadEntity, String filePath) {
                            if (downloadEntity == startupImageRequest) {
                                startupImageRequest = null;
                                Log.i(TAG, "startup image download onDownloadFailed");
                                // the old file is already deleted: the pref must not name it any more
                                sharedPreferences().edit().putString(TYPE_STARTUP, "").commit();
                                stopSelf();
                            }
                        }

                        @Override
                        public void onDownloadSucceed(BaseImageRequest downloadEntity, Bitmap bitmap) {
                            if (downloadEntity == startupImageRequest) {
                                startupImageRequest = null;
                                // Only a non-null bitmap is saved. newUrl is captured from the
                                // enclosing method and becomes the file name.
                                if (bitmap != null) {
                                    Log.i(TAG, "startup image download onDownloadSucceed");
                                    Log.i(TAG, "startup bitmap width:" + bitmap.getWidth() + ",height:" + bitmap.getHeight());
                                    saveFile(bitmap, TYPE_STARTUP, newUrl);
                                    stopSelf();
                                }
                            }
                        }
                    });
                    DPImageDownloader.getInstance().loadImage(loadImageTask);
                }
            }
        }

    }

    /**
     * Writes the bitmap as JPEG at quality 90 into a private file named name; MODE_PRIVATE
     * replaces any existing file. The preference under type is updated only when compress returns
     * true. Exceptions are logged, and the finally block closes the stream if the write threw
     * before it was closed.
     */
    void saveFile(Bitmap b, String type, String name) {
        if (b != null && !TextUtils.isEmpty(name)) {
            FileOutputStream fos = null;
            try {
                fos = getApplicationContext().openFileOutput(name, MODE_PRIVATE);
                boolean saved = b.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.flush();
                fos.close();
                Log.i(TAG, "save file:" + name);
                if (saved) {
                    sharedPreferences().edit().putString(type, name).commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * Every read and write of the stored startup file name goes through this preferences file.
     */
    SharedPreferences sharedPreferences() {
        return getApplicationContext().getSharedPreferences(SPConstant.SPKEY_WED_STARTUPPAGE, MODE_PRIVATE);
    }


}
