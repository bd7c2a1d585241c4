/* Stand-in for the framework's Validator: checks a value before it is saved. */
package org.zkoss.bind;

public interface Validator {
    void validate(ValidationContext ctx);
}
