/* Stand-in for the framework's Component, kept to what this project and the example hosts call. */
package org.zkoss.zk.ui;

import java.util.List;
import java.util.Set;

import org.zkoss.zk.au.AuService;
import org.zkoss.zk.ui.ext.Scope;
import org.zkoss.zk.ui.metainfo.ComponentDefinition;
import org.zkoss.zk.ui.util.Template;

public interface Component extends Scope {
    String getId();

    void setId(String id);

    String getUuid();

    Component getParent();

    void setParent(Component parent);

    Page getPage();

    void setPage(Page page);

    Desktop getDesktop();

    List<Component> getChildren();

    ComponentDefinition getDefinition();

    String getMold();

    String getWidgetClass();

    /**
     * This is declared void here, whereas ZK's Component.setVisible returns the previous
     * visibility as a boolean.
     */
    void setVisible(boolean visible);

    AuService getAuService();

    void setAuService(AuService service);

    Template getTemplate(String name);

    Template setTemplate(String name, Template template);

    Set<String> getTemplateNames();
}
