/* Stand-in for the framework's TimeZones: the current time zone is the JVM's default one. */
package org.zkoss.util;

import java.util.TimeZone;

public class TimeZones {
    public static TimeZone getCurrent() {
        return TimeZone.getDefault();
    }
}
