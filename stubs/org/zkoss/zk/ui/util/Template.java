/* Stand-in for the framework's Template, kept to what this project calls. */
package org.zkoss.zk.ui.util;

import java.util.Map;

import org.zkoss.xel.VariableResolver;
import org.zkoss.zk.ui.Component;

public interface Template {
    Component[] create(Component parent, Component insertBefore, VariableResolver resolver, Composer composer);

    Map<String, Object> getParameters();
}
