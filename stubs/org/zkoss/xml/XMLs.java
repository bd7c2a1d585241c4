/* Stand-in for the framework's XMLs, kept to what this project calls. */
package org.zkoss.xml;

public class XMLs {
    /** Escapes the characters that may not stand as they are in XML text. */
    public static String escapeXML(String s) {
        return s == null ? null : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Escapes a value for a double-quoted XML attribute. */
    public static String encodeAttribute(String s) {
        return s == null ? null : escapeXML(s).replace("\"", "&quot;");
    }
}
