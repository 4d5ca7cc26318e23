/** Stand-in for the framework's image cache service (stubs/, not the real framework): clear() empties the image caches. */
package com.dianping.dataservice.cache;

import com.dianping.cache.DPCache;
import com.dianping.imagemanager.utils.downloadphoto.ImageMemoryCache;

public class CacheService {
    public void clear() {
        DPCache.getInstance().clearMemoryCache();
        DPCache.getInstance().clearFileCache();
        ImageMemoryCache.getInstance().clear();
    }
}
