/* Stand-in for the framework's SystemConverters: the converters known by name. */
package org.zkoss.bind.impl;

import java.util.HashMap;
import java.util.Map;

import org.zkoss.bind.Converter;

public class SystemConverters {
    private static final Map<String, Converter> _converters = new HashMap<>();

    /** The converter of that name, or null. */
    public static Converter get(String name) {
        return _converters.get(name);
    }
}
