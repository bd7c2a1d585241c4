/*
 * Runs one page's components without a servlet container. The constructor makes an execution
 * current, parses the page file, initializes the definition and builds the component tree, with
 * create walking node lists and compose making each component. render redraws every root into a
 * string, and send replays one client request in a fresh execution. The desktop and page are made
 * once and shared by all requests, so component state, including composers applied to components,
 * carries over from one request line to the next.
 */
package example;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Map;

import org.zkoss.json.JSONObject;
import org.zkoss.json.JSONValue;
import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.au.AuResponse;
import org.zkoss.zk.au.AuService;
import org.zkoss.zk.ui.AbstractComponent;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.WebApp;
import org.zkoss.zk.ui.metainfo.ComponentInfo;
import org.zkoss.zk.ui.metainfo.NativeInfo;
import org.zkoss.zk.ui.metainfo.NodeInfo;
import org.zkoss.zk.ui.metainfo.PageDefinition;
import org.zkoss.zk.ui.metainfo.Parser;
import org.zkoss.zk.ui.metainfo.Property;
import org.zkoss.zk.ui.metainfo.TemplateInfo;
import org.zkoss.zk.ui.metainfo.ZkInfo;
import org.zkoss.zk.ui.sys.ComponentCtrl;
import org.zkoss.zk.ui.util.Composer;
import org.zkoss.zk.ui.util.ComposerExt;
import org.zkoss.zk.ui.util.Template;
import org.zkoss.zk.ui.util.TemplateCtrl;

/**
 * The page host: does the framework's part for a page and the client's requests to it. It parses
 * the page, creates its components, applies the composers named by apply, renders the page for
 * the client, then hands each request (a JSON line: id, command, data) to the target's AuService
 * and gives the responses.
 *
 * <p>Usage: PageHost page.zul requests.jsonl (the files are read from the page's folder).
 */
public class PageHost {
    public final Desktop desktop;
    public final Page page = new Page();

    public PageHost(File file) throws Exception {
        // The web app is rooted at the page's folder, so files the page names resolve there.
        desktop = new Desktop(new WebApp(file.getAbsoluteFile().getParentFile()));
        // The page is parsed and its components are created inside this first execution.
        Executions.setCurrent(new Execution(desktop));
        PageDefinition def = new Parser(desktop.getWebApp(), null).parse(file.toURI().toURL(), file.getName());
        // These steps run before create, so components are added to an already initialized page.
        page.preInit();
        def.preInit(page);
        def.init(page, true);
        // A null parent makes the definition's top-level components page roots.
        create(def, null);
    }

    /**
     * zk nodes that are in effect are flattened into the same parent, templates are attached to
     * the parent by name instead of being built, and other non-native components are composed. Any
     * other node kind stops the whole build with UiException.
     */
    private void create(NodeInfo info, Component parent) throws Exception {
        for (NodeInfo child : info.getChildren()) {
            if (child instanceof ZkInfo) {
                if (child.isEffective(parent))
                    create(child, parent);
            } else if (child instanceof TemplateInfo) {
                parent.setTemplate(((TemplateInfo) child).getName(), new HostTemplate((TemplateInfo) child));
            } else if (child instanceof ComponentInfo && !(child instanceof NativeInfo)) {
                if (child.isEffective(parent))
                    compose((ComponentInfo) child, parent);
            } else {
                throw new UiException("this host does not create " + child.getClass().getSimpleName() + " at page level");
            }
        }
    }

