/* Stand-in for the framework's Condition: whether a node is in effect. */
package org.zkoss.zk.ui.util;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Page;

public interface Condition {
    boolean isEffective(Component comp);

    boolean isEffective(Page page);
}
