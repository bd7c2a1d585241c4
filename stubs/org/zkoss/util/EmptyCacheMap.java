/* Stand-in for the framework's EmptyCacheMap: a cache that keeps nothing. */
package org.zkoss.util;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Set;

public class EmptyCacheMap<K, V> extends AbstractMap<K, V> {
    public V put(K key, V value) {
        return null;
    }

    public Set<Entry<K, V>> entrySet() {
        return Collections.emptySet();
    }
}
