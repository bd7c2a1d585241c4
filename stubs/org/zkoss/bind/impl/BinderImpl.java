/*
 * Stand-in for the framework's BinderImpl, doing its part plainly from the view model's own
 * methods and annotations: init subscribes the binder to its event queue and runs @Init methods;
 * commands, global commands and match-media commands run the view model's methods, then publish
 * the changes that @NotifyChange names. There are no load or save bindings, trackers or phases.
 */
package org.zkoss.bind.impl;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.zkoss.bind.BindUtils;
import org.zkoss.bind.Binder;
import org.zkoss.bind.GlobalCommandEvent;
import org.zkoss.bind.Property;
import org.zkoss.bind.PropertyChangeEvent;
import org.zkoss.bind.annotation.BindingParam;
import org.zkoss.bind.annotation.Command;
import org.zkoss.bind.annotation.GlobalCommand;
import org.zkoss.bind.annotation.Init;
import org.zkoss.bind.annotation.MatchMedia;
import org.zkoss.bind.sys.BindEvaluatorX;
import org.zkoss.bind.sys.ValidationMessages;
import org.zkoss.bind.xel.zel.BindELContext;
import org.zkoss.lang.Classes;
import org.zkoss.lang.Library;
import org.zkoss.xel.ExpressionX;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventQueue;
import org.zkoss.zk.ui.event.EventQueues;

public class BinderImpl implements Binder {
    public static final boolean DISABLE_METHOD_CACHE = Boolean.parseBoolean(
            Library.getProperty("org.zkoss.bind.BinderImpl.disableMethodCache", "false"));

    /** The queue a binder uses when no name is given. */
    public static final String DEFAULT_QUEUE_NAME = "$BINDER_QUEUE$";

    private final String _queueName, _queueScope;
    private final BindEvaluatorX _evalx = BindEvaluatorXUtil.createEvaluator(null);
    private Component _view;
    private Object _viewModel;
    private ValidationMessages _vmsgs;

    public BinderImpl(String queueName, String queueScope) {
        _queueName = queueName != null ? queueName : DEFAULT_QUEUE_NAME;
        _queueScope = queueScope != null ? queueScope : EventQueues.DESKTOP;
    }

    public void init(Component comp, Object viewModel, Map<String, Object> initArgs) {
        _view = comp;
        _viewModel = viewModel;
        EventQueues.lookup(_queueName, _queueScope, true).subscribe(this::onQueueEvent);
        for (Method m : BindUtils.getViewModelClass(viewModel).getMethods())
            if (m.getAnnotation(Init.class) != null)
                invokeMethod(this, m, initArgs);
    }

    /** Handles what is published on the binder's queue: here, a global command. */
    protected void onQueueEvent(Event event) {
        if (event instanceof GlobalCommandEvent) {
            GlobalCommandEvent evt = (GlobalCommandEvent) event;
            Method m = findMethod(GlobalCommand.class, GlobalCommand::value, evt.getCommand());
            if (m != null)
                runCommand(m, evt.getArgs());
        }
    }

    public void sendCommand(String command, Map<String, Object> args) {
        Method m = findMethod(Command.class, Command::value, command);
        if (m == null)
            m = getMatchMediaValue().get(command);
        if (m == null)
            throw new UiException("cannot find any method that is annotated for the command " + command
                    + " in " + _viewModel);
        runCommand(m, args);
    }

    private void runCommand(Method m, Map<String, Object> args) {
        invokeMethod(this, m, args);
        for (Property prop : BindELContext.getNotifys(m, _viewModel, null, null, null))
            notifyChange(prop.getBase(), prop.getProperty());
    }

    /** Publishes the change of the base's property on the binder's queue. */
    public void notifyChange(Object base, String property) {
        queue().publish(new PropertyChangeEvent(_view, base, property));
    }

    private EventQueue<Event> queue() {
        return EventQueues.lookup(_queueName, _queueScope, true);
    }

    /** The view model's @MatchMedia methods, by media query. */
    public Map<String, Method> getMatchMediaValue() {
        Map<String, Method> methods = new LinkedHashMap<>();
        for (Method m : BindUtils.getViewModelClass(_viewModel).getMethods()) {
            MatchMedia mm = m.getAnnotation(MatchMedia.class);
            if (mm != null)
                Arrays.stream(mm.value()).forEach(query -> methods.put(query, m));
        }
        return methods;
    }

    private <A extends Annotation> Method findMethod(Class<A> type, Function<A, String[]> names, String command) {
        for (Method m : BindUtils.getViewModelClass(_viewModel).getMethods()) {
            A annot = m.getAnnotation(type);
            if (annot != null && (names.apply(annot).length == 0 ? m.getName().equals(command)
                    : Arrays.asList(names.apply(annot)).contains(command)))
                return m;
        }
        return null;
    }

    /**
     * Calls the view model's method: a @BindingParam parameter gets the arg of its name (a parsed
     * expression is evaluated against the view), any other one the first arg of its type.
     */
    static Object invokeMethod(Binder binder, Method m, Map<String, Object> args) {
        Map<String, Object> given = args != null ? args : Collections.emptyMap();
        Parameter[] params = m.getParameters();
        Object[] values = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            BindingParam bp = params[i].getAnnotation(BindingParam.class);
            Object value = bp != null ? given.get(bp.value()) : null;
            if (bp == null)
                for (Object arg : given.values())
                    if (params[i].getType().isInstance(arg)) {
                        value = arg;
                        break;
                    }
            if (value instanceof ExpressionX)
                value = binder.getEvaluatorX().getValue(null, binder.getView(), (ExpressionX) value);
            values[i] = Classes.coerce(params[i].getType(), value);
        }
        try {
            return m.invoke(binder.getViewModel(), values);
        } catch (Exception e) {
            throw UiException.Aide.wrap(e);
        }
    }

    public Component getView() {
        return _view;
    }

    public Object getViewModel() {
        return _viewModel;
    }

    public BindEvaluatorX getEvaluatorX() {
        return _evalx;
    }

    public String getQueueName() {
        return _queueName;
    }

    public String getQueueScope() {
        return _queueScope;
    }

    public void setValidationMessages(ValidationMessages messages) {
        _vmsgs = messages;
    }

    public ValidationMessages getValidationMessages() {
        return _vmsgs;
    }
}
