/* Stand-in for the framework's TextInfo: text on a page, with ${...} parts. */
package org.zkoss.zk.ui.metainfo;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.xel.ExValue;

public class TextInfo extends NodeInfo {
    private final String _value;

    public TextInfo(String value) {
        _value = value;
    }

    public String getValue(Component comp) {
        return (String) new ExValue(_value, String.class).getValue(comp);
    }
}
