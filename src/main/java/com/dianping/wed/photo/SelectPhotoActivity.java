package com.dianping.wed.photo;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import com.dianping.base.app.NovaActivity;
import com.dianping.util.Log;
import com.dianping.util.ViewUtils;
import com.dianping.wed.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Photo chooser started by SelectPhotoUtil: the device's photos, newest first, in a GridPhotoView
 * whose first cell takes a new picture with the camera. The chosen paths are returned when the
 * limit is reached, or with a new camera picture.
 */
public class SelectPhotoActivity extends NovaActivity {

    private static final String TAG = "SelectPhotoActivity";
    private static final int REQUEST_CAMERA = 1;

    GridPhotoView gridPhotoView;
    int maxCount;
    /**
     * Where the camera writes the picture it is taking; null when no picture is being taken.
     */
    Uri cameraUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        maxCount = Math.max(1, getIntent().getIntExtra(SelectPhotoUtil.EXTRA_MAX_COUNT, 1));
        if (savedInstanceState != null) {
            cameraUri = savedInstanceState.getParcelable("cameraUri");
        }
        setTitle("选择照片");

        gridPhotoView = new GridPhotoView(this);
        // The grid's cells leave 6dp between and 5dp around them.
        int padding = ViewUtils.dip2px(this, 5);
        gridPhotoView.setPadding(padding, padding, padding, padding);
        gridPhotoView.setHorizontalSpacing(ViewUtils.dip2px(this, 6));
        gridPhotoView.setVerticalSpacing(ViewUtils.dip2px(this, 6));
        gridPhotoView.setMaxSelectedCount(maxCount);
        gridPhotoView.setPhotos(queryPhotos());
        gridPhotoView.setCameraClickListener(new GridPhotoView.OnCameraClickListener() {
            @Override
            public void onCameraClick() {
                openCamera();
            }
        });
        gridPhotoView.setSelectChangedListener(new GridPhotoView.OnSelectChangedListener() {
            @Override
            public void onSelectChanged(int index, boolean isSelected, ArrayList<String> allSelected) {
                if (allSelected.size() >= maxCount) {
                    finishWithPhotos(allSelected);
                }
            }
        });
        setContentView(gridPhotoView);
    }

    /**
     * Returns the paths with RESULT_OK; with none chosen the screen closes as cancelled.
     */
    void finishWithPhotos(ArrayList<String> photos) {
        if (!photos.isEmpty()) {
            Intent data = new Intent();
            data.putStringArrayListExtra(SelectPhotoUtil.EXTRA_SELECTED_PHOTOS, new ArrayList<String>(photos));
            setResult(RESULT_OK, data);
        }
        finish();
    }

    /**
     * Paths of the images in the media store that exist as files, newest first. Empty when the
     * store cannot be read.
     */
    ArrayList<String> queryPhotos() {
        ArrayList<String> photos = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (!TextUtils.isEmpty(path) && new File(path).isFile()) {
                    photos.add(path);
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "unable to read photos: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return photos;
    }

    /**
     * Asks a camera app to write a new picture into the media store.
     */
    void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            if (intent.resolveActivity(getPackageManager()) != null) {
                cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "unable to make room for a picture: " + e);
        }
        if (cameraUri == null) {
            Toast.makeText(this, "无法使用相机", Toast.LENGTH_SHORT).show();
            return;
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAMERA || cameraUri == null) {
            return;
        }
        Uri uri = cameraUri;
        cameraUri = null;
        String path = resultCode == RESULT_OK ? pathOf(uri) : null;
        if (path != null && new File(path).isFile()) {
            ArrayList<String> photos = new ArrayList<String>(gridPhotoView.getSelectedPhotos());
            photos.add(path);
            finishWithPhotos(photos);
        } else {
            getContentResolver().delete(uri, null, null);
        }
    }

    private String pathOf(Uri uri) {
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        try {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("cameraUri", cameraUri);
    }
}
