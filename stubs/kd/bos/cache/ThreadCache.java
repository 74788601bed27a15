// Stand-in for the platform's ThreadCache: a map of values private to the current thread.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    public static boolean exists(String key) {
        return VALUES.get().containsKey(key);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String key) {
        return (T) VALUES.get().get(key);
    }

    public static void put(String key, Object value) {
        VALUES.get().put(key, value);
    }

    public static void remove(String key) {
        VALUES.get().remove(key);
    }
}
