/* Stand-in for the stateless API's IComponent: an immutable description of a widget. */
package org.zkoss.zephyr.zpr;

import java.util.List;

import org.zkoss.zephyr.util.ActionHandler;

public interface IComponent {
    String getId();

    /** The action handlers the description carries, for the host to hand actions to. */
    List<ActionHandler> getActions();
}
