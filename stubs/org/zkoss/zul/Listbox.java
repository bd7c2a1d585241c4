/* Stand-in for the framework's Listbox: render-on-demand as the page sets it, by its "rod" and "rodSize". */
package org.zkoss.zul;

import org.zkoss.zk.ui.AbstractComponent;

public class Listbox extends AbstractComponent {
    /** Whether the page turned render-on-demand on (called by reflection). */
    private boolean evalRod() {
        return Boolean.parseBoolean(String.valueOf(getDynamicProperty("rod")));
    }

    /** How many items the first page holds (called by reflection). */
    private int initRodSize() {
        return Integer.parseInt(String.valueOf(getDynamicProperty("rodSize")));
    }
}
