/* Stand-in for the ERP platform: gives the local memory cache of an account and region, one per pair. */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, LocalMemoryCache> caches = new ConcurrentHashMap<>();
    private final Map<String, DistributeSessionlessCache> sessionlessCaches = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public LocalMemoryCache $getOrCreateLocalMemoryCache(String acctId, String region, CacheConfigInfo info) {
        return caches.computeIfAbsent(acctId + "/" + region, key -> new LocalMemoryCache());
    }

    /** The shared cache of a region, one per region. */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return sessionlessCaches.computeIfAbsent(region, key -> new DistributeSessionlessCache());
    }
}
