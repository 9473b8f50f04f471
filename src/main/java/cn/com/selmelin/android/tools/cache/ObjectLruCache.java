/*
 * Process-wide eager singleton around android.util.LruCache, so all callers share one string-keyed
 * map of at most 100 entries.
 */
package cn.com.selmelin.android.tools.cache;

import android.util.LruCache;

/**
 * 全局对象缓存（按条数，最近最少使用的先淘汰）
 */
public class ObjectLruCache {

    private static final ObjectLruCache instance = new ObjectLruCache();
    /**
     * The default sizeOf counts each entry as 1, so 100 is an entry count and the 101st put evicts
     * the least recently used entry; android LruCache throws NullPointerException for null keys or
     * values.
     */
    private final LruCache<String, Object> cache = new LruCache<>(100);

    public static ObjectLruCache getInstance() {
        return instance;
    }

    public Object get(String key) {
        return cache.get(key);
    }

    public void put(String key, Object value) {
        cache.put(key, value);
    }

    public void remove(String key) {
        cache.remove(key);
    }
}
