package com.dianping.wed.photo;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the app's photo chooser. The chosen file paths come back to the activity's
 * onActivityResult for REQUEST_CODE with RESULT_OK, as the ArrayList<String> extra
 * EXTRA_SELECTED_PHOTOS.
 */
public class SelectPhotoUtil {

    public static final int REQUEST_CODE = 1000;
    public static final String EXTRA_MAX_COUNT = "maxCount";
    public static final String EXTRA_SELECTED_PHOTOS = "selectedPhotos";

    /**
     * maxCount is how many photos may be chosen; choosing that many returns at once.
     */
    public static void selectPhoto(Activity activity, int maxCount) {
        Intent intent = new Intent(activity, SelectPhotoActivity.class);
        intent.putExtra(EXTRA_MAX_COUNT, maxCount);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
