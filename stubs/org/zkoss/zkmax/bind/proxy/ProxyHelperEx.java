/*
 * Stand-in for the extended edition's ProxyHelperEx: a Javassist proxy of a view model that hands
 * every call to the view model and, after a setter runs, notifies the setter's property on the
 * binders' default queue.
 */
package org.zkoss.zkmax.bind.proxy;

import javassist.util.proxy.ProxyFactory;

import org.zkoss.bind.BindUtils;
import org.zkoss.zk.ui.UiException;

public class ProxyHelperEx {
    public static Object createViewModelProxy(Object viewModel) {
        ProxyFactory factory = new ProxyFactory();
        factory.setSuperclass(viewModel.getClass());
        try {
            return factory.create(new Class[0], new Object[0], (self, method, proceed, args) -> {
                Object result = method.invoke(viewModel, args);
                String name = method.getName();
                if (name.startsWith("set") && name.length() > 3 && args.length == 1)
                    BindUtils.postNotifyChange(null, null, self, Character.toLowerCase(name.charAt(3)) + name.substring(4));
                return result;
            });
        } catch (Exception e) {
            throw UiException.Aide.wrap(e);
        }
    }
}
