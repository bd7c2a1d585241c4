/* Stand-in for the stateless API's Locator: finds a widget on the client by its description's id. */
package org.zkoss.zephyr.ui;

import org.zkoss.zephyr.function.CheckedConsumer2;
import org.zkoss.zephyr.zpr.IComponent;
import org.zkoss.zk.ui.AbstractComponent;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.ext.Scope;

public class Locator {
    private final String _id;

    private Locator(String id) {
        _id = id;
    }

    public static Locator of(IComponent owner) {
        return new Locator(owner.getId());
    }

    public String getId() {
        return _id;
    }

    /** A component standing for the widget, so that responses can target it. */
    public Component toComponent() {
        return toComponent(null);
    }

    /** A component standing for the widget, which hands the events posted to it to the listener. */
    public Component toComponent(CheckedConsumer2<Event, Scope> listener) {
        return new AbstractComponent() {
            {
                setUuid(_id);
            }

            public void service(Event event) {
                if (listener != null)
                    try {
                        listener.accept(event, this);
                    } catch (Throwable e) {
                        throw UiException.Aide.wrap(e);
                    }
            }
        };
    }
}
