/* Stand-in for the framework's AbstractTag: an HTML tag component of the zhtml namespace. */
package org.zkoss.zhtml.impl;

import org.zkoss.zk.ui.AbstractComponent;

public class AbstractTag extends AbstractComponent {
}
