/* Stand-in for the framework's SaveBinding. Its members come with the validation issue. */
package org.zkoss.bind.sys;

public interface SaveBinding {
}
