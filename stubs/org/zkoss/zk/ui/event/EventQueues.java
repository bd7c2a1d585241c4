/* Stand-in for the framework's EventQueues: queues by name, kept per desktop or for the application. */
package org.zkoss.zk.ui.event;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.zkoss.zk.ui.Executions;

public class EventQueues {
    public static final String DESKTOP = "desktop";
    public static final String APPLICATION = "application";

    private static final Map<Object, Map<String, EventQueue<Event>>> _queues = new WeakHashMap<>();
    private static final Object _application = new Object();

    /** The queue of that name in the scope (the desktop when null); null if absent and not autoCreate. */
    public static synchronized EventQueue<Event> lookup(String name, String scope, boolean autoCreate) {
        Object owner = APPLICATION.equals(scope) ? _application : Executions.getCurrent().getDesktop();
        Map<String, EventQueue<Event>> queues = _queues.computeIfAbsent(owner, k -> new HashMap<>());
        return autoCreate ? queues.computeIfAbsent(name, k -> new EventQueue<>()) : queues.get(name);
    }
}
