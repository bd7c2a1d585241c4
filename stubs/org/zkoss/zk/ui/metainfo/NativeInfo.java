/*
 * Stand-in for the framework's NativeInfo: a native tag. The parser moves the content before and
 * after its component-bearing children into prolog and epilog children, and flattens a single
 * native child that holds those components into the split child.
 */
package org.zkoss.zk.ui.metainfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NativeInfo extends ComponentInfo {
    private final String _tag;
    private final Map<String, String> _namespaces = new LinkedHashMap<>();
    private final List<NodeInfo> _prolog = new ArrayList<>(), _epilog = new ArrayList<>();
    private NativeInfo _split;

    public NativeInfo(ComponentDefinition def, String tag) {
        super(def);
        _tag = tag;
    }

    public String getTag() {
        return _tag;
    }

    /** The namespaces declared on the tag, by prefix. */
    public Map<String, String> getDeclaredNamespaces() {
        return _namespaces;
    }

    public List<NodeInfo> getPrologChildren() {
        return _prolog;
    }

    public List<NodeInfo> getEpilogChildren() {
        return _epilog;
    }

    public NativeInfo getSplitChild() {
        return _split;
    }

    void setSplitChild(NativeInfo split) {
        _split = split;
    }
}
