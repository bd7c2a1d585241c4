/*
 * Stand-in for the framework's WebApp: resources come from a folder, and the properties renderers
 * that jars on the class path name in META-INF/services are read when it starts.
 */
package org.zkoss.zk.ui;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import org.zkoss.zk.ui.sys.PropertiesRenderer;

public class WebApp {
    private final File _root;
    private final List<PropertiesRenderer> _renderers = new ArrayList<>();

    public WebApp(File root) {
        _root = root;
        ServiceLoader.load(PropertiesRenderer.class).forEach(_renderers::add);
    }

    /** The resource at the path, relative to the folder; null if there is none. */
    public URL getResource(String path) {
        File file = new File(_root, path.startsWith("/") ? path.substring(1) : path);
        try {
            return file.isFile() ? file.toURI().toURL() : null;
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public List<PropertiesRenderer> getPropertiesRenderers() {
        return _renderers;
    }

    public String toString() {
        return "WebApp[" + _root + "]";
    }
}
