/* Stand-in for the framework's UiException, kept to what this project calls. */
package org.zkoss.zk.ui;

import org.zkoss.lang.SystemException;

public class UiException extends org.zkoss.lang.OperationException {
    public UiException(String msg) {
        super(msg);
    }

    public UiException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public UiException(Throwable cause) {
        super(cause);
    }

    /** Wraps any throwable in a UiException, unwrapping reflection's wrappers first. */
    public static class Aide {
        public static UiException wrap(Throwable ex) {
            return wrap(ex, null);
        }

        public static UiException wrap(Throwable ex, String msg) {
            Throwable t = SystemException.Aide.unwrap(ex);
            return t instanceof UiException ? (UiException) t
                    : new UiException(msg != null ? msg : String.valueOf(t.getMessage()), t);
        }
    }
}
