/* Stand-in for the framework's BindContext: what a converter or validator gets about its binding. */
package org.zkoss.bind;

import java.util.Map;

import org.zkoss.zk.ui.Component;

public interface BindContext {
    Binder getBinder();

    Component getComponent();

    Map<String, Object> getConverterArgs();

    Object getConverterArg(String key);
}
