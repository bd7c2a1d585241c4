package org.zkoss.zephyrex.bind;

import java.util.Arrays;
import java.util.Collections;

import org.zkoss.bind.sys.ValidationMessages;
import org.zkoss.zk.au.out.AuInvoke;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.util.Clients;

/**
 * Wraps the validation messages of a {@link ClientBindComposer}: every call goes to the wrapped
 * messages, and each call that changes the messages of a component sends them to the client of the
 * composer's view: an "update@vmsg" invocation with the messages' name and an object holding the
 * component's current messages under its uuid.
 */
public class ValidationMessagesMonitor implements ValidationMessages {
    private final ClientBindComposer<?> _composer;
    private final ValidationMessages _messages;

    public ValidationMessagesMonitor(ClientBindComposer<?> composer, ValidationMessages messages) {
        _composer = composer;
        _messages = messages;
    }

    public String[] getMessages(Component comp) {
        return _messages.getMessages(comp);
    }

    public void setMessages(Component comp, String attr, String key, String[] messages) {
        String[] before = getMessages(comp);
        _messages.setMessages(comp, attr, key, messages);
        sendChange(comp, before);
    }

    public void addMessages(Component comp, String attr, String key, String[] messages) {
        String[] before = getMessages(comp);
        _messages.addMessages(comp, attr, key, messages);
        sendChange(comp, before);
    }

    public void clearMessages(Component comp, String attr) {
        String[] before = getMessages(comp);
        _messages.clearMessages(comp, attr);
        sendChange(comp, before);
    }

    private void sendChange(Component comp, String[] before) {
        String[] messages = getMessages(comp);
        if (Arrays.equals(before, messages))
            return;
        Component view = _composer.view;
        Clients.response(new AuInvoke(view, "update@vmsg", view.getAttribute(ClientBindComposer.VALIDATION_MESSAGE_ID),
                Collections.singletonMap(comp.getUuid(), messages)));
    }
}
