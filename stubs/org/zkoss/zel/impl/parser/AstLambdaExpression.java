/* Stand-in for the framework's AstLambdaExpression parse node. */
package org.zkoss.zel.impl.parser;

public class AstLambdaExpression implements Node {
}
