/* Stand-in for the framework's GlobalCommandEvent: a global command posted to a binder queue. */
package org.zkoss.bind;

import java.util.Map;

import org.zkoss.zk.ui.event.Event;

public class GlobalCommandEvent extends Event {
    private final String _command;
    private final Map<String, Object> _args;

    public GlobalCommandEvent(String command, Map<String, Object> args) {
        super("onGlobalCommand", null, null);
        _command = command;
        _args = args;
    }

    public String getCommand() {
        return _command;
    }

    public Map<String, Object> getArgs() {
        return _args;
    }
}
