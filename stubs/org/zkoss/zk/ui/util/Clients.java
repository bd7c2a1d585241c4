/* Stand-in for the framework's Clients: responses added to the current execution. */
package org.zkoss.zk.ui.util;

import org.zkoss.zk.au.AuResponse;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Executions;

public class Clients {
    public static void response(AuResponse response) {
        Executions.getCurrent().addResponse(response);
    }

    /** Sends a command with its data to the component's widget. */
    public static void sendClientCommand(Component comp, String command, Object data) {
        response(new AuResponse("clientCommand", comp.getUuid(), new Object[]{command, data}));
    }
}
