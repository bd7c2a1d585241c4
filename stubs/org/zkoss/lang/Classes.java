/* Stand-in for the framework's Classes, kept to what this project calls. */
package org.zkoss.lang;

import java.math.BigDecimal;
import java.math.BigInteger;

public class Classes {
    /** Coerces a value to the given class: text, numbers, booleans and characters; others must already fit. */
    public static Object coerce(Class<?> cls, Object val) {
        if (cls.isPrimitive() && val == null)
            return cls == boolean.class ? Boolean.FALSE : cls == char.class ? (Object) '\0' : coerce(cls, 0);
        if (val == null || wrap(cls).isInstance(val))
            return val;
        if (cls == String.class)
            return val.toString();
        Class<?> c = wrap(cls);
        String s = val.toString().trim();
        if (c == Boolean.class)
            return Boolean.valueOf(s);
        if (c == Character.class)
            return s.isEmpty() ? '\0' : s.charAt(0);
        if (Number.class.isAssignableFrom(c)) {
            BigDecimal n = val instanceof Number ? new BigDecimal(val.toString()) : new BigDecimal(s.isEmpty() ? "0" : s);
            if (c == Integer.class) return n.intValue();
            if (c == Long.class) return n.longValue();
            if (c == Double.class) return n.doubleValue();
            if (c == Float.class) return n.floatValue();
            if (c == Short.class) return n.shortValue();
            if (c == Byte.class) return n.byteValue();
            if (c == BigInteger.class) return n.toBigInteger();
            if (c == BigDecimal.class) return n;
        }
        throw new ClassCastException("Unable to coerce " + val.getClass().getName() + " to " + cls.getName());
    }

    private static Class<?> wrap(Class<?> cls) {
        if (!cls.isPrimitive()) return cls;
        if (cls == int.class) return Integer.class;
        if (cls == long.class) return Long.class;
        if (cls == double.class) return Double.class;
        if (cls == float.class) return Float.class;
        if (cls == boolean.class) return Boolean.class;
        if (cls == char.class) return Character.class;
        if (cls == short.class) return Short.class;
        return cls == byte.class ? Byte.class : Void.class;
    }

    /** Whether the class is a number, primitive or not; a character counts when includeChar is set. */
    public static boolean isNumeric(Class<?> cls, boolean includeChar) {
        Class<?> c = wrap(cls);
        return Number.class.isAssignableFrom(c) || (includeChar && c == Character.class);
    }

    public static Object newInstanceByThread(String clsName, Class<?>[] argTypes, Object[] args) throws Exception {
        return Class.forName(clsName, true, Thread.currentThread().getContextClassLoader())
                .getConstructor(argTypes).newInstance(args);
    }
}
