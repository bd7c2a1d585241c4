/* Stand-in for the framework's BindUtils, kept to what this project calls. */
package org.zkoss.bind;

import java.util.Map;

import javassist.util.proxy.Proxy;

import org.zkoss.bind.impl.BinderImpl;
import org.zkoss.zk.ui.event.EventQueues;

public class BindUtils {
    /** The view model's own class, seen through a proxy. */
    public static Class<?> getViewModelClass(Object viewModel) {
        Class<?> cls = viewModel.getClass();
        return viewModel instanceof Proxy ? cls.getSuperclass() : cls;
    }

    /** Publishes the change of the bean's property on the queue (the default one when the name is null). */
    public static void postNotifyChange(String queueName, String queueScope, Object bean, String property) {
        EventQueues.lookup(queueName != null ? queueName : BinderImpl.DEFAULT_QUEUE_NAME, queueScope, true)
                .publish(new PropertyChangeEvent(null, bean, property));
    }

    /** Posts the global command to every binder on the queue (the default one when the name is null). */
    public static void postGlobalCommand(String queueName, String queueScope, String cmdName, Map<String, Object> args) {
        EventQueues.lookup(queueName != null ? queueName : BinderImpl.DEFAULT_QUEUE_NAME, queueScope, true)
                .publish(new GlobalCommandEvent(cmdName, args));
    }
}
