/* Stand-in for the framework's SystemValidators: the validators known by name. */
package org.zkoss.bind.impl;

import java.util.HashMap;
import java.util.Map;

import org.zkoss.bind.Validator;

public class SystemValidators {
    private static final Map<String, Validator> _validators = new HashMap<>();

    /** The validator of that name, or null. */
    public static Validator get(String name) {
        return _validators.get(name);
    }
}
