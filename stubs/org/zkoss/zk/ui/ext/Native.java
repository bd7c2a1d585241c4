/* Stand-in for the framework's Native, kept to the helper this project calls. */
package org.zkoss.zk.ui.ext;

import java.util.Map;

public interface Native {
    /** Writes native markup. */
    interface Helper {
        void getFirstHalf(StringBuffer sb, String tag, Map<String, Object> props, Map<String, String> namespaces);

        void getSecondHalf(StringBuffer sb, String tag);

        void appendText(StringBuffer sb, String text);
    }
}
