/* Stand-in for the framework's ZkInfo: a <zk> element, with forEach / if / unless / switch / case. */
package org.zkoss.zk.ui.metainfo;

import java.util.Arrays;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.xel.ExValue;

public class ZkInfo extends NodeInfo {
    private String _switch, _case;

    void setSwitch(String expr) {
        _switch = expr;
    }

    void setCase(String expr) {
        _case = expr;
    }

    public boolean withSwitch() {
        return _switch != null;
    }

    public boolean withCase() {
        return _case != null;
    }

    public Object resolveSwitch(Page page, Component comp) {
        return new ExValue(_switch, Object.class).getValue(comp);
    }

    /** The case's values, split at commas, each evaluated. */
    public Object[] resolveCase(Page page, Component comp) {
        return Arrays.stream(_case.split(",")).map(v -> new ExValue(v.trim(), Object.class).getValue(comp)).toArray();
    }
}
