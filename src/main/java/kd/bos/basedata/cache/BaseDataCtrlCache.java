/*
 * Process-wide, two-level cache of the data ids each organization may use, keyed first by entity
 * number and then by organization id. Readers fill it lazily on a miss, and the assign and delete
 * services evict organizations whose usage rows change.
 */
package kd.bos.basedata.cache;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 基础资料过滤缓存：实体 → 组织 → 可使用的数据
 */
public class BaseDataCtrlCache {

    /**
     * Both levels are ConcurrentHashMaps, so a null entity, organization id or list throws
     * NullPointerException on get or put.
     */
    private static final Map<String, Map<Long, List<Long>>> FILTER_CACHE = new ConcurrentHashMap<>(16);

    private BaseDataCtrlCache() {
    }

    /**
     * @return 缓存的可使用数据，未缓存时为null
     */
    public static List<Long> getBaseDataFilter(String entity, Long orgId) {
        return FILTER_CACHE.getOrDefault(entity, Map.of()).get(orgId);
    }

    public static void putBaseDataFilter(String entity, Long orgId, List<Long> dataIds) {
        FILTER_CACHE.computeIfAbsent(entity, k -> new ConcurrentHashMap<>(16)).put(orgId, dataIds);
    }

    /**
     * 清除这些组织的基础资料过滤缓存
     */
    public static void clearBaseDataFilter(String entity, Set<Long> orgIds) {
        Map<Long, List<Long>> orgCache = FILTER_CACHE.get(entity);
        if (null != orgCache) {
            orgIds.forEach(orgCache::remove);
        }
    }
}
