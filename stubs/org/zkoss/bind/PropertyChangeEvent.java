/* Stand-in for the framework's PropertyChangeEvent: a property of a base object has changed. */
package org.zkoss.bind;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;

public class PropertyChangeEvent extends Event {
    private final Object _base;
    private final String _prop;

    public PropertyChangeEvent(Component comp, Object base, String prop) {
        super("onPropertyChange", comp, null);
        _base = base;
        _prop = prop;
    }

    public Object getBase() {
        return _base;
    }

    public String getProperty() {
        return _prop;
    }
}
