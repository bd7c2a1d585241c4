/*
 * Stand-in for the framework's ExValue: an expression evaluated with Tomcat's EL against a
 * component. A bare name is an attribute of the component or of its ancestors, or "arg", the
 * current execution's args; properties, maps, lists and method calls go as EL does them.
 */
package org.zkoss.zk.xel;

import jakarta.el.ELContext;
import jakarta.el.ELResolver;
import jakarta.el.ExpressionFactory;
import jakarta.el.StandardELContext;
import jakarta.el.ValueExpression;

import org.zkoss.xel.ExpressionX;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;

/**
 * Each get or set parses the expression anew against a fresh context, and it resolves only
 * attributes and "arg" as bare names. ZK's other implicit objects, such as self or page, resolve
 * to null in this stub, whereas ZK supplies them.
 */
public class ExValue implements ExpressionX {
    private static final ExpressionFactory FACTORY = ExpressionFactory.newInstance();
    private final String _expr;
    private final Class<?> _type;

    /** The expression in EL form: text with ${...} parts, or plain text. */
    public ExValue(String expr, Class<?> expectedType) {
        _expr = expr;
        _type = expectedType;
    }

    public String getExpressionString() {
        return _expr;
    }

    public Object getValue(Component comp) {
        ELContext ctx = newContext(comp);
        return FACTORY.createValueExpression(ctx, _expr, _type).getValue(ctx);
    }

    public void setValue(Component comp, Object value) {
        ELContext ctx = newContext(comp);
        ValueExpression ve = FACTORY.createValueExpression(ctx, _expr, Object.class);
        ve.setValue(ctx, value);
    }

    public String toString() {
        return _expr;
    }

    private static ELContext newContext(Component comp) {
        StandardELContext ctx = new StandardELContext(FACTORY);
        ctx.addELResolver(new ELResolver() {
            public Object getValue(ELContext context, Object base, Object property) {
                if (base != null)
                    return null;
                context.setPropertyResolved(true);
                String name = property.toString();
                Component owner = findOwner(comp, name);
                if (owner != null)
                    return owner.getAttribute(name);
                Execution exec = Executions.getCurrent();
                return "arg".equals(name) && exec != null ? exec.getArg() : null;
            }

            public void setValue(ELContext context, Object base, Object property, Object value) {
                if (base != null)
                    return;
                context.setPropertyResolved(true);
                Component owner = findOwner(comp, property.toString());
                (owner != null ? owner : comp).setAttribute(property.toString(), value);
            }

            public Class<?> getType(ELContext context, Object base, Object property) {
                if (base == null)
                    context.setPropertyResolved(true);
                return base == null ? Object.class : null;
            }

            public boolean isReadOnly(ELContext context, Object base, Object property) {
                return false;
            }

            public Class<?> getCommonPropertyType(ELContext context, Object base) {
                return base == null ? String.class : null;
            }
        });
        return ctx;
    }

    private static Component findOwner(Component comp, String name) {
        for (Component c = comp; c != null; c = c.getParent())
            if (c.hasAttribute(name))
                return c;
        return null;
    }
}
