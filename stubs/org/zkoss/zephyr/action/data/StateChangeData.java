/* Stand-in for the stateless API's StateChangeData: a widget's new state. */
package org.zkoss.zephyr.action.data;

public class StateChangeData {
    private final int _state;

    public StateChangeData(int state) {
        _state = state;
    }

    public int getState() {
        return _state;
    }
}
