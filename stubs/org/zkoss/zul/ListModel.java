/* Stand-in for the framework's ListModel, kept to what this project calls. */
package org.zkoss.zul;

import org.zkoss.zul.event.ListDataListener;

public interface ListModel<E> {
    E getElementAt(int index);

    int getSize();

    void addListDataListener(ListDataListener listener);

    void removeListDataListener(ListDataListener listener);
}
