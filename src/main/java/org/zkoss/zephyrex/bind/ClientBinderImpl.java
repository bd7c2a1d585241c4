package org.zkoss.zephyrex.bind;

import java.lang.reflect.Method;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;

import org.zkoss.bind.Property;
import org.zkoss.bind.PropertyChangeEvent;
import org.zkoss.bind.ValidationContext;
import org.zkoss.bind.Validator;
import org.zkoss.bind.impl.BindEvaluatorXUtil;
import org.zkoss.bind.impl.BinderImpl;
import org.zkoss.bind.impl.SystemValidators;
import org.zkoss.bind.sys.SaveBinding;
import org.zkoss.bind.sys.ValidationMessages;
import org.zkoss.json.JavaScriptValue;
import org.zkoss.zk.au.out.AuInvoke;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.util.Clients;

/**
 * The default {@link ClientBinder}. Besides running the view model's commands, it sends each
 * property change published on its queue to the client of its view, when the changed bean is its
 * view model or a bean that was sent to that client: an "update@vm" invocation with the property
 * and an object holding the bean's {@link ClientBindComposer#BEAN_UID} and the property's new value,
 * written by the composer's getter mapper. A change of "." or "*" sends the whole bean. It also
 * validates the client's save bindings with their validators.
 */
public class ClientBinderImpl extends BinderImpl implements ClientBinder {

    public ClientBinderImpl(String queueName, String queueScope) {
        super(queueName, queueScope);
    }

    @Override
    protected void onQueueEvent(Event event) {
        super.onQueueEvent(event);
        if (event instanceof PropertyChangeEvent)
            sendChange(((PropertyChangeEvent) event).getBase(), ((PropertyChangeEvent) event).getProperty());
    }

    private void sendChange(Object base, String prop) {
        Component view = getView();
        ClientBindComposer<?> composer = (ClientBindComposer<?>) view.getAuService();
        if (base == null || composer == null || (base != getViewModel() && !composer.idMappings.containsValue(base)))
            return;
        try {
            JavaScriptValue value;
            if (".".equals(prop) || "*".equals(prop)) {
                prop = ".";
                value = new JavaScriptValue(composer.writeValueAsString(base));
            } else {
                String uid = Integer.toUnsignedString(System.identityHashCode(base), 36);
                value = new JavaScriptValue("{'" + ClientBindComposer.BEAN_UID + "':'" + uid + "','" + prop + "':"
                        + composer.writeValueAsString(getProperty(base, prop)) + "}");
            }
            Clients.response(new AuInvoke(view, "update@vm", new Object[]{prop, value}));
        } catch (JsonProcessingException e) {
            throw new UiException("Unable to write the changed property " + prop, e);
        }
    }

    static Object getProperty(Object base, String prop) {
        if (base instanceof Map)
            return ((Map<?, ?>) base).get(prop);
        String name = Character.toUpperCase(prop.charAt(0)) + prop.substring(1);
        for (Method m : base.getClass().getMethods())
            if (m.getParameterCount() == 0 && (m.getName().equals("get" + name) || m.getName().equals("is" + name)))
                try {
                    return m.invoke(base);
                } catch (Exception e) {
                    throw UiException.Aide.wrap(e);
                }
        throw new UiException("No getter of " + prop + " in " + base.getClass());
    }

    /**
     * Runs the binding's validator: the one its expression gives, or the system validator named by
     * it. The messages of the component's saved attribute are cleared first; the validator adds its
     * own through the context.
     */
    public boolean doValidate(Component comp, SaveBinding binding) {
        Object found = BindEvaluatorXUtil.eval(getEvaluatorX(), comp, binding.getValidatorExpression(), Object.class);
        Validator validator = found instanceof String ? SystemValidators.get((String) found) : (Validator) found;
        if (validator == null)
            throw new UiException("Cannot find validator: " + found);
        ValidationMessages vmsgs = getValidationMessages();
        if (vmsgs != null)
            vmsgs.clearMessages(comp, binding.getFieldName());
        boolean[] valid = {true};
        validator.validate(new ValidationContext() {
            public Property getProperty() {
                return binding.getProperty();
            }

            public Map<String, Property> getProperties() {
                return binding.getProperties();
            }

            public Object getValidatorArg(String key) {
                return binding.getValidatorArgs().get(key);
            }

            public boolean isValid() {
                return valid[0];
            }

            public void setInvalid() {
                valid[0] = false;
            }

            public void addMessages(String key, String... messages) {
                if (vmsgs != null)
                    vmsgs.addMessages(comp, binding.getFieldName(), key, messages);
            }
        });
        return valid[0];
    }
}
