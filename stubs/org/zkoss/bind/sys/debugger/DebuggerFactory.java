/* Stand-in for the framework's DebuggerFactory. No binding debugger can be had here, so there is none. */
package org.zkoss.bind.sys.debugger;

public abstract class DebuggerFactory {
    public static DebuggerFactory getInstance() {
        return null;
    }

    public abstract BindingAnnotationInfoChecker getAnnotationInfoChecker();
}
