/* Stand-in for the framework's ValidationMessages: the messages of validations, per component, attribute and key. */
package org.zkoss.bind.sys;

import org.zkoss.zk.ui.Component;

public interface ValidationMessages {
    /** The messages of the component, on all its attributes. */
    String[] getMessages(Component comp);

    /** Replaces the messages of the component's attribute under the key. */
    void setMessages(Component comp, String attr, String key, String[] messages);

    void addMessages(Component comp, String attr, String key, String[] messages);

    /** Removes the messages of the component's attribute, under every key. */
    void clearMessages(Component comp, String attr);
}
