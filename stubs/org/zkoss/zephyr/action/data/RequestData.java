/* Stand-in for the stateless API's RequestData: an action's data as it came. */
package org.zkoss.zephyr.action.data;

import java.util.Map;

public class RequestData {
    private final Map<String, Object> _data;

    public RequestData(Map<String, Object> data) {
        _data = data;
    }

    public Map<String, Object> getData() {
        return _data;
    }
}
