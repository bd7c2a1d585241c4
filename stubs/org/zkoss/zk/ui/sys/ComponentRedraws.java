/*
 * Stand-in for the framework's ComponentRedraws: per-thread order counters of a redraw, so that
 * the outermost node gets a negative order, a first child 0 and a later sibling a positive one.
 */
package org.zkoss.zk.ui.sys;

import java.util.ArrayDeque;
import java.util.Deque;

public class ComponentRedraws {
    private static final ThreadLocal<Deque<Deque<int[]>>> _states = ThreadLocal.withInitial(() -> {
        Deque<Deque<int[]>> states = new ArrayDeque<>();
        states.push(new ArrayDeque<>());
        return states;
    });

    /** Starts drawing a node and gives its order among its siblings (negative for the outermost). */
    public static int beforeRedraw(boolean includingPage) {
        Deque<int[]> levels = _states.get().peek();
        int order = levels.isEmpty() ? -1 : levels.peek()[0]++;
        levels.push(new int[1]);
        return order;
    }

    /**
     * Ends drawing a node and gives the extra output collected for the outermost one: nothing
     * here collects any, so it is empty.
     */
    public static String afterRedraw() {
        _states.get().peek().pop();
        return "";
    }

    /** Starts a fresh set of counters, kept until restoreStates. */
    public static void saveStates() {
        _states.get().push(new ArrayDeque<>());
    }

    public static void restoreStates() {
        _states.get().pop();
    }
}
