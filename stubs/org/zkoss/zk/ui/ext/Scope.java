/* Stand-in for the framework's Scope: something that holds attributes. */
package org.zkoss.zk.ui.ext;

public interface Scope {
    Object getAttribute(String name);

    Object setAttribute(String name, Object value);

    boolean hasAttribute(String name);

    Object removeAttribute(String name);
}
