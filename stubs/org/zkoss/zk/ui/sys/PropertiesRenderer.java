/*
 * Stand-in for the framework's properties renderer listener: every component redraw hands its
 * renderer to the ones that the web app read from its configuration.
 */
package org.zkoss.zk.ui.sys;

import java.io.IOException;

import org.zkoss.zk.ui.Component;

public interface PropertiesRenderer {
    void renderProperties(Component comp, ContentRenderer renderer) throws IOException;
}
