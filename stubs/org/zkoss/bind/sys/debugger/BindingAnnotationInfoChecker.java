/* Stand-in for the framework's binding annotation checker of its debugger. */
package org.zkoss.bind.sys.debugger;

import org.zkoss.zk.ui.Component;

public interface BindingAnnotationInfoChecker {
    void checkViewModel(Component comp);

    void checkBinder(Component comp);

    void checkValidationMessages(Component comp);
}
