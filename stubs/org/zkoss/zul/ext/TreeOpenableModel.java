/* Stand-in for the framework's TreeOpenableModel, kept to what this project calls. */
package org.zkoss.zul.ext;

public interface TreeOpenableModel {
    boolean isPathOpened(int[] path);
}
