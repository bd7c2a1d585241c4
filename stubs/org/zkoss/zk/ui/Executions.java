/* Stand-in for the framework's Executions: the execution of the current thread. */
package org.zkoss.zk.ui;

public class Executions {
    private static final ThreadLocal<Execution> _current = new ThreadLocal<>();

    public static Execution getCurrent() {
        return _current.get();
    }

    /** Makes the execution current, or none when null. */
    public static void setCurrent(Execution exec) {
        _current.set(exec);
    }
}
