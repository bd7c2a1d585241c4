/* Stand-in for the framework's SystemConverters: the converters known by name. */
package org.zkoss.bind.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zkoss.bind.BindContext;
import org.zkoss.bind.Converter;
import org.zkoss.zk.ui.Component;
import org.zkoss.zul.ListModelList;

public class SystemConverters {
    private static final Map<String, Converter> _converters = new HashMap<>();

    static {
        // the model of a listbox or grid: a list becomes a list model over it, a list model stays
        _converters.put("listModel", new Converter<Object, Object, Component>() {
            public Object coerceToUi(Object value, Component comp, BindContext ctx) {
                return value instanceof List ? new ListModelList<>((List<Object>) value) : value;
            }

            public Object coerceToBean(Object value, Component comp, BindContext ctx) {
                return IGNORED_VALUE; // a model is only loaded
            }
        });
    }

    /** The converter of that name, or null. */
    public static Converter get(String name) {
        return _converters.get(name);
    }
}
