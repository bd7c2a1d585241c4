/* Stand-in for the framework's AuInvoke: calls a function of a component's widget on the client. */
package org.zkoss.zk.au.out;

import org.zkoss.zk.au.AuResponse;
import org.zkoss.zk.ui.Component;

public class AuInvoke extends AuResponse {
    public AuInvoke(Component comp, String function, Object... args) {
        super("invoke", comp.getUuid(), prepend(function, args));
    }

    private static Object[] prepend(String function, Object[] args) {
        Object[] data = new Object[args == null ? 1 : args.length + 1];
        data[0] = function;
        if (args != null)
            System.arraycopy(args, 0, data, 1, args.length);
        return data;
    }
}
