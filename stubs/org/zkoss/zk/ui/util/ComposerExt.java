/* Stand-in for the framework's ComposerExt: the composer's calls before composing and on errors. */
package org.zkoss.zk.ui.util;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.metainfo.ComponentInfo;

public interface ComposerExt<T extends Component> {
    ComponentInfo doBeforeCompose(Page page, Component parent, ComponentInfo compInfo) throws Exception;

    void doBeforeComposeChildren(T comp) throws Exception;

    boolean doCatch(Throwable ex) throws Exception;

    void doFinally() throws Exception;
}
