/* Stand-in for the framework's expression parse node, kept to the kinds this project checks for. */
package org.zkoss.zel.impl.parser;

public interface Node {
}
