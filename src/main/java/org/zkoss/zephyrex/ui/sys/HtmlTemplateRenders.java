/*
 * Converts the node metadata of a ZK template into a JavaScript array literal that describes
 * widgets, and collects the widget packages the result needs into a caller-supplied set.
 * renderTemplate saves the redraw state and calls processNode on the root metadata. processNode
 * dispatches on the node type and recurses through the children, writing one
 * ['class',{props},[children],mold] tuple per node into a single StringBuilder. Native HTML and
 * zhtml tags become prolog and epilog markup strings. Data-binding annotations are grouped by kind
 * through ClientBindComposer and rendered as quoted keys. A ReplaceableText holder is threaded
 * through the whole walk, so text left by one component node can become the prolog of a later one.
 */
package org.zkoss.zephyrex.ui.sys;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.zkoss.bind.impl.AnnotationUtil;
import org.zkoss.bind.impl.MiscUtil;
import org.zkoss.html.HTMLs;
import org.zkoss.lang.Classes;
import org.zkoss.lang.Objects;
import org.zkoss.lang.Strings;
import org.zkoss.util.IllegalSyntaxException;
import org.zkoss.xml.XMLs;
import org.zkoss.zephyrex.bind.ClientBindComposer;
import org.zkoss.zhtml.Text;
import org.zkoss.zhtml.impl.AbstractTag;
import org.zkoss.zk.au.DeferredValue;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.HtmlNativeComponent;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.ShadowElement;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.ext.Native;
import org.zkoss.zk.ui.metainfo.Annotation;
import org.zkoss.zk.ui.metainfo.AnnotationMap;
import org.zkoss.zk.ui.metainfo.ComponentDefinition;
import org.zkoss.zk.ui.metainfo.ComponentInfo;
import org.zkoss.zk.ui.metainfo.NativeInfo;
import org.zkoss.zk.ui.metainfo.NodeInfo;
import org.zkoss.zk.ui.metainfo.PageDefinition;
import org.zkoss.zk.ui.metainfo.Property;
import org.zkoss.zk.ui.metainfo.ShadowInfo;
import org.zkoss.zk.ui.metainfo.TemplateInfo;
import org.zkoss.zk.ui.metainfo.TextInfo;
import org.zkoss.zk.ui.metainfo.ZkInfo;
import org.zkoss.zk.ui.sys.ComponentRedraws;
import org.zkoss.zk.ui.sys.JsContentRenderer;
import org.zkoss.zk.ui.util.Condition;
import org.zkoss.zk.ui.util.ForEach;
import org.zkoss.zk.ui.util.Template;
import org.zkoss.zk.ui.util.TemplateCtrl;
import org.zkoss.zk.xel.ExValue;

/**
 * Holds only static helpers and two constants, so no render state outlives a call; every working
 * value is passed as an argument.
 */
public class HtmlTemplateRenders {
    /**
     * One shared helper writes the opening and closing of native tags and appends text into the
     * prolog and epilog buffers.
     */
    private static final Native.Helper _nativeHelper = new HtmlNativeComponent.HtmlHelper();
    /**
     * Mold value that is never written out; any other mold is appended as a fourth tuple element
     * by processNode.
     */
    private static final String DEFAULT = "default";

    /**
     * Only TemplateCtrl templates are accepted, because their getMeta gives the node tree; any
     * other Template throws IllegalArgumentException. depends is added to during the walk rather
     * than returned.
     */
    public static String renderTemplate(Template template, Component comp, Set<String> depends) {
        if (template instanceof TemplateCtrl) {
            TemplateCtrl ctrl = (TemplateCtrl) template;
            final StringBuilder sb = new StringBuilder();
            NodeInfo parentInfo = ctrl.getMeta();

            try {
                // The redraw state is saved before the walk and restored in the finally block, so
                // processNode's beforeRedraw/afterRedraw counting starts fresh and an enclosing
                // render's state comes back even if rendering throws.
                ComponentRedraws.saveStates();
                // A single holder is shared by the whole recursion, so replaceable text set at one
                // component node is still visible when a later component node is processed.
                ReplaceableText replaceableText = new ReplaceableText();
                processNode(sb, parentInfo, comp, replaceableText, depends);
            } finally {
                ComponentRedraws.restoreStates();
            }

            return sb.toString();
        }

        throw new IllegalArgumentException("Unknown template: [" + template + "]");
    }

