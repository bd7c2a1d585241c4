/* Stand-in for the framework's ExpressionBuilder: parses with Tomcat's EL parser. */
package org.zkoss.zel.impl.lang;

import org.zkoss.zel.impl.parser.AstConcatenation;
import org.zkoss.zel.impl.parser.AstLambdaExpression;
import org.zkoss.zel.impl.parser.AstSemicolon;
import org.zkoss.zel.impl.parser.Node;

public class ExpressionBuilder {
    /** Parses the expression and gives its top node: one of the EL3 kinds, or a plain node. */
    public static Node createNode(String expr) {
        org.apache.el.parser.Node node = org.apache.el.lang.ExpressionBuilder.createNode(expr);
        if (node instanceof org.apache.el.parser.AstConcatenation)
            return new AstConcatenation();
        if (node instanceof org.apache.el.parser.AstSemicolon)
            return new AstSemicolon();
        if (node instanceof org.apache.el.parser.AstLambdaExpression)
            return new AstLambdaExpression();
        return new Node() {
        };
    }
}