    /** Creates the component, then its composer runs around its children. */
    private void compose(ComponentInfo info, Component parent) throws Exception {
        Component comp = info.getComponentDefinition().newInstance(page, null);
        if (parent != null)
            comp.setParent(parent);
        else
            comp.setPage(page);
        ((ComponentCtrl) comp).setAnnotationMap(info.getAnnotationMap());
        Composer<Component> composer = null;
        // apply is instantiated by class name through its no-arg constructor instead of being set,
        // id is set from raw text, and every other property is evaluated against the component. If
        // apply appears twice, the last one wins.
        for (Property prop : info.getProperties()) {
            if ("apply".equals(prop.getName()))
                composer = (Composer<Component>) page.resolveClass(prop.getRawValue()).getDeclaredConstructor().newInstance();
            else if ("id".equals(prop.getName()))
                comp.setId(prop.getRawValue());
            else
                ((AbstractComponent) comp).setDynamicProperty(prop.getName(), prop.getValue(comp));
        }
        // The before-children hook runs before the subtree exists and doAfterCompose after it is
        // built, so the composer sees the complete subtree.
        if (composer instanceof ComposerExt)
            ((ComposerExt<Component>) composer).doBeforeComposeChildren(comp);
        create(info, comp);
        if (composer != null)
            composer.doAfterCompose(comp);
    }

    /** The page as rendered for the client. */
    public String render() throws Exception {
        StringWriter out = new StringWriter();
        for (Component root : page.getRoots())
            ((ComponentCtrl) root).redraw(out);
        return out.toString();
    }

    /** Runs one request in its own execution and gives its responses, a line each. */
    public String send(String line) {
        // A new execution per request, so the responses listed are only this request's.
        Execution exec = new Execution(desktop);
        Executions.setCurrent(exec);
        JSONObject request = (JSONObject) JSONValue.parse(line);
        // An unknown id throws UiException, which is not caught here; main then prints the error
        // and stops replaying.
        Component target = find((String) request.get("id"));
        AuService service = target.getAuService();
        // A target without an AuService, or one whose service returns false, gives a "not handled"
        // line first, and the responses are still listed.
        boolean handled = service != null && service.service(
                new AuRequest(target, (String) request.get("command"), (Map<String, Object>) request.get("data")), false);
        // Events posted while servicing run before the responses are collected, so their output is
        // included.
        exec.processEvents();
        StringBuilder sb = new StringBuilder(handled ? "" : "not handled\n");
        for (AuResponse response : exec.getResponses())
            sb.append(response).append('\n');
        return sb.toString();
    }

    /**
     * Depth-first search of each root in page order; the first match wins when ids repeat.
     */
    public Component find(String id) {
        for (Component root : page.getRoots()) {
            Component found = find(root, id);
            if (found != null)
                return found;
        }
        throw new UiException("no component of id " + id);
    }

    private static Component find(Component comp, String id) {
        if (id.equals(comp.getId()))
            return comp;
        for (Component kid : comp.getChildren()) {
            Component found = find(kid, id);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Prints the rendered page, then for each non-blank line not starting with # an echo prefixed
     * by "> " and its responses. Any exception prints "error:" and ends the run.
     */
    public static void main(String[] args) throws Exception {
        try {
            PageHost host = new PageHost(new File(args[0]));
            System.out.println(host.render());
            if (args.length > 1)
                for (String line : Files.readAllLines(new File(args[1]).toPath()))
                    if (!line.isBlank() && !line.startsWith("#"))
                        System.out.print("> " + line + "\n" + host.send(line));
        } catch (Exception e) {
            System.out.println("error: " + e.getMessage());
        }
    }

    /** A page's template: its nodes, rendered for the client by the bound component. */
    private static class HostTemplate implements Template, TemplateCtrl {
        /**
         * Kept only as metadata that getMeta returns; nothing here builds components from it.
         */
        private final TemplateInfo _info;

        HostTemplate(TemplateInfo info) {
            _info = info;
        }

        public Component[] create(Component parent, Component insertBefore, org.zkoss.xel.VariableResolver resolver,
                                  Composer composer) {
            throw new UnsupportedOperationException("templates are rendered on the client");
        }

        /**
         * The template is defined inline, so it has no parameters and no source file.
         */
        public Map<String, Object> getParameters() {
            return null;
        }

        public String getSrc() {
            return null;
        }

        public TemplateInfo getMeta() {
            return _info;
        }
    }
}
