package org.zkoss.zephyrex.bind;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zkoss.bind.Property;
import org.zkoss.bind.impl.BindEvaluatorXUtil;
import org.zkoss.bind.sys.SaveBinding;
import org.zkoss.zk.ui.Component;

/**
 * The save binding of a property value sent by the client, for validation: the component's field,
 * the property with the value to save, the validator expression, the validator args (each sent as
 * the list holding its expression, evaluated here against the component) and the other properties
 * sent with it.
 */
public class ClientSavePropertyBindingImpl implements SaveBinding {
    private final String _field;
    private final Property _property;
    private final String _validatorExpr;
    private final Map<String, Object> _validatorArgs = new LinkedHashMap<>();
    private final Map<String, Property> _properties = new LinkedHashMap<>();

    public ClientSavePropertyBindingImpl(ClientBinder binder, Component comp, String field, Property property,
                                         String validatorExpr, Map<String, Object> validatorArgs,
                                         Set<Property> properties) {
        _field = field;
        _property = property;
        _validatorExpr = validatorExpr;
        for (Map.Entry<String, Object> arg : validatorArgs.entrySet())
            _validatorArgs.put(arg.getKey(), BindEvaluatorXUtil.eval(binder.getEvaluatorX(), comp,
                    (String) ((List<?>) arg.getValue()).get(0), Object.class));
        for (Property prop : properties)
            _properties.put(prop.getProperty(), prop);
    }

    public String getFieldName() {
        return _field;
    }

    public String getValidatorExpression() {
        return _validatorExpr;
    }

    public Map<String, Object> getValidatorArgs() {
        return _validatorArgs;
    }

    public Property getProperty() {
        return _property;
    }

    public Map<String, Property> getProperties() {
        return _properties;
    }
}
