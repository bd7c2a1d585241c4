/* Stand-in for the framework's EventQueue: a published event reaches every subscriber at once. */
package org.zkoss.zk.ui.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zkoss.zk.ui.UiException;

public class EventQueue<T extends Event> {
    private final List<EventListener<T>> _listeners = new CopyOnWriteArrayList<>();

    public void subscribe(EventListener<T> listener) {
        _listeners.add(listener);
    }

    public void publish(T event) {
        for (EventListener<T> listener : _listeners)
            try {
                listener.onEvent(event);
            } catch (Exception e) {
                throw UiException.Aide.wrap(e);
            }
    }
}
