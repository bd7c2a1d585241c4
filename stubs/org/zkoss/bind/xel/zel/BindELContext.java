/* Stand-in for the framework's BindELContext, kept to what this project calls. */
package org.zkoss.bind.xel.zel;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Set;

import org.zkoss.bind.BindContext;
import org.zkoss.bind.Property;
import org.zkoss.bind.annotation.NotifyChange;

public class BindELContext {
    /**
     * The properties of base that the method's @NotifyChange names; "." stands for the property
     * that prop (or, when null, the setter's name) gives.
     */
    public static Set<Property> getNotifys(Method method, Object base, String prop, Object value, BindContext ctx) {
        Set<Property> notifys = new LinkedHashSet<>();
        NotifyChange annt = method.getAnnotation(NotifyChange.class);
        if (annt == null)
            return notifys;
        String name = method.getName();
        String self = prop != null ? prop : name.startsWith("set") && name.length() > 3
                ? Character.toLowerCase(name.charAt(3)) + name.substring(4) : ".";
        for (String notify : annt.value()) {
            String p = ".".equals(notify) ? self : notify;
            notifys.add(new Property() {
                public Object getBase() {
                    return base;
                }

                public Object getValue() {
                    return null;
                }

                public String getProperty() {
                    return p;
                }
            });
        }
        return notifys;
    }
}
