/* Stand-in for the framework's AstSemicolon parse node. */
package org.zkoss.zel.impl.parser;

public class AstSemicolon implements Node {
}
