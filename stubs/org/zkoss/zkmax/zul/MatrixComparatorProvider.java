/* Stand-in for the extended edition's MatrixComparatorProvider: a row comparator for each column. */
package org.zkoss.zkmax.zul;

import java.util.Comparator;

public interface MatrixComparatorProvider<T> {
    Comparator<T> getColumnComparator(int columnIndex);
}
