/*
 * Stand-in for the framework's NodeInfo: a node of a parsed page with its children, and the
 * if / unless / forEach that a page may put on an element.
 */
package org.zkoss.zk.ui.metainfo;

import java.util.ArrayList;
import java.util.List;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.util.Condition;
import org.zkoss.zk.ui.util.ForEach;
import org.zkoss.zk.xel.ExValue;

public abstract class NodeInfo implements Condition {
    private final List<NodeInfo> _children = new ArrayList<>();
    private String _if, _unless, _forEach;

    public List<NodeInfo> getChildren() {
        return _children;
    }

    public void appendChild(NodeInfo child) {
        _children.add(child);
    }

    public boolean removeChild(NodeInfo child) {
        return _children.remove(child);
    }

    void setCondition(String ifExpr, String unlessExpr) {
        _if = ifExpr;
        _unless = unlessExpr;
    }

    void setForEach(String forEach) {
        _forEach = forEach;
    }

    public boolean isEffective(Component comp) {
        return (_if == null || test(_if, comp)) && (_unless == null || !test(_unless, comp));
    }

    public boolean isEffective(Page page) {
        return isEffective((Component) null);
    }

    private static boolean test(String expr, Component comp) {
        return Boolean.TRUE.equals(new ExValue(expr, Boolean.class).getValue(comp));
    }

    /** The iteration of forEach over the component, or null if the node has none. */
    public ForEach resolveForEach(Page page, Component comp) {
        return _forEach == null ? null : new ForEach(comp, new ExValue(_forEach, Object.class));
    }
}
