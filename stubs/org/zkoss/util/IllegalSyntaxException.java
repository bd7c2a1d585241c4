/* Stand-in for the framework's IllegalSyntaxException, kept to what this project calls. */
package org.zkoss.util;

import org.zkoss.lang.SystemException;

public class IllegalSyntaxException extends SystemException {
    public IllegalSyntaxException(String msg) {
        super(msg);
    }
}
