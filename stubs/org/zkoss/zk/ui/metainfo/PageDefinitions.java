/* Stand-in for the framework's PageDefinitions, kept to what this project calls. */
package org.zkoss.zk.ui.metainfo;

import java.net.URL;
import java.util.function.Function;

import org.zkoss.zk.ui.WebApp;

public class PageDefinitions {
    /** Locates the resources a page refers to: the web app's. */
    public static Function<String, URL> getLocator(WebApp wapp, String path) {
        return wapp::getResource;
    }
}
