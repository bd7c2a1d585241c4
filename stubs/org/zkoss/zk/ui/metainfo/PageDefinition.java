/* Stand-in for the framework's PageDefinition: the parsed page, whose children are its top nodes. */
package org.zkoss.zk.ui.metainfo;

import org.zkoss.zk.ui.Page;

public class PageDefinition extends NodeInfo {
    /**
     * Prepares the page for this definition. The stand-in parser reads no page-level directives or
     * initiators, so there is nothing to apply here or in init.
     */
    public void preInit(Page page) {
    }

    public void init(Page page, boolean evalHeaders) {
    }
}
