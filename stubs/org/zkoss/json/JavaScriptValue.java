/* Stand-in for the framework's JavaScriptValue: JavaScript code that is written out as it is. */
package org.zkoss.json;

public class JavaScriptValue {
    private final String _js;

    public JavaScriptValue(String js) {
        _js = js;
    }

    public String toString() {
        return _js;
    }
}
