// Stand-in for the platform's cache hint of a cached DataSet: its id and timeout.
package kd.bos.algo;

public class CacheHint {
    private long timeout;
    private String cacheId;

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void setCacheId(String cacheId) {
        this.cacheId = cacheId;
    }
}
