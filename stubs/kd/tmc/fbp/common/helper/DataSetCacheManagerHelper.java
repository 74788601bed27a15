// Stand-in for the foundation module's DataSetCacheManagerHelper: a JVM-wide DataSet cache by key with timeouts and a row limit.
package kd.tmc.fbp.common.helper;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class DataSetCacheManagerHelper {
    /** Sets with more rows are refused. */
    public static final int MAX_ROWS = 100000;

    private static final Map<String, Object[]> CACHE = new ConcurrentHashMap<>();
    private static final Set<String> NO_CACHE = ConcurrentHashMap.newKeySet();

    /** Keeps ds under cacheKey for timeout seconds; a set over MAX_ROWS is refused and its key marked as not cacheable. */
    public static void putDataSetToCache(String cacheKey, DataSet ds, int timeout) throws IOException {
        int rows = 0;
        for (Row ignored : ds.copy()) {
            rows++;
        }
        if (rows > MAX_ROWS) {
            NO_CACHE.add(cacheKey);
            throw new IOException("DataSet of " + rows + " rows exceeds the cache limit of " + MAX_ROWS + ": " + cacheKey);
        }
        CACHE.put(cacheKey, new Object[]{ds.copy(), System.currentTimeMillis() + timeout * 1000L});
    }

    /** A fresh copy of the cached set, null when absent or expired. */
    public static DataSet getDataSetFromCache(String algoKey, String cacheKey) {
        Object[] entry = CACHE.get(cacheKey);
        if (entry == null) {
            return null;
        }
        if (System.currentTimeMillis() > (Long) entry[1]) {
            CACHE.remove(cacheKey, entry);
            return null;
        }
        return ((DataSet) entry[0]).copy();
    }

    public static void remove(String... cacheKeys) {
        for (String key : cacheKeys) {
            CACHE.remove(key);
            NO_CACHE.remove(key);
        }
    }

    /** Whether the cache refused the data of this key. */
    public static boolean isNoCache(String cacheKey) {
        return NO_CACHE.contains(cacheKey);
    }
}
