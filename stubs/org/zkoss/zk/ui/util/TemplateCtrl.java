/* Stand-in for the framework's TemplateCtrl: a template's source and its parsed nodes. */
package org.zkoss.zk.ui.util;

import org.zkoss.zk.ui.metainfo.TemplateInfo;

public interface TemplateCtrl {
    String getSrc();

    TemplateInfo getMeta();
}
