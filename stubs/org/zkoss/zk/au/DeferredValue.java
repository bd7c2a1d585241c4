/* Stand-in for the framework's DeferredValue: a value worked out only when it is written. */
package org.zkoss.zk.au;

public interface DeferredValue {
    Object getValue();
}
