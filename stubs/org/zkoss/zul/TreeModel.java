/* Stand-in for the framework's TreeModel, kept to what this project calls. */
package org.zkoss.zul;

public interface TreeModel<E> {
    E getRoot();

    E getChild(E parent, int index);

    int getChildCount(E parent);

    boolean isLeaf(E node);

    int[] getPath(E node);
}
