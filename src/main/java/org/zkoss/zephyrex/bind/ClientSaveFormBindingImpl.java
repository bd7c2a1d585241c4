package org.zkoss.zephyrex.bind;

import java.util.Map;

import org.zkoss.bind.Property;
import org.zkoss.bind.sys.SaveBinding;
import org.zkoss.json.JSONObject;
import org.zkoss.zk.ui.Component;

/**
 * The save binding of a form sent by the client, for validation. Its behaviour comes with the
 * validation issue.
 */
public class ClientSaveFormBindingImpl implements SaveBinding {

    public ClientSaveFormBindingImpl(ClientBinder binder, Component comp, String formId, Property property,
                                     String validatorExpr, Map<String, Object> validatorArgs, JSONObject form) {
    }
}
