/* Stand-in for the framework's Objects, kept to what this project calls. */
package org.zkoss.lang;

public class Objects {
    public static boolean equals(Object a, Object b) {
        return java.util.Objects.equals(a, b);
    }

    /** The text of a value; null gives an empty string. */
    public static String toString(Object o) {
        return o == null ? "" : o.toString();
    }
}
