/* Stand-in for the framework's PageCtrl, kept to what this project calls. */
package org.zkoss.zk.ui.sys;

public interface PageCtrl {
    void preInit();

    void destroy();
}
