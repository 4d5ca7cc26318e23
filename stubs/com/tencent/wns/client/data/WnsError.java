/** Stand-in for the channel SDK's error codes: the codes this stand-in and its callers use (stubs/, not the real SDK). */
package com.tencent.wns.client.data;

public final class WnsError {

    public static final int SUCCESS = 0;
    /** The channel service has not been started (or was stopped). */
    public static final int SERVICE_NOT_STARTED = 514;
    /** The server could not be reached or the connection broke. */
    public static final int NETWORK_ERROR = 516;
    /** No answer within the timeout. */
    public static final int TIMEOUT = 528;
    public static final int ILLEGAL_ARGS = 536;
    /** The answer carried an empty business buffer. */
    public static final int EMPTY_BUSINESS_BUFFER = 601;
    public static final int NOT_SUPPORTED_BY_QUICK_VERIFICATION = 901;

    private WnsError() {
    }

    public static String getErrorMessage(int code) {
        switch (code) {
            case SUCCESS: return "success";
            case SERVICE_NOT_STARTED: return "channel service not started";
            case NETWORK_ERROR: return "network error";
            case TIMEOUT: return "request timed out";
            case ILLEGAL_ARGS: return "illegal arguments";
            case EMPTY_BUSINESS_BUFFER: return "empty business buffer";
            case NOT_SUPPORTED_BY_QUICK_VERIFICATION: return "quick verification mode does not support this operation";
            default: return "unknown error " + code;
        }
    }

    /** Network errors and timeouts may pass on a second try; the others will not. */
    public static boolean canRetry(int code) {
        return code == NETWORK_ERROR || code == TIMEOUT;
    }
}
