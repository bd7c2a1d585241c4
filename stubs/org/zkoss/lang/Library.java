/* Stand-in for the framework's Library: library properties are the JVM's system properties here. */
package org.zkoss.lang;

public class Library {
    public static String getProperty(String key) {
        return System.getProperty(key);
    }

    public static String getProperty(String key, String def) {
        return System.getProperty(key, def);
    }
}
