/* Stand-in for the framework's ListDataEvent: a change of a list model's data, of one of five types. */
package org.zkoss.zul.event;

import org.zkoss.zul.ListModel;

public class ListDataEvent {
    public static final int CONTENTS_CHANGED = 0;
    public static final int INTERVAL_ADDED = 1;
    public static final int INTERVAL_REMOVED = 2;
    public static final int STRUCTURE_CHANGED = 3;
    public static final int SELECTION_CHANGED = 4;

    private final ListModel<?> _model;
    private final int _type;

    public ListDataEvent(ListModel<?> model, int type) {
        _model = model;
        _type = type;
    }

    public ListModel<?> getModel() {
        return _model;
    }

    public int getType() {
        return _type;
    }
}
