/* Stand-in for the framework's ValidationMessagesImpl: the messages kept in order, with their component, attribute and key. */
package org.zkoss.bind.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.zkoss.bind.sys.ValidationMessages;
import org.zkoss.zk.ui.Component;

public class ValidationMessagesImpl implements ValidationMessages {
    private record Message(Component comp, String attr, String key, String text) {
    }

    private final List<Message> _messages = new ArrayList<>();

    public String[] getMessages(Component comp) {
        return _messages.stream().filter(m -> m.comp == comp).map(Message::text).toArray(String[]::new);
    }

    public void setMessages(Component comp, String attr, String key, String[] messages) {
        _messages.removeIf(m -> m.comp == comp && Objects.equals(m.attr, attr) && Objects.equals(m.key, key));
        addMessages(comp, attr, key, messages);
    }

    public void addMessages(Component comp, String attr, String key, String[] messages) {
        for (String text : messages)
            _messages.add(new Message(comp, attr, key, text));
    }

    public void clearMessages(Component comp, String attr) {
        _messages.removeIf(m -> m.comp == comp && Objects.equals(m.attr, attr));
    }
}
