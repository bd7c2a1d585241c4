/* Stand-in for the framework's TreeSelectableModel, kept to what this project calls. */
package org.zkoss.zul.ext;

public interface TreeSelectableModel {
    boolean isPathSelected(int[] path);
}
