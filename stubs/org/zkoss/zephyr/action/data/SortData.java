/* Stand-in for the stateless API's SortData: a sort action's direction and column. */
package org.zkoss.zephyr.action.data;

public class SortData {
    private final boolean _ascending;
    private final int _referenceIndex;

    public SortData(boolean ascending, int referenceIndex) {
        _ascending = ascending;
        _referenceIndex = referenceIndex;
    }

    public boolean isAscending() {
        return _ascending;
    }

    public int getReferenceIndex() {
        return _referenceIndex;
    }
}
