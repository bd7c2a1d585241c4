/* Stand-in for the framework's zhtml Text component (only its type is used here). */
package org.zkoss.zhtml;

import org.zkoss.zk.ui.AbstractComponent;

public class Text extends AbstractComponent {
}
