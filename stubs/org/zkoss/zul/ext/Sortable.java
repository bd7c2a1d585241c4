/* Stand-in for the framework's Sortable, kept to what this project calls. */
package org.zkoss.zul.ext;

import java.util.Comparator;

public interface Sortable<E> {
    void sort(Comparator<E> cmpr, boolean ascending);

    /** "ascending", "descending" or "natural": how the model is sorted by that comparator. */
    String getSortDirection(Comparator<E> cmpr);
}
