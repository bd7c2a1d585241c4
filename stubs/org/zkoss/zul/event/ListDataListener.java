/* Stand-in for the framework's ListDataListener. */
package org.zkoss.zul.event;

public interface ListDataListener {
    void onChange(ListDataEvent event);
}
