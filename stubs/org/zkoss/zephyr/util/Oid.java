/* Stand-in for the stateless API's Oid: new unique ids for widget descriptions. */
package org.zkoss.zephyr.util;

import java.util.concurrent.atomic.AtomicLong;

import org.zkoss.zephyr.zpr.IComponent;

public class Oid {
    private static final AtomicLong _next = new AtomicLong();

    public static String generate(IComponent owner) {
        return "o" + Long.toString(_next.incrementAndGet(), 36);
    }
}
