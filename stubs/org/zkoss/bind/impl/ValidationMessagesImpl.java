/* Stand-in for the framework's ValidationMessagesImpl. Its behaviour comes with the validation issue. */
package org.zkoss.bind.impl;

import org.zkoss.bind.sys.ValidationMessages;

public class ValidationMessagesImpl implements ValidationMessages {
}
