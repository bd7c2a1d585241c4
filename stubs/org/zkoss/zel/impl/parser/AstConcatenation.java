/* Stand-in for the framework's AstConcatenation parse node. */
package org.zkoss.zel.impl.parser;

public class AstConcatenation implements Node {
}
