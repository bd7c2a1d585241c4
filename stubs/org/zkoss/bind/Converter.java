/* Stand-in for the framework's Converter: turns a bean value into a UI value and back. */
package org.zkoss.bind;

import org.zkoss.zk.ui.Component;

public interface Converter<U, B, C extends Component> {
    /** Returned to mean that nothing should be set. */
    Object IGNORED_VALUE = new Object();

    U coerceToUi(B beanProp, C component, BindContext ctx);

    B coerceToBean(U compAttr, C component, BindContext ctx);
}
