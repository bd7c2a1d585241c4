/* Stand-in for the framework's ContentRenderer: receives a component's properties for the client. */
package org.zkoss.zk.ui.sys;

public interface ContentRenderer {
    void render(String name, String value);

    void render(String name, Object value);
}
