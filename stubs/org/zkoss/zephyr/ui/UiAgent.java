/* Stand-in for the stateless API's UiAgent: the current request's agent, adding its responses. */
package org.zkoss.zephyr.ui;

import org.zkoss.zephyr.zpr.IComponent;
import org.zkoss.zk.au.AuResponse;

public class UiAgent {
    private static final UiAgent _agent = new UiAgent();

    /** The agent of the current request: its responses go to the current execution. */
    public static UiAgent getCurrent() {
        return _agent;
    }

    /** Replaces the located widget with the new description. */
    public UiAgent replaceWith(Locator locator, IComponent component) {
        UiAgentCtrl.response(locator.getId() + "$replaceWith", new AuResponse("replaceWith", locator.getId(), new Object[]{component}));
        return this;
    }

    /** Removes the located widget's children. */
    public UiAgent replaceChildren(Locator locator) {
        UiAgentCtrl.response(locator.getId() + "$replaceChildren", new AuResponse("replaceChildren", locator.getId(), new Object[0]));
        return this;
    }
}
