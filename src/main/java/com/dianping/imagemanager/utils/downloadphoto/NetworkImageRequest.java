package com.dianping.imagemanager.utils.downloadphoto;

import com.dianping.imagemanager.DPNetworkImageView;
import com.dianping.util.encrypt.Md5;

/**
 * Request for an image on the network. Requests for one URL share one session (the URL is the
 * request key) and one disk cache entry (the MD5 of the URL, which is safe as a file name).
 */
public class NetworkImageRequest extends BaseImageRequest {

    private String imageModule;
    private int requestOption;

    /**
     * Instances are created only through Builder. Cached copies never expire unless the builder
     * says otherwise.
     */
    private NetworkImageRequest(String url) {
        super(url);
        cacheType = DPNetworkImageView.CacheType.PERMANENT.getValidtime();
    }

    @Override
    public String getRequestKey() {
        return url();
    }

    @Override
    public String getDiskCacheKey() {
        return Md5.md5(url());
    }

    /**
     * Business name reported with the download statistics ("pic.down." + module); null for none.
     */
    public String getImageModule() {
        return imageModule;
    }

    /**
     * 0 (default) loads normally, first in first out; 1 answers from the disk cache only; 3
     * downloads last in, first out.
     */
    public int getRequestOption() {
        return requestOption;
    }

    public static class Builder {

        private final NetworkImageRequest mInstance;

        public Builder(String url) {
            mInstance = new NetworkImageRequest(url);
        }

        public Builder setRequestOption(int requestOption) {
            mInstance.requestOption = requestOption;
            return this;
        }

        public NetworkImageRequest build() {
            return mInstance;
        }
    }
}
