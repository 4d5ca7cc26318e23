/** Stand-in for the framework's remote config switches (stubs/, not the real framework). */
package com.dianping.configservice.impl;

public class ConfigHelper {

    /** Downloads images through the QCloud downloader when true; off here, so the plain HTTP service is used. */
    public static boolean enableQCloudDownload = false;
}
