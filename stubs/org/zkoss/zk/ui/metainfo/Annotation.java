/* Stand-in for the framework's Annotation: a name and its attributes, each with one or more values. */
package org.zkoss.zk.ui.metainfo;

import java.util.Map;

public class Annotation {
    private final String _name;
    private final Map<String, String[]> _attrs;

    public Annotation(String name, Map<String, String[]> attrs) {
        _name = name;
        _attrs = attrs;
    }

    public String getName() {
        return _name;
    }

    public Map<String, String[]> getAttributes() {
        return _attrs;
    }

    public String[] getAttributeValues(String name) {
        return _attrs.get(name);
    }

    /** The attribute's values joined by commas, or null. */
    public String getAttribute(String name) {
        String[] values = _attrs.get(name);
        return values == null ? null : String.join(",", values);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("@").append(_name).append('(');
        _attrs.forEach((k, v) -> sb.append(sb.charAt(sb.length() - 1) == '(' ? "" : ", ").append(k).append('=')
                .append(String.join(",", v)));
        return sb.append(')').toString();
    }
}
