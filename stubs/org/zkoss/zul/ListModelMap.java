/* Stand-in for the framework's ListModelMap (only its type is used here): a list model of map entries. */
package org.zkoss.zul;

import java.util.Map;

public interface ListModelMap<K, V> extends ListModel<Map.Entry<K, V>> {
}
