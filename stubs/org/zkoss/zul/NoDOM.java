/* Stand-in for the framework's NoDOM: a component with no DOM element of its own. */
package org.zkoss.zul;

import org.zkoss.zk.ui.AbstractComponent;
import org.zkoss.zk.ui.metainfo.ComponentDefinition;

public class NoDOM extends AbstractComponent {
    public NoDOM() {
        setDefinition(ComponentDefinition.lookup("nodom"));
    }
}
