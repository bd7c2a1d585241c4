/* Stand-in for the framework's ListModelList: a selectable list model over a list, telling its listeners of each change. */
package org.zkoss.zul;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.zkoss.zul.event.ListDataEvent;
import org.zkoss.zul.event.ListDataListener;
import org.zkoss.zul.ext.Selectable;

/**
 * Each add, remove or selection change fires an event that, unlike ZK's, names no index range.
 */
public class ListModelList<E> implements ListModel<E>, Selectable<E> {
    private final List<E> _list;
    private final Set<E> _selection = new LinkedHashSet<>();
    private final List<ListDataListener> _listeners = new ArrayList<>();

    /** A model over the given list itself. */
    public ListModelList(List<E> list) {
        // Wraps the list itself, whereas ZK copies a collection unless the model is built as live.
        _list = list;
    }

    public E getElementAt(int index) {
        return _list.get(index);
    }

    public int getSize() {
        return _list.size();
    }

    public boolean add(E element) {
        _list.add(element);
        fire(ListDataEvent.INTERVAL_ADDED);
        return true;
    }

    public E remove(int index) {
        E removed = _list.remove(index);
        _selection.remove(removed);
        fire(ListDataEvent.INTERVAL_REMOVED);
        return removed;
    }

    public void addListDataListener(ListDataListener listener) {
        _listeners.add(listener);
    }

    public void removeListDataListener(ListDataListener listener) {
        _listeners.remove(listener);
    }

    public Set<E> getSelection() {
        return _selection;
    }

    public void setSelection(Collection<? extends E> selection) {
        _selection.clear();
        _selection.addAll(selection);
        fire(ListDataEvent.SELECTION_CHANGED);
    }

    public boolean isSelected(Object obj) {
        return _selection.contains(obj);
    }

    public boolean isSelectionEmpty() {
        return _selection.isEmpty();
    }

    public void clearSelection() {
        _selection.clear();
        fire(ListDataEvent.SELECTION_CHANGED);
    }

    private void fire(int type) {
        for (ListDataListener listener : new ArrayList<>(_listeners))
            listener.onChange(new ListDataEvent(this, type));
    }
}
