/* Stand-in for the framework's BindEvaluatorX: binding expressions, evaluated with Tomcat's EL. */
package org.zkoss.bind.sys;

import org.zkoss.bind.BindContext;
import org.zkoss.xel.ExpressionX;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.xel.ExValue;

public class BindEvaluatorX {
    /** Parses a binding expression, written without ${}. */
    public ExpressionX parseExpressionX(BindContext ctx, String expr, Class<?> expectedType) {
        return new ExValue("${" + expr + "}", expectedType);
    }

    /** The value against the component: a bare name is an attribute of it or of its ancestors. */
    public Object getValue(BindContext ctx, Component comp, ExpressionX expr) {
        return ((ExValue) expr).getValue(comp);
    }

    public void setValue(BindContext ctx, Component comp, ExpressionX expr, Object value) {
        ((ExValue) expr).setValue(comp, value);
    }
}
