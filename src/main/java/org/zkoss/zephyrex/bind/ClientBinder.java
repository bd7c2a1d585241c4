package org.zkoss.zephyrex.bind;

import java.lang.reflect.Method;
import java.util.Map;

import org.zkoss.bind.Binder;
import org.zkoss.bind.sys.BindEvaluatorX;
import org.zkoss.bind.sys.SaveBinding;
import org.zkoss.bind.sys.ValidationMessages;
import org.zkoss.zk.ui.Component;

/**
 * The binder of a {@link ClientBindComposer}: it runs the view model's commands and sends the
 * changes that they notify to the client.
 */
public interface ClientBinder extends Binder {

    Object getViewModel();

    /**
     * Initializes the binder with its view component, the view model and the view model's @init args.
     */
    void init(Component comp, Object viewModel, Map<String, Object> initArgs);

    void setValidationMessages(ValidationMessages messages);

    BindEvaluatorX getEvaluatorX();

    String getQueueName();

    String getQueueScope();

    /**
     * Notifies that the property of the base object has changed.
     */
    void notifyChange(Object base, String property);

    /**
     * Runs the view model's command with the given args.
     */
    void sendCommand(String command, Map<String, Object> args);

    /**
     * Returns the view model's match-media methods by their media query.
     */
    Map<String, Method> getMatchMediaValue();

    /**
     * Validates the value of the save binding of the component.
     *
     * @return whether the value is valid
     */
    boolean doValidate(Component comp, SaveBinding binding);
}
