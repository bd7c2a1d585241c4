/* Stand-in for the framework's SystemException, kept to what this project calls. */
package org.zkoss.lang;

import java.lang.reflect.InvocationTargetException;

public class SystemException extends RuntimeException {
    public SystemException(String msg) {
        super(msg);
    }

    public SystemException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public SystemException(Throwable cause) {
        super(cause);
    }

    /** Wraps any throwable in a SystemException, unwrapping reflection's wrappers first. */
    public static class Aide {
        public static SystemException wrap(Throwable ex) {
            return wrap(ex, null);
        }

        public static SystemException wrap(Throwable ex, String msg) {
            Throwable t = unwrap(ex);
            return t instanceof SystemException ? (SystemException) t
                    : new SystemException(msg != null ? msg : String.valueOf(t.getMessage()), t);
        }

        public static Throwable unwrap(Throwable ex) {
            while (ex instanceof InvocationTargetException && ex.getCause() != null)
                ex = ex.getCause();
            return ex;
        }
    }
}
