/* Stand-in for the framework's ComponentInfo: a component on a page, its properties and annotations. */
package org.zkoss.zk.ui.metainfo;

import java.util.ArrayList;
import java.util.List;

public class ComponentInfo extends NodeInfo {
    private final ComponentDefinition _def;
    private final List<Property> _props = new ArrayList<>();
    private final AnnotationMap _annots = new AnnotationMap();
    private String _replaceableText;

    public ComponentInfo(ComponentDefinition def) {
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

    /** Blank text that stands in this place, or null: it is carried to the next sibling. */
    public String getReplaceableText() {
        return _replaceableText;
    }

    void setReplaceableText(String text) {
        _replaceableText = text;
    }
}
