/* Stand-in for the framework's BindContextImpl: a binder and component, with no converter args. */
package org.zkoss.bind.impl;

import java.util.Collections;
import java.util.Map;

import org.zkoss.bind.BindContext;
import org.zkoss.bind.Binder;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;

public class BindContextImpl implements BindContext {
    private final Binder _binder;
    private final Component _comp;

    public BindContextImpl(Binder binder, Object binding, boolean save, String command, Component comp, Event evt) {
        _binder = binder;
        _comp = comp;
    }

    public Binder getBinder() {
        return _binder;
    }

    public Component getComponent() {
        return _comp;
    }

    /**
     * Unlike ZK, which takes converter args from the binding, this stub never has any.
     */
    public Map<String, Object> getConverterArgs() {
        return Collections.emptyMap();
    }

    public Object getConverterArg(String key) {
        return null;
    }
}
