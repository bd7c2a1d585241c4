/* Stand-in for the framework's ExpressionX: a parsed expression. */
package org.zkoss.xel;

public interface ExpressionX {
    String getExpressionString();
}
