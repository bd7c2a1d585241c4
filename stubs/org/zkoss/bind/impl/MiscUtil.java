/* Stand-in for the framework's MiscUtil, kept to what this project calls. */
package org.zkoss.bind.impl;

import org.zkoss.lang.SystemException;
import org.zkoss.zk.ui.UiException;

public class MiscUtil {
    /** The message with where it applies: an annotation or a component. */
    public static String formatLocationMessage(String msg, Object location) {
        return location == null ? msg : msg + ", at " + location;
    }

    public static UiException mergeExceptionInfo(Exception ex, Object location) {
        Throwable t = SystemException.Aide.unwrap(ex);
        return new UiException(formatLocationMessage(String.valueOf(t.getMessage()), location), t);
    }
}
