/*
 * Stand-in for the framework's AbstractAnnotatedMethodInvoker: runs the view model's methods that
 * carry the annotation; those of the superclasses too when the class's own annotation says so.
 */
package org.zkoss.bind.impl;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.zkoss.bind.BindUtils;
import org.zkoss.bind.Binder;

public abstract class AbstractAnnotatedMethodInvoker<T extends Annotation> {
    private final Class<T> _annotClass;
    private final Map<Class<?>, List<Method>> _cache;

    public AbstractAnnotatedMethodInvoker(Class<T> annotClass, Map<Class<?>, List<Method>> cache) {
        _annotClass = annotClass;
        _cache = cache;
    }

    protected abstract boolean shouldLookupSuperclass(T annotation);

    public void invokeMethod(Binder binder, Map<String, Object> args) {
        Class<?> cls = BindUtils.getViewModelClass(binder.getViewModel());
        List<Method> methods = _cache.get(cls);
        if (methods == null) {
            methods = new ArrayList<>();
            for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods())
                    if (m.getAnnotation(_annotClass) != null)
                        methods.add(0, m);
                T classAnnot = c.getAnnotation(_annotClass);
                if (classAnnot == null || !shouldLookupSuperclass(classAnnot))
                    break;
            }
            _cache.put(cls, methods);
        }
        for (Method m : methods) {
            m.setAccessible(true);
            BinderImpl.invokeMethod(binder, m, args);
        }
    }
}