    /**
     * Conditions are evaluated against the component when one is given, and against the page
     * otherwise.
     */
    private final static boolean isEffective(Condition cond, Page page, Component comp) {
        return comp != null ? cond.isEffective(comp) : cond.isEffective(page);
    }

    /**
     * Writes each declared property with its raw, unevaluated value. It then gathers the binding
     * annotations into one map keyed by binding kind and appends each entry to the renderer. The
     * map is rendered after all plain properties.
     */
    private static void renderProperties(final JsContentRenderer renderer, ComponentInfo info, Component comp) {

        info.getProperties().forEach(prop -> {
            renderer.render(prop.getName(), prop.getRawValue());
        });

        final AnnotationMap annotationMap = info.getAnnotationMap();
        if (annotationMap != null) {
            // Insertion order is kept, so the bindings appear in the order of the annotated
            // properties and their annotations.
            final Map<String, Object> allBindings = new LinkedHashMap<>();
            annotationMap.getAnnotatedProperties().forEach(key -> {
                Collection<Annotation> annotations = annotationMap.getAnnotations(key);
                if (annotations != null && !annotations.isEmpty()) {

                    // A one-element array is used because the lambda can only capture effectively
                    // final locals. It is created inside the per-property lambda, so the flag
                    // covers the annotations of a single property.
                    final boolean[] atIdExisted = {false}; // whether an @id has already been seen
                    annotations.stream().forEach(annot -> {

                        String name = annot.getName();
                        // On event properties only command and global-command survive. They are
                        // grouped per event, e.g. onClick=@command('save') puts
                        // allBindings['@command'] = {onClick: attrs}. Any other annotation on an
                        // event property is dropped.
                        if (isEventProperty(key)) { // retrieve binding on event.
                            if ("command".equals(name) || "global-command".equals(name)) {
                                Map values = (Map) allBindings.computeIfAbsent('@' + name, ignore -> new LinkedHashMap<>());
                                values.put(key, annot.getAttributes());
                            }
                        } else if ("bind".equals(name)) {
                            ClientBindComposer.processPropertyBinding(allBindings, key, "save", processPropertySave(info, key, annot), true);
                            ClientBindComposer.processPropertyBinding(allBindings, key, "load", processPropertyLoad(info, key, annot), true);
                        } else if ("load".equals(name)) {
                            ClientBindComposer.processPropertyBinding(allBindings, key, name, processPropertyLoad(info, key, annot), true);
                        } else if ("save".equals(name)) {
                            ClientBindComposer.processPropertyBinding(allBindings, key, name, processPropertySave(info, key, annot), true);
                        } else if ("init".equals(name)) {
                            ClientBindComposer.processPropertyBinding(allBindings, key, name, processPropertyLoad(info, key, annot), true);
                        } else if ("id".equals(name)) {
                            // This throws only when an @id was already seen on the same property
                            // and that property is viewModel, i.e. the second @id on viewModel.
                            if (atIdExisted[0] && key.equals("viewModel")) { // only allow one
                                throw new IllegalSyntaxException(MiscUtil.formatLocationMessage("Allow only one @id to assign the name of view model", annot));
                            }
                            atIdExisted[0] = true;
                            ClientBindComposer.processPropertyBinding(allBindings, key, name, annot.getAttributes());
                        } else if ("validator".equals(name) || "ref".equals(name) || "converter".equals(name) || "template".equals(name)) {
                            ClientBindComposer.processPropertyBinding(allBindings, key, name, annot.getAttributes());
                        }


                    });
                }
            });
            // The keys start with '@' (such as '@command'), so they are wrapped in single quotes
            // to form valid object keys.
            for (Map.Entry entry : allBindings.entrySet()) {
                renderer.render("'" + entry.getKey() + "'", entry.getValue());
            }
        }
    }

    /**
     * The name must be "on" followed by an uppercase letter: "onClick" passes, "onclick" and "on"
     * do not.
     */
    private static boolean isEventProperty(String propName) {
        // e.g. onCreate
        return propName.startsWith("on") && propName.length() >= 3 && Character.isUpperCase(propName.charAt(2));
    }

