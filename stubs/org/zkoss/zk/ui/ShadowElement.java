/* Stand-in for the framework's ShadowElement (only its type is used here). */
package org.zkoss.zk.ui;

public interface ShadowElement {
}
