package com.lorvemex.core.objectCache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.lorvemex.objectCache.CacheMode;

/**
 * Stand-in for the framework's object cache: named caches of key/value entries that expire a
 * fixed time after they are put. A cache holds at most its maximum entries (expired ones are
 * dropped first, then the oldest). Absent, expired or unknown-cache entries read as null.
 */
public class CacheManager {

    /** Standard cache timeouts. */
    public enum CacheTimeout {
        LONG(600000L);

        private final long timeoutMillis;

        CacheTimeout(long timeoutMillis) {
            this.timeoutMillis = timeoutMillis;
        }

        public long getTimeoutMillis() {
            return timeoutMillis;
        }
    }

    private static final Map<String, Cache> CACHES = new ConcurrentHashMap<>();

    private CacheManager() {
    }

    /** Creates the named cache unless it exists. */
    public static void prepareCache(String id, long timeoutMillis, int maxEntries, CacheMode mode) {
        CACHES.putIfAbsent(id, new Cache(timeoutMillis, maxEntries));
    }

    public static Object getCacheEntity(String id, Object key) {
        Cache cache = CACHES.get(id);
        if (cache == null || key == null) {
            return null;
        }
        Entry entry = cache.entries.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.expired(System.currentTimeMillis())) {
            cache.entries.remove(key, entry);
            return null;
        }
        return entry.value;
    }

    public static void putCacheEntity(String id, Object key, Object value) {
        Cache cache = CACHES.get(id);
        if (cache == null || key == null) {
            return;
        }
        if (value == null) {
            cache.entries.remove(key);
            return;
        }
        long now = System.currentTimeMillis();
        if (cache.entries.size() >= cache.maxEntries && !cache.entries.containsKey(key)) {
            cache.evict(now);
        }
        cache.entries.put(key, new Entry(value, now + cache.timeoutMillis));
    }

    public static void removeCacheEntity(String id, Object key) {
        Cache cache = CACHES.get(id);
        if (cache != null && key != null) {
            cache.entries.remove(key);
        }
    }

    private static final class Entry {
        final Object value;
        final long expiresAt;

        Entry(Object value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }

        boolean expired(long now) {
            return now >= expiresAt;
        }
    }

    private static final class Cache {
        final long timeoutMillis;
        final int maxEntries;
        final Map<Object, Entry> entries = new ConcurrentHashMap<>();

        Cache(long timeoutMillis, int maxEntries) {
            this.timeoutMillis = timeoutMillis;
            this.maxEntries = Math.max(1, maxEntries);
        }

        synchronized void evict(long now) {
            entries.values().removeIf(e -> e.expired(now));
            if (entries.size() >= maxEntries) {
                entries.entrySet().stream().min((x, y) -> Long.compare(x.getValue().expiresAt, y.getValue().expiresAt))
                        .ifPresent(oldest -> entries.remove(oldest.getKey()));
            }
        }
    }
}
