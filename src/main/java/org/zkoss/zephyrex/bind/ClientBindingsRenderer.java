package org.zkoss.zephyrex.bind;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.zkoss.json.JavaScriptValue;
import org.zkoss.zephyrex.ui.sys.HtmlTemplateRenders;
import org.zkoss.zk.au.AuService;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.sys.ContentRenderer;
import org.zkoss.zk.ui.sys.PropertiesRenderer;

/**
 * Renders what client binding adds to each component it draws: the view model and the name of
 * the validation messages of a {@link ClientBindComposer}'s component, the client bindings of a
 * bound component, under quoted keys, and its templates rendered as widget code with the widget
 * packages they depend on. It is named in META-INF/services, where the framework finds it.
 */
public class ClientBindingsRenderer implements PropertiesRenderer {

    @SuppressWarnings("unchecked")
    public void renderProperties(Component comp, ContentRenderer renderer) throws IOException {
        AuService service = comp.getAuService();
        if (service instanceof ClientBindComposer)
            ((ClientBindComposer<?>) service).renderProperties(renderer);

        Map<String, Object> bindings = (Map<String, Object>) comp.getAttribute(ClientBindComposer.CLIENT_BINDINGS);
        if (bindings == null)
            return;
        for (Map.Entry<String, Object> entry : bindings.entrySet())
            renderer.render("'" + entry.getKey() + "'", entry.getValue());

        if (!comp.getTemplateNames().isEmpty()) {
            Map<String, Object> templates = new LinkedHashMap<>();
            Set<String> depends = new LinkedHashSet<>();
            for (String name : comp.getTemplateNames())
                templates.put(name, new JavaScriptValue(
                        HtmlTemplateRenders.renderTemplate(comp.getTemplate(name), comp, depends)));
            renderer.render("'$templates$'", templates);
            renderer.render("'$depends$'", depends);
        }
    }
}
