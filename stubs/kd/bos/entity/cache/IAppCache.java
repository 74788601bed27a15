// Stand-in for the platform's application cache interface.
package kd.bos.entity.cache;

public interface IAppCache {
    void put(String key, Object value);

    Object get(String key);

    void remove(String key);
}
