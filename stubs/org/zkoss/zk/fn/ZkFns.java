/* Stand-in for the framework's ZkFns, kept to what this project calls. */
package org.zkoss.zk.fn;

public class ZkFns {
    /** The URI from the web app's root; a relative one is taken from the root. */
    public static String toAbsoluteURI(String uri, boolean encode) {
        return uri.startsWith("/") ? uri : "/" + uri;
    }
}
