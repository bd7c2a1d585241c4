/* Stand-in for the extended edition's ProxyHelperEx. The auto-notify proxy comes with the binder issue. */
package org.zkoss.zkmax.bind.proxy;

public class ProxyHelperEx {
    public static Object createViewModelProxy(Object viewModel) {
        throw new UnsupportedOperationException("the auto-notify proxy comes with the binder issue");
    }
}
