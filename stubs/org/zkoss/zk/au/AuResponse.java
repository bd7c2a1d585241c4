/* Stand-in for the framework's AuResponse: a command for the client, with its target and data. */
package org.zkoss.zk.au;

import java.util.Arrays;

import org.zkoss.json.JSONValue;

public class AuResponse {
    private final String _cmd;
    private final String _target;
    private final Object[] _data;

    public AuResponse(String cmd, String target, Object[] data) {
        _cmd = cmd;
        _target = target;
        _data = data;
    }

    public String getCommand() {
        return _cmd;
    }

    public Object[] getRawData() {
        return _data;
    }

    /** The response as the client would get it: command, target and data as JSON. */
    public String toString() {
        return _cmd + " " + _target + " " + JSONValue.toJSONString(Arrays.asList(_data));
    }
}
