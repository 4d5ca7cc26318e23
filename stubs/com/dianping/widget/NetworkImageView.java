/**
 * Stand-in for the app framework's image view: setImage(url) shows a local file (decoded, sampled down to
 * about the view or screen width) or an http(s) image through the app's DPImageDownloader (stubs/, not the real framework).
 */
package com.dianping.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dianping.imagemanager.utils.downloadphoto.BaseImageRequest;
import com.dianping.imagemanager.utils.downloadphoto.DPImageDownloader;
import com.dianping.imagemanager.utils.downloadphoto.NetworkImageRequest;

public class NetworkImageView extends ImageView {

    private String url;

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImage(String url) {
        this.url = url;
        setImageDrawable(null);
        if (url == null || url.isEmpty()) {
            return;
        }
        if (url.startsWith("http://") || url.startsWith("https://")) {
            final String wanted = url;
            DPImageDownloader.getInstance().loadImage(new DPImageDownloader.LoadImageTask(
                    new NetworkImageRequest.Builder(url).build(), new DPImageDownloader.ImageDownloadListener() {
                        @Override
                        public void onDownloadSucceed(BaseImageRequest request, Bitmap bitmap) {
                            // A later setImage wins over an older download.
                            if (bitmap != null && wanted.equals(NetworkImageView.this.url)) {
                                setImageBitmap(bitmap);
                            }
                        }

                        @Override
                        public void onDownloadStarted(BaseImageRequest request) {
                        }

                        @Override
                        public void onDownloadFailed(BaseImageRequest request, String error) {
                        }

                        @Override
                        public void onDownloadProgress(BaseImageRequest request, int count, int total) {
                        }

                        @Override
                        public void onDownloadCanceled(BaseImageRequest request) {
                        }
                    }));
        } else {
            setImageBitmap(decodeFile(url.startsWith("file://") ? Uri.parse(url).getPath() : url));
        }
    }

    private Bitmap decodeFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int target = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        int sample = 1;
        while (options.outWidth / (sample * 2) >= target) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
