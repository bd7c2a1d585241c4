/*
 * Stand-in for the framework's ComponentDefinition, with a small table of the tags that the
 * examples and tests use: implementation class, widget class, and the binding system annotations
 * ("ZKBIND") of each property: its access, save and load events and types, and converter.
 */
package org.zkoss.zk.ui.metainfo;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.zkoss.zk.ui.AbstractComponent;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.UiException;

/**
 * Definitions come only from the fixed table below, not from language definitions loaded from XML
 * as in ZK, where ComponentDefinition is also an interface rather than a class.
 */
public class ComponentDefinition {
    private static final String BOX = "ACCESS=both,SAVE_EVENT=onChange,LOAD_REPLACEMENT=rawValue,LOAD_TYPE=";
    private static final String[][] TABLE = {
            {"window", "org.zkoss.zk.ui.AbstractComponent", "zul.wnd.Window", ""},
            {"div", "org.zkoss.zk.ui.AbstractComponent", "zul.wgt.Div", ""},
            {"label", "org.zkoss.zk.ui.AbstractComponent", "zul.wgt.Label", "value:ACCESS=load"},
            {"button", "org.zkoss.zk.ui.AbstractComponent", "zul.wgt.Button", "label:ACCESS=load"},
            {"textbox", "org.zkoss.zk.ui.AbstractComponent", "zul.inp.Textbox", "value:" + BOX + "java.lang.String"},
            {"intbox", "org.zkoss.zk.ui.AbstractComponent", "zul.inp.Intbox", "value:" + BOX + "java.lang.Integer"},
            {"datebox", "org.zkoss.zk.ui.AbstractComponent", "zul.db.Datebox", "value:" + BOX + "java.util.Date"},
            {"checkbox", "org.zkoss.zk.ui.AbstractComponent", "zul.wgt.Checkbox", "checked:ACCESS=both,SAVE_EVENT=onCheck"},
            {"listbox", "org.zkoss.zul.Listbox", "zul.sel.Listbox",
                    "model:ACCESS=load,CONVERTER=listModel;selectedIndex:ACCESS=both,SAVE_EVENT=onSelect"},
            {"grid", "org.zkoss.zul.Grid", "zul.grid.Grid", "model:ACCESS=load,CONVERTER=listModel"},
            {"nodom", "org.zkoss.zul.NoDOM", "zul.wgt.NoDOM", ""},
            {"apply", "org.zkoss.zk.ui.AbstractComponent", "zk.Shadow", ""},
            {"native", "org.zkoss.zk.ui.HtmlNativeComponent", "zk.Native", ""},
            {"text", "org.zkoss.zhtml.Text", "zhtml.Text", ""}};
    private static final Map<String, ComponentDefinition> _defs = new HashMap<>();

    static {
        for (String[] row : TABLE) {
            ComponentDefinition def = new ComponentDefinition(row[0], row[1], row[2], false);
            for (String prop : row[3].split(";")) {
                if (prop.isEmpty())
                    continue;
                Map<String, String[]> attrs = new LinkedHashMap<>();
                for (String pair : prop.substring(prop.indexOf(':') + 1).split(","))
                    attrs.put(pair.substring(0, pair.indexOf('=')), new String[]{pair.substring(pair.indexOf('=') + 1)});
                def._annots.addAnnotation(prop.substring(0, prop.indexOf(':')), new Annotation("ZKBIND", attrs));
            }
            _defs.put(row[0], def);
        }
    }

    private final String _name, _implClass, _widgetClass;
    private final boolean _blankPreserved;
    private final AnnotationMap _annots = new AnnotationMap();

    private ComponentDefinition(String name, String implClass, String widgetClass, boolean blankPreserved) {
        _name = name;
        _implClass = implClass;
        _widgetClass = widgetClass;
        _blankPreserved = blankPreserved;
    }

    /** The definition of a tag in the table. */
    public static ComponentDefinition lookup(String name) {
        ComponentDefinition def = _defs.get(name);
        if (def == null)
            throw new UiException("Unknown component: " + name);
        return def;
    }

    /** The definition of an HTML tag of the zhtml namespace; such tags keep their blank text. */
    public static ComponentDefinition zhtml(String tag) {
        return new ComponentDefinition(tag, "org.zkoss.zhtml.impl.AbstractTag", "zhtml.Widget", true);
    }

    public String getName() {
        return _name;
    }

    public AnnotationMap getAnnotationMap() {
        return _annots;
    }

    public boolean isBlankPreserved() {
        return _blankPreserved;
    }

    /** Every mold of a component in the table draws with the same widget class. */
    public String getWidgetClass(Component comp, String mold) {
        return _widgetClass;
    }

    public String getDefaultWidgetClass(Component comp) {
        return _widgetClass;
    }

    /**
     * The page is ignored here, so the class is not resolved through the page as ZK does.
     */
    public Class<?> resolveImplementationClass(Page page, String clsName) throws ClassNotFoundException {
        return Class.forName(clsName != null ? clsName : _implClass);
    }

    public Component newInstance(Page page, String clsName) {
        try {
            AbstractComponent comp = (AbstractComponent) resolveImplementationClass(page, clsName)
                    .getDeclaredConstructor().newInstance();
            comp.setDefinition(this);
            return comp;
        } catch (Exception e) {
            throw UiException.Aide.wrap(e);
        }
    }
}
