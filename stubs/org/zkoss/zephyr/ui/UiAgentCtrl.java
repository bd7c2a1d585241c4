/* Stand-in for the stateless API's UiAgentCtrl: responses added to the current request. */
package org.zkoss.zephyr.ui;

import org.zkoss.zk.au.AuResponse;
import org.zkoss.zk.ui.Executions;

public class UiAgentCtrl {
    /** Adds the response; a later one under the same key replaces it. */
    public static void response(String key, AuResponse response) {
        Executions.getCurrent().addResponse(key, response);
    }

    /** Adds an update of the widget's property; a later one of the same property replaces it. */
    public static void smartUpdate(Locator locator, String name, Object value) {
        response(locator.getId() + "$" + name, new AuResponse("setAttr", locator.getId(), new Object[]{name, value}));
    }
}
