/*
 * Stand-in for the framework's page Parser: reads a page as XML with the JDK. Elements become
 * component, <zk>, <template>, shadow, native (the "native" namespace) or zhtml (the "zhtml" or
 * "xhtml" namespace) nodes; an attribute value made of @name(...) annotations becomes annotations,
 * any other one a property; if, unless, forEach, switch and case are conditions.
 */
package org.zkoss.zk.ui.metainfo;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import org.zkoss.util.IllegalSyntaxException;
import org.zkoss.zk.ui.WebApp;

/**
 * Builds a page definition from XML with the JDK's DOM parser, one element at a time and
 * recursively. Only the document element and what lies under it is read, and below it only
 * elements, text and CDATA nodes are visited. Unlike ZK's parser, it therefore reads no
 * processing-instruction directives such as <?page?> or <?init?>, and it drops XML comments.
 */
public class Parser {
    private static final Pattern ANNOT = Pattern.compile("\\s*@([\\w-]+)\\s*\\(");
    private static final Pattern KEY = Pattern.compile("([\\w$-]+)\\s*=(?!=)(.*)", Pattern.DOTALL);

    /** The locator would resolve what a page refers to; this parser follows no references. */
    public Parser(WebApp wapp, Function<String, URL> locator) {
    }

    public PageDefinition parse(URL url, String path) throws Exception {
        if (url == null)
            throw new FileNotFoundException(path);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        PageDefinition def = new PageDefinition();
        try (InputStream in = url.openStream()) {
            parseElement(def, factory.newDocumentBuilder().parse(in).getDocumentElement());
        }
        return def;
    }

