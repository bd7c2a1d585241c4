/* Stand-in for the framework's ShadowInfo: a shadow element on a page, its properties and annotations. */
package org.zkoss.zk.ui.metainfo;

import java.util.ArrayList;
import java.util.List;

public class ShadowInfo extends NodeInfo {
    private final ComponentDefinition _def;
    private final List<Property> _props = new ArrayList<>();
    private final AnnotationMap _annots = new AnnotationMap();

    public ShadowInfo(ComponentDefinition def) {
        _def = def;
    }

    public ComponentDefinition getComponentDefinition() {
        return _def;
    }

    public List<Property> getProperties() {
        return _props;
    }

    public AnnotationMap getAnnotationMap() {
        return _annots;
    }
}
