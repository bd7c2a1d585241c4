/*
 * Stand-in for the framework's AbstractComponent: a component that keeps its attributes, children,
 * properties, annotations and templates, and redraws itself as ['widget',{properties},[children]].
 */
package org.zkoss.zk.ui;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.zkoss.zk.au.AuService;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.metainfo.Annotation;
import org.zkoss.zk.ui.metainfo.AnnotationMap;
import org.zkoss.zk.ui.metainfo.ComponentDefinition;
import org.zkoss.zk.ui.sys.ComponentCtrl;
import org.zkoss.zk.ui.sys.ComponentRedraws;
import org.zkoss.zk.ui.sys.ContentRenderer;
import org.zkoss.zk.ui.sys.JsContentRenderer;
import org.zkoss.zk.ui.sys.PropertiesRenderer;
import org.zkoss.zk.ui.util.Template;

/**
 * Every component here is an instance of this one class, with only the members this stub declares.
 */
public class AbstractComponent implements Component, ComponentCtrl {
    private static final AtomicInteger _next = new AtomicInteger();
    /**
     * Uuids come from one static counter shared by all components, not from the desktop's uuid
     * generation as in ZK.
     */
    private String _uuid = "z" + Integer.toString(_next.incrementAndGet(), 36);
    private String _id;
    private Component _parent;
    private Page _page;
    private boolean _visible = true;
    private ComponentDefinition _def;
    private AuService _auService;
    private AnnotationMap _annots = new AnnotationMap();
    private final List<Component> _children = new ArrayList<>();
    private final List<ShadowElement> _shadowRoots = new ArrayList<>();
    private final Map<String, Object> _attrs = new LinkedHashMap<>();
    private final Map<String, Object> _props = new LinkedHashMap<>();
    private final Map<String, Template> _templates = new LinkedHashMap<>();

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        // The id is stored without checking that it is unique in its ID space, unlike ZK, which
        // throws on a duplicate.
        _id = id;
    }

    public String getUuid() {
        return _uuid;
    }

    /** For a component that stands for a widget with a known uuid. */
    protected void setUuid(String uuid) {
        _uuid = uuid;
    }

    public Component getParent() {
        return _parent;
    }

    /**
     * The component moves with no checks, unlike ZK, which refuses to make a component a child of
     * its own descendant.
     */
    public void setParent(Component parent) {
        if (_parent != null)
            _parent.getChildren().remove(this);
        _parent = parent;
        if (parent != null)
            parent.getChildren().add(this);
    }

    public Page getPage() {
        return _parent != null ? _parent.getPage() : _page;
    }

    /** Makes this a root component of the page, or of no page when null. */
    public void setPage(Page page) {
        if (_page != null)
            _page.getRoots().remove(this);
        _page = page;
        if (page != null)
            page.getRoots().add(this);
    }

    public Desktop getDesktop() {
        Page page = getPage();
        return page != null ? page.getDesktop() : null;
    }

    /**
     * This is a plain list: adding or removing here does not change the child's parent, whereas
     * ZK's children list does.
     */
    public List<Component> getChildren() {
        return _children;
    }

    public ComponentDefinition getDefinition() {
        return _def;
    }

    public void setDefinition(ComponentDefinition def) {
        _def = def;
    }

    public String getMold() {
        Object mold = _props.get("mold");
        return mold != null ? mold.toString() : "default";
    }

    public String getWidgetClass() {
        return _def.getWidgetClass(this, getMold());
    }

    /**
     * This returns nothing, whereas ZK's setVisible returns the previous visibility.
     */
    public void setVisible(boolean visible) {
        _visible = visible;
    }

    /** A property set by the page, rendered to the client as it is. */
    public void setDynamicProperty(String name, Object value) {
        _props.put(name, value);
    }

    public Object getDynamicProperty(String name) {
        return _props.get(name);
    }

    public AuService getAuService() {
        return _auService;
    }

    public void setAuService(AuService service) {
        _auService = service;
    }

    public Template getTemplate(String name) {
        return _templates.get(name);
    }

    public Template setTemplate(String name, Template template) {
        return _templates.put(name, template);
    }

    public Set<String> getTemplateNames() {
        return _templates.keySet();
    }

    public Object getAttribute(String name) {
        return _attrs.get(name);
    }

    public Object setAttribute(String name, Object value) {
        return _attrs.put(name, value);
    }

    public boolean hasAttribute(String name) {
        return _attrs.containsKey(name);
    }

    public Object removeAttribute(String name) {
        return _attrs.remove(name);
    }

    public Annotation getAnnotation(String propName, String annotName) {
        List<Annotation> annots = _annots.getAnnotations(propName, annotName);
        return annots.isEmpty() ? null : annots.get(annots.size() - 1);
    }

    public Collection<Annotation> getAnnotations(String propName) {
        return _annots.getAnnotations(propName);
    }

    public Collection<Annotation> getAnnotations(String propName, String annotName) {
        return _annots.getAnnotations(propName, annotName);
    }

    public AnnotationMap getAnnotationMap() {
        return _annots;
    }

    public void setAnnotationMap(AnnotationMap annots) {
        _annots = annots != null ? annots : new AnnotationMap();
    }

    public List<ShadowElement> getShadowRoots() {
        return _shadowRoots;
    }

    /** Events reach a component's own handling; a plain component has none. */
    public void service(Event event) {
    }

    public void redraw(Writer out) throws IOException {
        int order = ComponentRedraws.beforeRedraw(false);
        try {
            if (order > 0)
                out.write(',');
            JsContentRenderer renderer = new JsContentRenderer();
            renderProperties(renderer);
            out.write("['" + getWidgetClass() + "',{" + renderer.getBuffer() + "},[");
            for (Component kid : _children)
                ((ComponentCtrl) kid).redraw(out);
            out.write("]]");
        } finally {
            ComponentRedraws.afterRedraw();
        }
    }

    /** Renders uuid, id, the page's properties, then what the configured properties renderers add. */
    protected void renderProperties(ContentRenderer renderer) throws IOException {
        renderer.render("uuid", _uuid);
        if (_id != null)
            renderer.render("id", _id);
        _props.forEach(renderer::render);
        if (!_visible)
            renderer.render("visible", false);
        Desktop desktop = getDesktop();
        if (desktop != null)
            for (PropertiesRenderer pr : desktop.getWebApp().getPropertiesRenderers())
                pr.renderProperties(this, renderer);
    }

    public String toString() {
        return "<" + (_def != null ? _def.getName() : getClass().getSimpleName()) + " " + _uuid
                + (_id != null ? "#" + _id : "") + ">";
    }
}
