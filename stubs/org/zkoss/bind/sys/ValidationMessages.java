/* Stand-in for the framework's ValidationMessages. Its members come with the validation issue. */
package org.zkoss.bind.sys;

public interface ValidationMessages {
}
