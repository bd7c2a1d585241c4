/*
 * Stand-in for the framework's ForEach: each next() sets "each" and "forEachStatus" on the
 * component for the next item; after the last it puts their old values back and answers false.
 */
package org.zkoss.zk.ui.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.xel.ExValue;

public class ForEach {
    private final Component _comp;
    private final ExValue _items;
    private List<Object> _list;
    private int _index = -1;
    private Object _oldEach, _oldStatus;

    public ForEach(Component comp, ExValue items) {
        _comp = comp;
        _items = items;
    }

    public boolean next() {
        if (_list == null) {
            _list = toList(_items.getValue(_comp));
            _oldEach = _comp.getAttribute("each");
            _oldStatus = _comp.getAttribute("forEachStatus");
        }
        if (++_index < _list.size()) {
            _comp.setAttribute("each", _list.get(_index));
            _comp.setAttribute("forEachStatus", new Status(_index, _list.get(_index)));
            return true;
        }
        restore("each", _oldEach);
        restore("forEachStatus", _oldStatus);
        return false;
    }

    private void restore(String name, Object old) {
        if (old != null)
            _comp.setAttribute(name, old);
        else
            _comp.removeAttribute(name);
    }

    /** A collection, an array, a map's entries, or text split at commas. */
    private static List<Object> toList(Object items) {
        if (items == null)
            return Collections.emptyList();
        if (items instanceof Collection)
            return new ArrayList<>((Collection<?>) items);
        if (items instanceof Map)
            return new ArrayList<>(((Map<?, ?>) items).entrySet());
        if (items instanceof Object[])
            return Arrays.asList((Object[]) items);
        if (items instanceof String)
            return new ArrayList<>(Arrays.asList(((String) items).split(",")));
        return Collections.singletonList(items);
    }

    /** The iteration's status, as "forEachStatus". */
    public static class Status {
        private final int _index;
        private final Object _each;

        Status(int index, Object each) {
            _index = index;
            _each = each;
        }

        public int getIndex() {
            return _index;
        }

        public Object getEach() {
            return _each;
        }
    }
}
