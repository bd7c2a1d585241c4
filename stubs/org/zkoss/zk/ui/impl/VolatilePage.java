/* Stand-in for the framework's VolatilePage: a short-lived page for one execution. */
package org.zkoss.zk.ui.impl;

import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.metainfo.PageDefinition;

public class VolatilePage extends Page {
    /** The definition's own settings are applied by PageDefinition.preInit and init. */
    public VolatilePage(PageDefinition def) {
    }
}
