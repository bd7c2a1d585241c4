/* Stand-in for the framework's CacheMap: keeps at most maxSize entries, each for lifetime milliseconds. */
package org.zkoss.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class CacheMap<K, V> extends LinkedHashMap<K, V> {
    private final int _maxSize;
    private final int _lifetime;
    private final Map<Object, Long> _stamps = new LinkedHashMap<>();

    public CacheMap(int maxSize, int lifetime) {
        super(16, 0.75f, true);
        _maxSize = maxSize;
        _lifetime = lifetime;
    }

    public synchronized V get(Object key) {
        Long stamp = _stamps.get(key);
        if (stamp != null && System.currentTimeMillis() - stamp > _lifetime) {
            remove(key);
            _stamps.remove(key);
            return null;
        }
        return super.get(key);
    }

    public synchronized V put(K key, V value) {
        _stamps.put(key, System.currentTimeMillis());
        return super.put(key, value);
    }

    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        boolean full = size() > _maxSize;
        if (full)
            _stamps.remove(eldest.getKey());
        return full;
    }
}
