/* Stand-in for the extended edition's StepModel, kept to what this project calls. */
package org.zkoss.zkmax.zul;

import org.zkoss.zul.ListModel;

public interface StepModel<T> {
    ListModel<T> getSteps();

    int getActiveIndex();
}