    /**
     * Returns an empty map when the component definition declares no ZKBIND annotation for the
     * property, so save binding only applies to declared properties. Otherwise the access check
     * does not depend on the loop entry: if ACCESS is null or anything other than "both" or
     * "save", every original key is removed. For example, ACCESS="load" leaves an empty map with
     * no SAVE_* keys. If the annotation has no attributes, the loop never runs and no SAVE_* keys
     * are added.
     */
    private static Map<String, String[]> processPropertySave(final ComponentInfo info, final String prop, final Annotation annot) {
        Map<String, String[]> attributes = new HashMap<>(annot.getAttributes());
        Annotation annotation;
        if ((annotation = getSystemAnnotation(info, prop)) != null) {
            Set<String> skippedKeys = new HashSet<>();
            for (Map.Entry<String, String[]> entry : annot.getAttributes().entrySet()) {
                Map<String, String[]> attrs = annotation.getAttributes();
                String rw = AnnotationUtil.testString(attrs.get("ACCESS"), annotation);
                if (!("both".equals(rw) || "save".equals(rw))) {
                    skippedKeys.add(entry.getKey());
                    continue;
                }

                // SAVE_EVENT and SAVE_REPLACEMENT from the definition are only added when present,
                // and they overwrite same-named keys from the page's annotation.
                String evtnm = AnnotationUtil.testString(attrs.get("SAVE_EVENT"), annotation);
                String saveRep = AnnotationUtil.testString(attrs.get("SAVE_REPLACEMENT"), annotation);
                if (evtnm != null)
                    attributes.put("SAVE_EVENT", new String[]{evtnm});
                if (saveRep != null)
                    attributes.put("SAVE_REPLACEMENT", new String[]{saveRep});
            }

            // Removal happens after the loop so the map is not changed while the entries are being
            // iterated.
            for (String skippedKey : skippedKeys)
                attributes.remove(skippedKey);

            return attributes;
        }

        return Collections.emptyMap(); //only *-bind or save is meaningful
    }

    /**
     * Unlike the save path, this always returns the copied attributes, even without a ZKBIND
     * annotation. A null ACCESS counts as allowed here. An ACCESS such as "save" keeps the
     * attributes but adds no LOAD_* keys.
     */
    private static Map<String, String[]> processPropertyLoad(final ComponentInfo info, final String prop, final Annotation annot) {
        Map<String, String[]> attributes = new HashMap<>(annot.getAttributes());
        Annotation annotation;
        if ((annotation = getSystemAnnotation(info, prop)) != null) {
            for (Map.Entry<String, String[]> entry : annot.getAttributes().entrySet()) {
                Map<String, String[]> attrs = annotation.getAttributes();
                String rw = AnnotationUtil.testString(attrs.get("ACCESS"), annotation);
                if (rw != null && !("both".equals(rw) || "load".equals(rw)))
                    continue;

                String evtnm = AnnotationUtil.testString(attrs.get("LOAD_EVENT"), annotation);
                String type = AnnotationUtil.testString(attrs.get("LOAD_TYPE"), annotation);
                String loadRep = AnnotationUtil.testString(attrs.get("LOAD_REPLACEMENT"), annotation);
                if (evtnm != null)
                    attributes.put("LOAD_EVENT", new String[]{evtnm});
                if (loadRep != null)
                    attributes.put("LOAD_REPLACEMENT", new String[]{loadRep});
                // A blank LOAD_TYPE is not written, so a page-level LOAD_TYPE survives a blank
                // value in the definition.
                if (!Strings.isBlank(type)) {
                    attributes.put("LOAD_TYPE", new String[]{type});
                }
            }
            return attributes;
        }
        return attributes;
    }

    /**
     * Looks up ZKBIND annotations on the property name first, then under a prefixed name: for
     * "value" it tries "value", then "ZKBIND$value". Returns null when the definition has no
     * annotations or neither lookup finds any.
     */
    private static Annotation getSystemAnnotation(final ComponentInfo info, final String attr) {
        final AnnotationMap annoMap = info.getComponentDefinition().getAnnotationMap();
        if (annoMap != null && !annoMap.isEmpty()) {
            Collection<Annotation> annos = annoMap.getAnnotations(attr, "ZKBIND");
            if (annos.isEmpty()) annos = annoMap.getAnnotations("ZKBIND$" + attr, "ZKBIND");
            if (annos != null && !annos.isEmpty())
                return getActivatedAnnotation(annos);
        }
        return null;
    }

