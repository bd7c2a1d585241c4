/* Stand-in for the framework's Grid. Render-on-demand comes with the serialization issue. */
package org.zkoss.zul;

import org.zkoss.zk.ui.AbstractComponent;

public class Grid extends AbstractComponent {
}
