// Stand-in for the platform's ConcurrentHashSet: a thread-safe set backed by a ConcurrentHashMap.
package kd.bos.extension;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentHashSet<E> extends AbstractSet<E> {
    private final Set<E> items;

    public ConcurrentHashSet(int capacity) {
        items = ConcurrentHashMap.newKeySet(capacity);
    }

    public Iterator<E> iterator() {
        return items.iterator();
    }

    public int size() {
        return items.size();
    }

    public boolean add(E e) {
        return items.add(e);
    }

    public boolean remove(Object o) {
        return items.remove(o);
    }

    public boolean contains(Object o) {
        return items.contains(o);
    }
}
