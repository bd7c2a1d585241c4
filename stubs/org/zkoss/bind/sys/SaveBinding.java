/* Stand-in for the framework's SaveBinding, kept to what a binder asks of one to validate it. */
package org.zkoss.bind.sys;

import java.util.Map;

import org.zkoss.bind.Property;

public interface SaveBinding {
    /** The attribute of the component that the binding saves. */
    String getFieldName();

    /** The expression that gives the binding's validator. */
    String getValidatorExpression();

    /** The validator args, evaluated, by name. */
    Map<String, Object> getValidatorArgs();

    /** The property to save: its base, its name and the value. */
    Property getProperty();

    /** The other properties that go with it, by name. */
    Map<String, Property> getProperties();
}