    private static void parseElement(NodeInfo parent, Element el) {
        String ns = el.getNamespaceURI() != null ? el.getNamespaceURI() : "", tag = el.getLocalName();
        NodeInfo info;
        if (ns.endsWith("native")) {
            info = new NativeInfo(ComponentDefinition.lookup("native"), tag);
        } else if (ns.endsWith("zhtml") || ns.endsWith("xhtml")) {
            info = new ComponentInfo(ComponentDefinition.zhtml(tag));
        } else if ("zk".equals(tag)) {
            info = new ZkInfo();
        } else if ("template".equals(tag)) {
            Map<String, String> params = new LinkedHashMap<>();
            attributes(el).forEach((k, v) -> {
                if (!k.equals("name") && !k.equals("src") && !k.equals("if"))
                    params.put(k, v);
            });
            info = new TemplateInfo(null, el.getAttribute("name"), attr(el, "src"), params, attr(el, "if"));
        } else if ("apply".equals(tag)) {
            // Only apply becomes a shadow node here, while ZK's parser builds a shadow node for
            // any tag whose definition is a shadow definition.
            info = new ShadowInfo(ComponentDefinition.lookup(tag));
        } else {
            // Tags that ZK's parser handles on their own, such as zscript, attribute or
            // custom-attributes, become ordinary component nodes here, so their content ends up as
            // children and text rather than scripts or attribute values.
            info = new ComponentInfo(ComponentDefinition.lookup(tag));
        }
        if (!(info instanceof TemplateInfo))
            for (Map.Entry<String, String> attr : attributes(el).entrySet())
                addAttribute(info, el, attr.getKey(), attr.getValue());
        info.setCondition(attr(el, "if"), attr(el, "unless"));
        info.setForEach(attr(el, "forEach"));
        parent.appendChild(info);

        for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element)
                parseElement(info, (Element) node);
            else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE)
                parseText(info, node.getNodeValue());
        }
        if (info instanceof NativeInfo)
            arrange((NativeInfo) info);
    }

    private static Map<String, String> attributes(Element el) {
        Map<String, String> attrs = new LinkedHashMap<>();
        NamedNodeMap map = el.getAttributes();
        for (int i = 0; i < map.getLength(); i++) {
            Attr attr = (Attr) map.item(i);
            if (!"xmlns".equals(attr.getPrefix()) && !"xmlns".equals(attr.getName()))
                attrs.put(attr.getLocalName() != null ? attr.getLocalName() : attr.getName(), attr.getValue());
            else if (attr.getPrefix() != null)
                attrs.put("xmlns:" + attr.getLocalName(), attr.getValue());
        }
        return attrs;
    }

    private static String attr(Element el, String name) {
        return el.hasAttribute(name) ? el.getAttribute(name) : null;
    }

    private static void addAttribute(NodeInfo info, Element el, String name, String value) {
        if (name.equals("if") || name.equals("unless") || name.equals("forEach"))
            return;
        if (name.startsWith("xmlns:")) {
            if (info instanceof NativeInfo && !value.matches(".*(native|zhtml)")) // not the parser's own
                ((NativeInfo) info).getDeclaredNamespaces().put(name.substring(6), value);
        } else if (info instanceof ZkInfo) {
            if (name.equals("switch") || name.equals("choose"))
                ((ZkInfo) info).setSwitch(value);
            else if (name.equals("case"))
                ((ZkInfo) info).setCase(value);
        } else {
            List<Annotation> annots = parseAnnotations(value);
            AnnotationMap map = info instanceof ShadowInfo ? ((ShadowInfo) info).getAnnotationMap()
                    : ((ComponentInfo) info).getAnnotationMap();
            List<Property> props = info instanceof ShadowInfo ? ((ShadowInfo) info).getProperties()
                    : ((ComponentInfo) info).getProperties();
            if (annots == null)
                props.add(new Property(name, value));
            else
                annots.forEach(annot -> map.addAnnotation(name, annot));
        }
    }

    /** The annotations the value is made of, or null if it is not made of annotations only. */
    static List<Annotation> parseAnnotations(String value) {
        List<Annotation> annots = new ArrayList<>();
        int pos = 0;
        Matcher m = ANNOT.matcher(value);
        while (pos < value.length() && value.substring(pos).trim().length() > 0) {
            if (!m.find(pos) || m.start() != pos)
                return null;
            int end = closing(value, m.end());
            if (end < 0)
                throw new IllegalSyntaxException("Unclosed annotation: " + value);
            Map<String, String[]> attrs = new LinkedHashMap<>();
            for (String part : split(value.substring(m.end(), end))) {
                Matcher km = KEY.matcher(part);
                String key = km.matches() ? km.group(1) : "value", val = km.matches() ? km.group(2).trim() : part;
                String[] old = attrs.get(key);
                String[] vals = old == null ? new String[1] : java.util.Arrays.copyOf(old, old.length + 1);
                vals[vals.length - 1] = val;
                attrs.put(key, vals);
            }
            annots.add(new Annotation(m.group(1), attrs));
            pos = end + 1;
        }
        return annots.isEmpty() ? null : annots;
    }

    /** The index of the parenthesis that closes the one before start, skipping quoted text. */
    private static int closing(String s, int start) {
        int depth = 0;
        for (int i = start; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'' || c == '"') {
                i = s.indexOf(c, i + 1);
                if (i < 0)
                    return -1;
            } else if (c == '(' || c == '[' || c == '{') {
                depth++;
            } else if (c == ')' || c == ']' || c == '}') {
                if (depth-- == 0)
                    return c == ')' ? i : -1;
            }
        }
        return -1;
    }

    /** The text split at the commas that stand outside quotes and brackets, each part trimmed. */
    private static List<String> split(String s) {
        List<String> parts = new ArrayList<>();
        int depth = 0, from = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'' || c == '"')
                i = s.indexOf(c, i + 1);
            else if (c == '(' || c == '[' || c == '{')
                depth++;
            else if (c == ')' || c == ']' || c == '}')
                depth--;
            else if (c == ',' && depth == 0) {
                parts.add(s.substring(from, i).trim());
                from = i + 1;
            }
        }
        if (!s.substring(from).isBlank())
            parts.add(s.substring(from).trim());
        return parts;
    }

    /**
     * Text in a zhtml tag becomes a text component (blank text is carried to the next sibling);
     * elsewhere text that is not blank becomes a text node, untrimmed: in native markup its
     * spaces part words from the tags beside them.
     */
    private static void parseText(NodeInfo parent, String text) {
        if (parent instanceof ComponentInfo && !(parent instanceof NativeInfo)
                && ((ComponentInfo) parent).getComponentDefinition().isBlankPreserved()) {
            ComponentInfo info = new ComponentInfo(ComponentDefinition.lookup("text"));
            if (text.isBlank())
                info.setReplaceableText(text);
            else
                info.getProperties().add(new Property("value", text));
            parent.appendChild(info);
        } else if (!text.isBlank()) {
            parent.appendChild(new TextInfo(text));
        }
    }

    /**
     * Content before the first and after the last child that holds components goes to prolog and
     * epilog; a single such child that is native and has no forEach becomes the split child.
     */
    private static void arrange(NativeInfo info) {
        List<NodeInfo> kids = new ArrayList<>(info.getChildren());
        int first = -1, last = -1;
        for (int i = 0; i < kids.size(); i++)
            if (holdsComponents(kids.get(i))) {
                if (first < 0)
                    first = i;
                last = i;
            }
        info.getChildren().clear();
        info.getPrologChildren().addAll(kids.subList(0, first < 0 ? kids.size() : first));
        if (first < 0)
            return;
        info.getEpilogChildren().addAll(kids.subList(last + 1, kids.size()));
        List<NodeInfo> middle = kids.subList(first, last + 1);
        if (middle.size() == 1 && middle.get(0) instanceof NativeInfo && middle.get(0).resolveForEach(null, null) == null) {
            info.setSplitChild((NativeInfo) middle.get(0));
            middle = middle.get(0).getChildren();
        }
        info.getChildren().addAll(middle);
    }

    private static boolean holdsComponents(NodeInfo info) {
        if (info instanceof TextInfo)
            return false;
        if (info instanceof NativeInfo)
            return !info.getChildren().isEmpty();
        if (info instanceof ZkInfo)
            return info.getChildren().stream().anyMatch(Parser::holdsComponents);
        return true;
    }
}
