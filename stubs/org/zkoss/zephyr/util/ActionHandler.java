/*
 * Stand-in for the stateless API's ActionHandler: wraps a method reference, learns its action type
 * from the referenced method's @Action (through the serialized lambda), and calls it with the data
 * object its parameter asks for.
 */
package org.zkoss.zephyr.util;

import java.io.Serializable;
import java.lang.invoke.SerializedLambda;
import java.lang.reflect.Method;
import java.util.Map;

import org.zkoss.zephyr.action.data.RequestData;
import org.zkoss.zephyr.action.data.SortData;
import org.zkoss.zephyr.action.data.StateChangeData;
import org.zkoss.zephyr.annotation.Action;
import org.zkoss.zk.au.AuRequests;
import org.zkoss.zk.ui.UiException;

public class ActionHandler {
    /** A method reference to an action method. */
    @FunctionalInterface
    public interface Handler<A> extends Serializable {
        void handle(A data) throws Throwable;
    }

    private final Handler<Object> _handler;
    private final String _type;
    private final Class<?> _dataType;

    private ActionHandler(Handler<Object> handler, String type, Class<?> dataType) {
        _handler = handler;
        _type = type;
        _dataType = dataType;
    }

    @SuppressWarnings("unchecked")
    public static <A> ActionHandler of(Handler<A> handler) {
        try {
            Method writeReplace = handler.getClass().getDeclaredMethod("writeReplace");
            writeReplace.setAccessible(true);
            SerializedLambda lambda = (SerializedLambda) writeReplace.invoke(handler);
            Class<?> cls = Class.forName(lambda.getImplClass().replace('/', '.'), false, handler.getClass().getClassLoader());
            for (Method m : cls.getDeclaredMethods())
                if (m.getName().equals(lambda.getImplMethodName()) && m.getParameterCount() == 1
                        && m.getAnnotation(Action.class) != null)
                    return new ActionHandler((Handler<Object>) handler, m.getAnnotation(Action.class).type(),
                            m.getParameterTypes()[0]);
        } catch (ReflectiveOperationException e) {
            throw UiException.Aide.wrap(e);
        }
        throw new UiException("the method of " + handler + " has no @Action");
    }

    public String getType() {
        return _type;
    }

    /** Calls the method with the action's data, as the data object its parameter asks for. */
    public void handle(Map<String, Object> data) {
        Object arg = _dataType == SortData.class
                ? new SortData(AuRequests.getBoolean(data, "ascending"), AuRequests.getInt(data, "index", -1))
                : _dataType == StateChangeData.class ? new StateChangeData(AuRequests.getInt(data, "state", 0))
                : new RequestData(data);
        try {
            _handler.handle(arg);
        } catch (Throwable e) {
            throw UiException.Aide.wrap(e);
        }
    }
}
