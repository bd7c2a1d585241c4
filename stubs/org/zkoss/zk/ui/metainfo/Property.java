/* Stand-in for the framework's page Property: a name and its raw value, evaluated on demand. */
package org.zkoss.zk.ui.metainfo;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.xel.ExValue;

public class Property {
    private final String _name;
    private final String _value;

    public Property(String name, String value) {
        _name = name;
        _value = value;
    }

    public String getName() {
        return _name;
    }

    public String getRawValue() {
        return _value;
    }

    /** The value with its ${...} parts evaluated against the component. */
    public Object getValue(Component comp) {
        return new ExValue(_value, Object.class).getValue(comp);
    }

    /** A property on the page has no condition of its own here, so it is always in effect. */
    public boolean isEffective(Component comp) {
        return true;
    }
}
