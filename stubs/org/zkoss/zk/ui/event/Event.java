/* Stand-in for the framework's Event: a name, a target component and data. */
package org.zkoss.zk.ui.event;

import org.zkoss.zk.ui.Component;

public class Event {
    private final String _name;
    private final Component _target;
    private final Object _data;

    public Event(String name, Component target, Object data) {
        _name = name;
        _target = target;
        _data = data;
    }

    public String getName() {
        return _name;
    }

    public Component getTarget() {
        return _target;
    }

    public Object getData() {
        return _data;
    }
}
