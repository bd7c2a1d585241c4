/* Stand-in for the framework's Selectable, kept to what this project calls. */
package org.zkoss.zul.ext;

import java.util.Collection;
import java.util.Set;

public interface Selectable<E> {
    Set<E> getSelection();

    void setSelection(Collection<? extends E> selection);

    boolean isSelected(Object obj);

    boolean isSelectionEmpty();

    void clearSelection();
}
