/* Stand-in for the framework's JsContentRenderer: writes properties as "name:value" JavaScript pairs. */
package org.zkoss.zk.ui.sys;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import org.zkoss.json.JavaScriptValue;
import org.zkoss.lang.Strings;

/**
 * Only the String and Object render overloads exist in this stub, unlike the framework's class,
 * which also has overloads for primitives, dates and more; here every value goes through write.
 */
public class JsContentRenderer implements ContentRenderer {
    private final StringBuffer _buf = new StringBuffer(128);

    /** The pairs written so far, separated by commas. */
    public StringBuffer getBuffer() {
        return _buf;
    }

    public void render(String name, String value) {
        render(name, (Object) value);
    }

    public void render(String name, Object value) {
        if (_buf.length() > 0)
            _buf.append(',');
        _buf.append(name).append(':');
        write(_buf, value);
    }

    /** Text is quoted and escaped, numbers, booleans and JavaScriptValue go as they are. */
    private static void write(StringBuffer sb, Object value) {
        if (value == null || value instanceof Number || value instanceof Boolean || value instanceof JavaScriptValue) {
            sb.append(value);
        } else if (value instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                sb.append(sep).append('\'').append(Strings.escapeJavaScript(String.valueOf(entry.getKey()))).append("':");
                write(sb, entry.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (value instanceof Collection || value.getClass().isArray()) {
            Object[] items = value instanceof Collection ? ((Collection<?>) value).toArray() : new Object[Array.getLength(value)];
            if (!(value instanceof Collection))
                for (int i = 0; i < items.length; i++)
                    items[i] = Array.get(value, i);
            sb.append('[');
            for (int i = 0; i < items.length; i++) {
                if (i > 0)
                    sb.append(',');
                write(sb, items[i]);
            }
            sb.append(']');
        } else {
            sb.append('\'').append(Strings.escapeJavaScript(value.toString())).append('\'');
        }
    }
}
