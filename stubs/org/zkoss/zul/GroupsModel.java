/* Stand-in for the framework's GroupsModel, kept to what this project calls. */
package org.zkoss.zul;

public interface GroupsModel<D, H, F> {
    H getGroup(int groupIndex);

    int getGroupCount();

    D getChild(int groupIndex, int index);

    int getChildCount(int groupIndex);

    F getGroupfoot(int groupIndex);
}
