/* Stand-in for the framework's ConventionWires: makes the controller an attribute of its component. */
package org.zkoss.zk.ui.util;

import org.zkoss.zk.ui.Component;

public class ConventionWires {
    /** Stores the controller as "$composer" and, when the component has an id, as "id$composer". */
    public static void wireController(Component comp, Object controller) {
        comp.setAttribute("$composer", controller);
        if (comp.getId() != null)
            comp.setAttribute(comp.getId() + "$composer", controller);
    }
}
