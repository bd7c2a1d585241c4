/*
 * Stand-in for the extended edition's ProxyHelperEx: a Javassist proxy that is itself the view model.
 * It takes over the view model's instance fields, runs each method on itself and, after a setter
 * runs, notifies the setter's property on the binders' default queue.
 */
package org.zkoss.zkmax.bind.proxy;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javassist.util.proxy.ProxyFactory;

import org.zkoss.bind.BindUtils;
import org.zkoss.zk.ui.UiException;

public class ProxyHelperEx {
    public static Object createViewModelProxy(Object viewModel) {
        ProxyFactory factory = new ProxyFactory();
        factory.setSuperclass(viewModel.getClass());
        try {
            Object proxy = factory.create(new Class[0], new Object[0], (self, method, proceed, args) -> {
                Object result = proceed.invoke(self, args);
                String name = method.getName();
                if (name.startsWith("set") && name.length() > 3 && args.length == 1)
                    BindUtils.postNotifyChange(null, null, self, Character.toLowerCase(name.charAt(3)) + name.substring(4));
                return result;
            });
            for (Class<?> type = viewModel.getClass(); type != null; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        field.set(proxy, field.get(viewModel));
                    }
                }
            }
            return proxy;
        } catch (Exception e) {
            throw UiException.Aide.wrap(e);
        }
    }
}
