package org.zkoss.zephyrex.bind;

import org.zkoss.bind.sys.ValidationMessages;

/**
 * Wraps the validation messages of a {@link ClientBindComposer}. Its behaviour comes with the
 * validation issue.
 */
public class ValidationMessagesMonitor implements ValidationMessages {
    private final ClientBindComposer<?> _composer;
    private final ValidationMessages _messages;

    public ValidationMessagesMonitor(ClientBindComposer<?> composer, ValidationMessages messages) {
        _composer = composer;
        _messages = messages;
    }
}
