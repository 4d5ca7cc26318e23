/** Stand-in for the framework's image cache service (stubs/, not the real framework): clear() empties DPCache. */
package com.dianping.dataservice.cache;

import com.dianping.cache.DPCache;

public class CacheService {
    public void clear() {
        DPCache.getInstance().clearMemoryCache();
        DPCache.getInstance().clearFileCache();
    }
}
