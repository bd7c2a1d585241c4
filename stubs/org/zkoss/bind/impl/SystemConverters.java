/* Stand-in for the framework's SystemConverters: the converters known by name. */
package org.zkoss.bind.impl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.zkoss.bind.BindContext;
import org.zkoss.bind.Converter;
import org.zkoss.zk.ui.Component;

public class SystemConverters {
    private static final Map<String, Converter> _converters = new HashMap<>();

    static {
        // "formattedDate": a date as text in the pattern of the converter arg "format"
        _converters.put("formattedDate", new Converter<String, Date, Component>() {
            public String coerceToUi(Date date, Component comp, BindContext ctx) {
                return date == null ? null : new SimpleDateFormat((String) ctx.getConverterArg("format")).format(date);
            }

            public Date coerceToBean(String text, Component comp, BindContext ctx) {
                try {
                    return text == null ? null : new SimpleDateFormat((String) ctx.getConverterArg("format")).parse(text);
                } catch (ParseException e) {
                    throw new IllegalArgumentException(e.getMessage(), e);
                }
            }
        });
    }

    /** The converter of that name, or null. */
    public static Converter get(String name) {
        return _converters.get(name);
    }
}
