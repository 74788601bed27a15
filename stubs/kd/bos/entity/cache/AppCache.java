// Stand-in for the platform's AppCache: one in-memory map per application.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {
    private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

    public static IAppCache get(String appId) {
        return CACHES.computeIfAbsent(appId, k -> new MapCache());
    }

    private static class MapCache implements IAppCache {
        private final Map<String, Object> values = new ConcurrentHashMap<>();

        public void put(String key, Object value) {
            values.put(key, value);
        }

        public Object get(String key) {
            return values.get(key);
        }

        public void remove(String key) {
            values.remove(key);
        }
    }
}
