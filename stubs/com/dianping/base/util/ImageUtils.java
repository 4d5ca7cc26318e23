/** Stand-in for the app framework's photo helpers (stubs/, not the real framework). */
package com.dianping.base.util;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.dianping.base.app.NovaActivity;

import java.io.File;

public class ImageUtils {

    private static final int MIN_PHOTO_SIZE = 140;
    private static final int PHOTO_CROP_WITH_DATA = 3025;

    /** False when the file does not decode or its shorter side is under 140 px. */
    public static boolean checkPhotoSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return false;
        }
        return Math.min(options.outWidth, options.outHeight) >= MIN_PHOTO_SIZE;
    }

    /** Opens the system crop screen on the file (square, 300x300, bitmap returned in extra "data") for result 3025. */
    public static void doCropPhoto(NovaActivity activity, String path) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(Uri.fromFile(new File(path)), "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("return-data", true);
        activity.startActivityForResult(intent, PHOTO_CROP_WITH_DATA);
    }
}
