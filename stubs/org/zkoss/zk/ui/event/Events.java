/* Stand-in for the framework's Events, kept to what this project calls. */
package org.zkoss.zk.ui.event;

import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;

public class Events {
    /** Posts the event to the current execution, which hands it to the target later. */
    public static void postEvent(String name, Component target, Object data) {
        Executions.getCurrent().postEvent(new Event(name, target, data));
    }
}
