/* Stand-in for the framework's Pair, kept to what this project calls. */
package org.zkoss.util;

public class Pair<X, Y> {
    public final X x;
    public final Y y;

    public Pair(X x, Y y) {
        this.x = x;
        this.y = y;
    }

    public X getX() {
        return x;
    }
}
