/* Stand-in for the framework's Listbox. Render-on-demand comes with the serialization issue. */
package org.zkoss.zul;

import org.zkoss.zk.ui.AbstractComponent;

public class Listbox extends AbstractComponent {
}
