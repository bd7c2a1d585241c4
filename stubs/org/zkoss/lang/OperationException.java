/* Stand-in for the framework's OperationException, kept to what this project calls. */
package org.zkoss.lang;

public class OperationException extends SystemException {
    public OperationException(String msg) {
        super(msg);
    }

    public OperationException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public OperationException(Throwable cause) {
        super(cause);
    }
}
