/* Stand-in for the framework's Binder, kept to what the stand-in framework calls on one. */
package org.zkoss.bind;

import org.zkoss.bind.sys.BindEvaluatorX;
import org.zkoss.zk.ui.Component;

public interface Binder {
    Component getView();

    Object getViewModel();

    BindEvaluatorX getEvaluatorX();
}
