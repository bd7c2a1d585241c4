/* Stand-in for the framework's ValidationContext: what a validator reads, and how it refuses a value. */
package org.zkoss.bind;

import java.util.Map;

public interface ValidationContext {
    /** The property being validated: its base, its name and the value to save. */
    Property getProperty();

    /** The other properties that go with it (a form's fields, for a form), by name. */
    Map<String, Property> getProperties();

    /** The validator arg of that name, evaluated. */
    Object getValidatorArg(String key);

    boolean isValid();

    void setInvalid();

    /** Adds messages under the key for the bound component, on the attribute that the binding saves. */
    void addMessages(String key, String... messages);
}
