/* Stand-in for the framework's TemplateInfo: a <template> with its name, src and parameters. */
package org.zkoss.zk.ui.metainfo;

import java.util.LinkedHashMap;
import java.util.Map;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.xel.ExValue;

public class TemplateInfo extends NodeInfo {
    private final String _name, _src;
    private final Map<String, ExValue> _params = new LinkedHashMap<>();

    public TemplateInfo(NodeInfo parent, String name, String src, Map<String, String> params, String ifExpr) {
        _name = name;
        _src = src;
        if (params != null)
            params.forEach((k, v) -> _params.put(k, new ExValue(v, Object.class)));
        setCondition(ifExpr, null);
        if (parent != null)
            parent.appendChild(this);
    }

    public String getName() {
        return _name;
    }

    /** The src evaluated against the component, or null. */
    public String getSrc(Component comp) {
        return _src == null ? null : (String) new ExValue(_src, String.class).getValue(comp);
    }

    public Map<String, ExValue> getParameters() {
        return _params;
    }
}
