/* Stand-in for the framework's AuRequests, kept to what this project calls. */
package org.zkoss.zk.au;

import java.util.Map;

public class AuRequests {
    public static boolean getBoolean(Map<String, Object> data, String key) {
        Object v = data.get(key);
        return v instanceof Boolean ? (Boolean) v : v != null && Boolean.parseBoolean(v.toString());
    }

    public static int getInt(Map<String, Object> data, String key, int def) {
        Object v = data.get(key);
        return v instanceof Number ? ((Number) v).intValue() : v != null ? Integer.parseInt(v.toString()) : def;
    }
}
