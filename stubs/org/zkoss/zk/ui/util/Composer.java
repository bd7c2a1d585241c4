/* Stand-in for the framework's Composer: called after a component and its children are composed. */
package org.zkoss.zk.ui.util;

import org.zkoss.zk.ui.Component;

public interface Composer<T extends Component> {
    void doAfterCompose(T comp) throws Exception;
}
