/*
 * Stand-in for the framework's Selectors. This stand-in has no variable resolvers and no wired
 * variables, so there is never anything to wire.
 */
package org.zkoss.zk.ui.select;

import java.util.ArrayList;
import java.util.List;

import org.zkoss.xel.VariableResolver;
import org.zkoss.zk.ui.Component;

public class Selectors {
    public static List<VariableResolver> newVariableResolvers(Class<?> cls, Class<?> until) {
        return new ArrayList<>();
    }

    public static void wireVariables(Component comp, Object controller, List<VariableResolver> resolvers) {
    }
}
