package org.zkoss.zephyrex.bind;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.zkoss.bind.Property;
import org.zkoss.json.JSONObject;
import org.zkoss.zk.ui.Component;

/**
 * The save binding of a form sent by the client, for validation: the property is the form bean
 * read from the form, and the other properties are the form's fields, each read from that bean.
 */
public class ClientSaveFormBindingImpl extends ClientSavePropertyBindingImpl {

    public ClientSaveFormBindingImpl(ClientBinder binder, Component comp, String formId, Property property,
                                     String validatorExpr, Map<String, Object> validatorArgs, JSONObject form) {
        super(binder, comp, formId, property, validatorExpr, validatorArgs, fields(property.getBase(), form));
    }

    private static Set<Property> fields(Object formBean, JSONObject form) {
        Set<Property> fields = new LinkedHashSet<>();
        for (String name : form.keySet()) {
            if (!ClientBindComposer.BEAN_UID.equals(name))
                fields.add(new Property() {
                    public Object getBase() {
                        return formBean;
                    }

                    public Object getValue() {
                        return ClientBinderImpl.getProperty(formBean, name);
                    }

                    public String getProperty() {
                        return name;
                    }
                });
        }
        return fields;
    }
}
