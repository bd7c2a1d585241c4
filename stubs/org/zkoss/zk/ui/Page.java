/* Stand-in for the framework's Page: root components on a desktop, and class resolution. */
package org.zkoss.zk.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.zkoss.zk.ui.sys.PageCtrl;

/**
 * Page is a class with a usable constructor here, whereas in ZK it is an interface.
 */
public class Page implements PageCtrl {
    private static final AtomicInteger _next = new AtomicInteger();
    private final String _uuid = "p" + _next.incrementAndGet();
    private final List<Component> _roots = new ArrayList<>();
    private Desktop _desktop;

    public String getUuid() {
        return _uuid;
    }

    public Desktop getDesktop() {
        return _desktop;
    }

    public List<Component> getRoots() {
        return _roots;
    }

    public Class<?> resolveClass(String clsName) throws ClassNotFoundException {
        return Class.forName(clsName, true, Thread.currentThread().getContextClassLoader());
    }

    /** Attaches the page to the current execution's desktop. */
    public void preInit() {
        _desktop = Executions.getCurrent().getDesktop();
        _desktop.getPages().add(this);
    }

    public void destroy() {
        if (_desktop != null)
            _desktop.getPages().remove(this);
        _desktop = null;
    }

    public String toString() {
        return "Page[" + _uuid + "]";
    }
}
