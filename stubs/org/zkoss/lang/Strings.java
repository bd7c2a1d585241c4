/* Stand-in for the framework's Strings, kept to what this project calls. */
package org.zkoss.lang;

public class Strings {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    /** Puts a backslash before each of the special characters; control characters get their escape. */
    public static String escape(String s, String specials) {
        if (s == null)
            return null;
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (char c : s.toCharArray()) {
            if (specials.indexOf(c) < 0) {
                sb.append(c);
                continue;
            }
            sb.append('\\');
            switch (c) {
                case '\n': sb.append('n'); break;
                case '\r': sb.append('r'); break;
                case '\t': sb.append('t'); break;
                case '\f': sb.append('f'); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Escapes a text for a JavaScript string literal in either quote. */
    public static String escapeJavaScript(String s) {
        return s == null ? null : escape(s, "'\"\\\n\r\t\f").replace("</", "<\\/");
    }
}
