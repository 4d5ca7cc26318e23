/** Stand-in for the Tencent downloader's result: where a download went, or why it failed (stubs/, not the real library). */
package com.tencent.download.core;

public class DownloadResult {

    private final String path;
    private final int errorCode;

    /**
     * errorCode is 0 for a success, the HTTP status for an answer other than 2xx, and
     * Downloader.ERROR_NETWORK when no answer came or the file could not be written.
     */
    public DownloadResult(String path, int errorCode) {
        this.path = path;
        this.errorCode = errorCode;
    }

    public String getPath() {
        return path;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
