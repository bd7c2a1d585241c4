/* Stand-in for the framework's UI OperationException, kept to what this project calls. */
package org.zkoss.zk.ui;

public class OperationException extends UiException {
    public OperationException(String msg) {
        super(msg);
    }

    public OperationException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
