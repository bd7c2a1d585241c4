/* Stand-in for the framework's AuRequest: a client request with its command, target and data. */
package org.zkoss.zk.au;

import java.util.Map;

import org.zkoss.zk.ui.Component;

public class AuRequest {
    private final Component _comp;
    private final String _cmd;
    private final Map<String, Object> _data;

    public AuRequest(Component comp, String cmd, Map<String, Object> data) {
        _comp = comp;
        _cmd = cmd;
        _data = data;
    }

    public String getCommand() {
        return _cmd;
    }

    public Component getComponent() {
        return _comp;
    }

    public Map<String, Object> getData() {
        return _data;
    }
}
