/* Stand-in for the framework's VariableResolver (only its type is used here). */
package org.zkoss.xel;

public interface VariableResolver {
}
