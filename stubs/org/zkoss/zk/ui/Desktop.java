/* Stand-in for the framework's Desktop: the pages of one client. */
package org.zkoss.zk.ui;

import java.util.ArrayList;
import java.util.List;

import org.zkoss.zk.ui.sys.ComponentCtrl;

/**
 * Desktop is a class built from a WebApp here, whereas ZK declares Desktop as an interface.
 */
public class Desktop {
    private final WebApp _wapp;
    private final List<Page> _pages = new ArrayList<>();

    public Desktop(WebApp wapp) {
        _wapp = wapp;
    }

    public WebApp getWebApp() {
        return _wapp;
    }

    public List<Page> getPages() {
        return _pages;
    }

    /** The component of the given uuid on any page of this desktop, or null. */
    public Component getComponentByUuidIfAny(String uuid) {
        for (Page page : new ArrayList<>(_pages))
            for (Component root : page.getRoots()) {
                Component found = find(root, uuid);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static Component find(Component comp, String uuid) {
        if (comp.getUuid().equals(uuid))
            return comp;
        List<Component> kids = new ArrayList<>(comp.getChildren());
        for (Object shadow : ((ComponentCtrl) comp).getShadowRoots())
            kids.add((Component) shadow);
        for (Component kid : kids) {
            Component found = find(kid, uuid);
            if (found != null)
                return found;
        }
        return null;
    }
}
