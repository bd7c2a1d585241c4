/* Stand-in for the framework's Generics, kept to what this project calls. */
package org.zkoss.lang;

public class Generics {
    @SuppressWarnings("unchecked")
    public static <T> T cast(Object o) {
        return (T) o;
    }
}