    /**
     * The last annotation wins. A List is indexed directly; other collections are walked to their
     * end. The collection must be non-empty, which the only caller checks, because it.next() would
     * throw on an empty one.
     */
    private static Annotation getActivatedAnnotation(Collection<Annotation> annos) {
        if (annos instanceof List) {
            return ((List<Annotation>) annos).get(annos.size() - 1);
        } else {
            Iterator<Annotation> it = annos.iterator();
            Annotation anno = it.next();
            while (it.hasNext())
                anno = it.next(); // the last one prevails.
            return anno;
        }
    }

    private static void processZkInfoNodes(StringBuilder out, ZkInfo childInfo, Component comp, ReplaceableText replaceableText, Set<String> depends) {
        // With a switch, only the matching case children are rendered; otherwise every child is
        // rendered once, in order.
        if (childInfo.withSwitch()) { // the coordinate siblings
            processSwitch(out, childInfo, comp, replaceableText, depends);
        } else { // just render it as usual
            for (final NodeInfo info : childInfo.getChildren()) {
                processNode(out, info, comp, replaceableText, depends);
            }
        }
    }

    private static void processSwitch(StringBuilder out, ZkInfo switchInfo, Component parent, ReplaceableText replaceableText, Set<String> depends) {
        // The switch value is resolved once and compared with every case. A switch with no
        // children writes nothing.
        final Page page = parent.getPage();
        if (!switchInfo.getChildren().isEmpty()) {
            Object switchCond = switchInfo.resolveSwitch(page, parent);

            // Every child must be a ZkInfo, or the cast fails. The first matching case ends the
            // switch, and a case without a "case" attribute always matches.
            for (final NodeInfo nodeInfo : switchInfo.getChildren()) {
                ZkInfo caseInfo = (ZkInfo) nodeInfo;
                ForEach forEach = caseInfo.resolveForEach(page, parent);
                if (forEach == null) {
                    if (isEffective(caseInfo, page, parent) && isCaseMatched(caseInfo, page, parent, switchCond)) {
                        processZkInfoNodes(out, caseInfo, parent, replaceableText, depends);
                        return;
                    }
                } else {
                    // For a case with forEach, every iteration that matches is rendered and the
                    // loop moves on to the following cases instead of returning, so a later case
                    // can still render.
                    while (forEach.next()) {
                        if (isEffective(caseInfo, page, parent) && isCaseMatched(caseInfo, page, parent, switchCond)) {
                            processZkInfoNodes(out, caseInfo, parent, replaceableText, depends);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills in the object that processNode has already opened for zk.Native. It writes the prolog
     * (carried text, opening tag, prolog children, split-child openings) and the epilog as
     * single-quoted JS strings, then closes the object and opens the children array, which
     * processNode closes. Non-text children are rendered as nested widget tuples.
     */
    private static void processNativeInfoNodes(StringBuilder out, NativeInfo nativeInfo, Component comp, String rt, ReplaceableText replaceableText, Set<String> depends) {

        StringBuffer sb = new StringBuffer(128);
        // prolog, after the replaceable text carried over to this node
        if (rt != null)
            _nativeHelper.appendText(sb, rt);
        getNativeFirstHalf(sb, comp, nativeInfo);
        out.append("prolog:'");
        out.append(Strings.escapeJavaScript(sb.toString()));
        // epilog
        out.append("',epilog:'");
        // A fresh buffer keeps the epilog from repeating the prolog markup.
        sb = new StringBuffer(128);
        getNativeSecondHalf(sb, comp, nativeInfo);
        out.append(Strings.escapeJavaScript(sb.toString()));
        out.append("'},[");

        // children
        Iterator<NodeInfo> infoIterator = nativeInfo.getChildren().iterator();
        while (infoIterator.hasNext()) {
            final NodeInfo info = infoIterator.next();

            if (info instanceof TextInfo) {
                // text children are not rendered here
            } else {
                processNode(out, info, comp, replaceableText, depends);
            }
        }
    }

    /**
     * Renders nested content fully into markup rather than into widget tuples. Native children
     * emit both halves at once, text is appended, and zk blocks recurse once per forEach iteration
     * when effective. A zk switch throws UnsupportedOperationException, and any other node type
     * throws IllegalArgumentException.
     */
    private final static void getNativeContent(StringBuffer sb, Component comp, List<NodeInfo> children) {
        for (final NodeInfo meta : children) {
            if (meta instanceof NativeInfo) {
                NativeInfo childInfo = (NativeInfo) meta;
                final Page page = comp.getPage();
                ForEach forEach = childInfo.resolveForEach(page, comp);
                if (forEach == null) {
                    if (childInfo.isEffective(comp)) {
                        getNativeFirstHalf(sb, comp, childInfo);
                        getNativeSecondHalf(sb, comp, childInfo);
                    }
                } else {
                    while (forEach.next()) {
                        if (childInfo.isEffective(comp)) {
                            getNativeFirstHalf(sb, comp, childInfo);
                            getNativeSecondHalf(sb, comp, childInfo);
                        }
                    }
                }
            } else if (meta instanceof TextInfo) {
                String s = ((TextInfo) meta).getValue(comp);
                if (s != null) _nativeHelper.appendText(sb, s);
            } else if (meta instanceof ZkInfo) {
                ZkInfo zkInfo = (ZkInfo) meta;
                if (zkInfo.withSwitch()) {
                    throw new UnsupportedOperationException("<zk switch> in native not allowed yet");
                } else {
                    final Page page = comp.getPage();
                    ForEach forEach = zkInfo.resolveForEach(page, comp);
                    if (forEach == null) {
                        if (isEffective(zkInfo, page, comp)) {
                            getNativeContent(sb, comp, zkInfo.getChildren());
                        }
                    } else {
                        while (forEach.next()) {
                            if (isEffective(zkInfo, page, comp)) {
                                getNativeContent(sb, comp, zkInfo.getChildren());
                            }
                        }
                    }
                }
            } else {
                throw new IllegalArgumentException("Not supported yet! [" + meta + "]");
            }
        }
    }

    /**
     * Opens the tag with its evaluated attributes, then writes the prolog children, then recurses
     * into an effective split child. getNativeSecondHalf mirrors this in reverse: for A with split
     * child B the output is A-open, A-prolog, B-open … B-close, A-epilog, A-close.
     */
    private final static void getNativeFirstHalf(StringBuffer sb, Component comp, NativeInfo nativeInfo) {
        _nativeHelper.getFirstHalf(sb, nativeInfo.getTag(), evalProperties(comp, nativeInfo.getProperties()), nativeInfo.getDeclaredNamespaces());
        // handle prolog content for splitting case
        final List<NodeInfo> prokids = nativeInfo.getPrologChildren();
        if (!prokids.isEmpty()) {
            getNativeContent(sb, comp, prokids);
        }
        // handle splitted nativeInfo
        final NativeInfo splitInfo = nativeInfo.getSplitChild();
        if (splitInfo != null && splitInfo.isEffective(comp)) {
            getNativeFirstHalf(sb, comp, splitInfo);
        }
    }

    private final static void getNativeSecondHalf(StringBuffer sb, Component comp, NativeInfo nativeInfo) {
        // handle splitted nativeInfo
        final NativeInfo splitInfo = nativeInfo.getSplitChild();
        if (splitInfo != null && splitInfo.isEffective(comp)) {
            getNativeSecondHalf(sb, comp, splitInfo);
        }
        // handle epilog content for splitting case
        final List<NodeInfo> epikids = nativeInfo.getEpilogChildren();
        if (!epikids.isEmpty()) {
            getNativeContent(sb, comp, epikids);
        }
        _nativeHelper.getSecondHalf(sb, nativeInfo.getTag());
    }

    /**
     * @param comp evaluator
     * @param props properties to eval
     * @return never null but could be empty
     */
    private final static Map<String, Object> evalProperties(Component comp, List<Property> props) {
        // Only properties effective for comp are kept, each value coerced to String, in
        // declaration order. A null or empty list gives the immutable empty map, so callers that
        // add entries must first replace it, as processZhtmlNodes does.
        if (props != null && !props.isEmpty()) {
            final Map<String, Object> map = new LinkedHashMap<>(props.size() * 2);

            for (Property prop : props) {
                if (prop.isEffective(comp)) // filter disabled
                {
                    map.put(prop.getName(), Classes.coerce(String.class, prop.getValue(comp)));
                }
            }
            return map;
        }
        return Collections.emptyMap();
    }

    private static boolean isCaseMatched(ZkInfo caseInfo, Page page, Component parent, Object switchCond) {
        if (!caseInfo.withCase()) return true; //the first may not have "case" (treated as default)

        final Object[] caseValues = caseInfo.resolveCase(page, parent);
        for (final Object caseValue : caseValues) {
            if (caseValue instanceof String && switchCond instanceof String) {
                final String casev = (String) caseValue;
                int len = casev.length();
                if (len >= 2 && casev.charAt(0) == '/' && casev.charAt(len - 1) == '/') {
                    if (Pattern.compile(casev.substring(1, len - 1)).matcher((String) switchCond).matches())
                        return true;
                    continue;
                }
            }

            // case may be a discrete value.
            if (Objects.equals(switchCond, caseValue))
                return true;
        }

        return false;
    }


    /**
     * Renders a zhtml tag as literal markup. The binding properties go into the renderer first.
     * The widget class comes from a throwaway instance. The prolog is the opening tag built from
     * the evaluated attributes. The renderer's buffer is appended after the epilog, then the
     * children array is opened for processNode to close. It always adds "zhtml" to depends.
     */
    private static void processZhtmlNodes(StringBuilder out, JsContentRenderer renderer, ComponentInfo childInfo, Component comp, ReplaceableText rt, Set<String> depends) {
        final Iterator<NodeInfo> infoIterator = childInfo.getChildren().iterator();
        renderProperties(renderer, childInfo, comp);
        ComponentDefinition compDef = childInfo.getComponentDefinition();
        depends.add("zhtml");
        out.append("['");
        // A component is instantiated from the definition only to read its widget class.
        out.append(compDef.newInstance(comp.getPage(), null).getWidgetClass());
        out.append("',{prolog:'");

        String tagName = compDef.getName();
        out.append("<").append(tagName);
        Map<String, Object> properties = evalProperties(comp, childInfo.getProperties());
        if (!properties.containsKey("id")) { // placeholder id, replaced on the client
            // The empty map from evalProperties is immutable, so it is replaced before the put. A
            // tag with no properties therefore renders as <div id="$uuid$">.
            if (properties.isEmpty())
                properties = new HashMap<>(1);
            properties.put("id", "$uuid$");
        }
        if (properties != null) {
            for (Iterator it = properties.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();

                // rendered as the tag body instead
                if ("textContent".equals(entry.getKey())) {
                    continue;
                }

                Object v = entry.getValue();
                if (v instanceof DeferredValue) {
                    v = ((DeferredValue) v).getValue();
                }
                // Each value is XML-attribute-encoded and then JS-escaped, because the markup sits
                // inside a single-quoted JS string. A DeferredValue is resolved first.
                out.append(" ").append(entry.getKey()).append("=\"")
                        .append(Strings.escapeJavaScript(XMLs.encodeAttribute(Objects.toString(v)))).append("\"");
            }
        }
        // Orphan tags close themselves in the prolog (<br id="$uuid$"/>) and leave the epilog
        // empty.
        boolean isOrphanTag = HTMLs.isOrphanTag(tagName);
        if (isOrphanTag) { //if it is orphan tag
            out.append("/");
        }

        out.append(">");

        // The cast holds because evalProperties coerces every value to String.
        Object textContent = properties.get("textContent");
        if (textContent != null) {
            out.append(Strings.escapeJavaScript(XMLs.escapeXML((String) textContent)));
        }

        out.append("',epilog:'");

        // output epilog if it is not orphan tag
        if (!isOrphanTag) {
            out.append("</");
            out.append(tagName);
            out.append(">");
        }

        out.append("',");
        // The buffer holds the properties and bindings written by renderProperties; the comma
        // before it separates them from the epilog key.
        out.append(renderer.getBuffer().toString());
        out.append("},[");

        while (infoIterator.hasNext()) {
            final NodeInfo info = infoIterator.next();
            processNode(out, info, comp, rt, depends);
        }
    }

    /**
     * A mutable holder shared through the recursion. A component node with replaceable text stores
     * it here, and the next component node processed may pick it up as its prolog.
     */
    private static class ReplaceableText {
        private String text;
    }

    /**
     * Central dispatcher that writes one tuple per node, with nested tuples for its children.
     * Separators and the outermost wrapping are decided by the redraw order. A component node that
     * has replaceable text emits nothing at all.
     */
    private static void processNode(StringBuilder out, NodeInfo parentInfo, Component comp, ReplaceableText replaceableText, Set<String> depends) {
        String rt = null;
        if (parentInfo instanceof ComponentInfo) {
            // carry over the pending replaceable text so it can be rendered as prolog
            if (comp.getDefinition().isBlankPreserved() || comp instanceof ShadowElement)
                rt = replaceableText.text;

            replaceableText.text = ((ComponentInfo) parentInfo).getReplaceableText();
            // The return comes before beforeRedraw, so a skipped node takes no order slot and
            // writes no stray comma.
            if (replaceableText.text != null)
                return;
        }
        // A negative order marks the outermost node since saveStates and gets an extra wrapping
        // '['; a positive order means a sibling was already written, so a comma separates them.
        int order = ComponentRedraws.beforeRedraw(false);
        String extra;
        try {
            if (order < 0) {
                out.append('[');
            } else if (order > 0) {
                out.append(',');
            }

            // This stays null except on the plain-widget path, so only there can a non-default
            // mold be emitted.
            Optional<Property> optional = null;
            final JsContentRenderer renderer = new JsContentRenderer();
            if (parentInfo instanceof ZkInfo) {
                ZkInfo zkinfo = (ZkInfo) parentInfo;
                final ForEach forEach = zkinfo.resolveForEach(comp.getPage(), comp);

                // A zk block emits empty properties. Its children, or its matched switch case, are
                // written once per forEach iteration into the same array.
                out.append("['zephyrex.ZkInfo',{");
                out.append("},[");

                if (forEach == null) {
                    if (isEffective(zkinfo, comp.getPage(), comp))
                        processZkInfoNodes(out, zkinfo, comp, replaceableText, depends);
                } else {
                    while (forEach.next()) {
                        if (isEffective(zkinfo, comp.getPage(), comp))
                            processZkInfoNodes(out, zkinfo, comp, replaceableText, depends);
                    }
                }
            } else if (parentInfo instanceof NativeInfo) {
                NativeInfo nativeInfo = (NativeInfo) parentInfo;
                out.append("['");
                out.append("zk.Native");
                out.append("',{");
                // rt is passed on so the carried text is placed at the start of the native prolog.
                processNativeInfoNodes(out, nativeInfo, comp, rt, replaceableText, depends);

            } else if (parentInfo instanceof ComponentInfo) {

                ComponentInfo cmpInfo = (ComponentInfo) parentInfo;
                ComponentDefinition compDef = cmpInfo.getComponentDefinition();

                final Class clz;
                try {
                    // The implementation class decides the path, and a ClassNotFoundException is
                    // rethrown wrapped by UiException.Aide.
                    clz = compDef.resolveImplementationClass(comp.getPage(), null);
                } catch (ClassNotFoundException e) {
                    throw UiException.Aide.wrap(e);
                }
                if (AbstractTag.class.isAssignableFrom(clz)) {
                    processZhtmlNodes(out, renderer, cmpInfo, comp, replaceableText, depends);
                } else {
                    String pkg;
                    String wgtcls;
                    if (Text.class.isAssignableFrom(clz)) {
                        pkg = "zhtml";
                        wgtcls = "zhtml.Text";
                    } else {
                        // mold
                        optional = cmpInfo.getProperties().stream().filter(property -> "mold".equals(property.getName())).findFirst();
                        if (optional.isPresent()) {
                            wgtcls = compDef.getWidgetClass(comp, (String) optional.get().getValue(comp));
                        } else {
                            wgtcls = compDef.getDefaultWidgetClass(comp);
                        }
                        int lastIndexOf = wgtcls.lastIndexOf(".");
                        pkg = wgtcls.substring(0, lastIndexOf);
                    }

                    final Iterator<NodeInfo> infoIterator = parentInfo.getChildren().iterator();
                    renderProperties(renderer, cmpInfo, comp);
                    // The pending text is rendered as this widget's prolog property.
                    if (rt != null)
                        renderer.render("prolog", rt);

                    depends.add(pkg);

                    out.append("['");
                    out.append(wgtcls);
                    out.append("',{");
                    out.append(renderer.getBuffer().toString());

                    out.append("},[");
                    while (infoIterator.hasNext()) {
                        final NodeInfo info = infoIterator.next();
                        processNode(out, info, comp, replaceableText, depends);
                    }
                }
            } else if (parentInfo instanceof ShadowInfo) {
                ShadowInfo info = (ShadowInfo) parentInfo;
                ComponentDefinition componentDefinition = info.getComponentDefinition();

                String shadowName = componentDefinition.getName();
                // The class name comes from the capitalised definition name: "if" gives
                // "zephyrex.IfInfo". Properties are evaluated here, unlike renderProperties, which
                // writes raw values.
                out.append("['zephyrex." + shadowName.substring(0, 1).toUpperCase() + shadowName.substring(1) + "Info',{");
                info.getProperties().forEach(property -> renderer.render(property.getName(), property.getValue(comp)));

                // dump annotation
                AnnotationMap annotationMap = info.getAnnotationMap();
                if (annotationMap != null) {
                    final Map<String, Object> allBindings = new LinkedHashMap<>();
                    // Shadow annotations are not filtered against ZKBIND. @bind is split into save
                    // and load; init, load and save are flagged true and every other kind false.
                    annotationMap.getAnnotatedProperties().forEach(property -> {
                        annotationMap.getAnnotations(property).forEach(annotation -> {
                            String name = annotation.getName();
                            if ("bind".equals(name)) {
                                ClientBindComposer.processPropertyBinding(allBindings, property, "save", annotation.getAttributes(), true);
                                ClientBindComposer.processPropertyBinding(allBindings, property, "load", annotation.getAttributes(), true);
                            } else {
                                boolean isLoadSave = "init".equals(name) || "load".equals(name) || "save".equals(name);
                                ClientBindComposer.processPropertyBinding(allBindings, property, name, annotation.getAttributes(), isLoadSave);
                            }
                        });
                    });
                    for (Map.Entry entry : allBindings.entrySet()) {
                        renderer.render("'" + entry.getKey() + "'", entry.getValue());
                    }

                }
                // dump rendered annotation
                out.append(renderer.getBuffer().toString());

                out.append("},[");
                Iterator<NodeInfo> infoIterator = parentInfo.getChildren().iterator();
                while (infoIterator.hasNext()) {
                    processNode(out, infoIterator.next(), comp, replaceableText, depends);
                }
            } else if (parentInfo instanceof TemplateInfo) {
                TemplateInfo info = (TemplateInfo) parentInfo;
                // When src is non-blank, the children come from the page definition of src in the
                // current execution and the inline children are ignored. Parameters are rendered
                // as their ExValue toString and the name is JS-escaped.
                String src = info.getSrc(comp);

                out.append("['zephyrex.TemplateInfo',{");

                renderer.render("name", Strings.escapeJavaScript(info.getName()));
                Map<String, ExValue> parameters = info.getParameters();
                if (parameters != null) {
                    parameters.forEach((key, value) -> {
                        renderer.render(key, value.toString());
                    });
                }
                out.append(renderer.getBuffer().toString());

                out.append("},[");

                if (!Strings.isBlank(src)) {
                    Execution exec = Executions.getCurrent();
                    PageDefinition templatePageDefinition = exec.getPageDefinition(src);
                    for (Iterator<NodeInfo> iterator = templatePageDefinition.getChildren().iterator(); iterator.hasNext(); ) {
                        processNode(out, iterator.next(), comp, replaceableText, depends);
                    }

                } else {
                    Iterator<NodeInfo> infoIterator = parentInfo.getChildren().iterator();
                    while (infoIterator.hasNext()) {
                        processNode(out, infoIterator.next(), comp, replaceableText, depends);
                    }

                }
            } else {
                throw new IllegalArgumentException("Not supported yet! [" + parentInfo + "]");
            }
            // Closes the children array that every branch above opened with "[".
            out.append(']'); //close of children

            // mold
            String mold = optional != null && optional.isPresent() ? (String) optional.get().getValue(comp) : DEFAULT;
            if (!DEFAULT.equals(mold)) {
                out.append(",'");
                out.append(mold);
                out.append('\'');
            }
            out.append(']'); //close of each

        } finally {
            // afterRedraw runs in the finally block so it always pairs with beforeRedraw, even on
            // failure. The extra content it returns is used only by the outermost node.
            extra = ComponentRedraws.afterRedraw();
        }
        if (order < 0) {
            // Any extra content is escaped and added after a fixed ",0,null," pair. Without extra,
            // an outermost label renders as [['zul.wgt.Label',{…},[]]].
            if (extra.length() > 0) {
                out.append(",0,null,'").append(Strings.escape(extra, "'\n\r\t\f\\/!")).append('\'');
            }
            out.append(']'); //close of each
        }
    }


}
