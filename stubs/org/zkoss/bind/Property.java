/* Stand-in for the framework's binding Property: a property of a base object, with its value. */
package org.zkoss.bind;

public interface Property {
    Object getBase();

    Object getValue();

    String getProperty();
}
