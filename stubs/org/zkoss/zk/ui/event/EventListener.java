/* Stand-in for the framework's EventListener. */
package org.zkoss.zk.ui.event;

public interface EventListener<T extends Event> {
    void onEvent(T event) throws Exception;
}
