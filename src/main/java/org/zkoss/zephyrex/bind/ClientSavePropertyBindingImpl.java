package org.zkoss.zephyrex.bind;

import java.util.Map;
import java.util.Set;

import org.zkoss.bind.Property;
import org.zkoss.bind.sys.SaveBinding;
import org.zkoss.zk.ui.Component;

/**
 * The save binding of a property value sent by the client, for validation. Its behaviour comes
 * with the validation issue.
 */
public class ClientSavePropertyBindingImpl implements SaveBinding {

    public ClientSavePropertyBindingImpl(ClientBinder binder, Component comp, String field, Property property,
                                         String validatorExpr, Map<String, Object> validatorArgs,
                                         Set<Property> properties) {
    }
}
