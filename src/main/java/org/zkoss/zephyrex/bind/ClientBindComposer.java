/*
 * Connects a view model to a component subtree for client-side MVVM and then handles the client's
 * binding requests for that subtree. doBeforeComposeChildren resolves the view model, binder and
 * validation messages from annotations on the root component. doAfterCompose then walks the
 * subtree, stores each component's binding annotations as a map under CLIENT_BINDINGS, registers
 * this composer as the root's AuService and runs the view model's @AfterCompose methods.
 * Afterwards, service dispatches each client request by the command name in front of "$__$".
 * Requests can update a property, validate, evaluate EL, run a converter, save a form, render a
 * template, create a nested view model, load RoD data, or run an ordinary command. Beans are found
 * through idMappings, which renderProperties clears before each full render; modelToListModel and
 * modelRodSizeMap hold converted list models and their RoD page sizes.
 */
package org.zkoss.zephyrex.bind;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zkoss.bind.BindContext;
import org.zkoss.bind.BindUtils;
import org.zkoss.bind.Binder;
import org.zkoss.bind.Converter;
import org.zkoss.bind.Property;
import org.zkoss.bind.PropertyChangeEvent;
import org.zkoss.bind.annotation.AfterCompose;
import org.zkoss.bind.annotation.AutoNotifyChange;
import org.zkoss.bind.annotation.NotifyChange;
import org.zkoss.bind.annotation.NotifyChangeDisabled;
import org.zkoss.bind.annotation.SmartNotifyChange;
import org.zkoss.bind.annotation.ToServerCommand;
import org.zkoss.bind.impl.AbstractAnnotatedMethodInvoker;
import org.zkoss.bind.impl.AnnotationUtil;
import org.zkoss.bind.impl.BindContextImpl;
import org.zkoss.bind.impl.BindContextUtil;
import org.zkoss.bind.impl.BindEvaluatorXUtil;
import org.zkoss.bind.impl.BinderImpl;
import org.zkoss.bind.impl.MiscUtil;
import org.zkoss.bind.impl.SystemConverters;
import org.zkoss.bind.impl.ValidationMessagesImpl;
import org.zkoss.bind.init.ViewModelAnnotationResolvers;
import org.zkoss.bind.sys.BindEvaluatorX;
import org.zkoss.bind.sys.ValidationMessages;
import org.zkoss.bind.sys.debugger.BindingAnnotationInfoChecker;
import org.zkoss.bind.sys.debugger.DebuggerFactory;
import org.zkoss.bind.xel.zel.BindELContext;
import org.zkoss.json.JSONArray;
import org.zkoss.json.JSONObject;
import org.zkoss.json.JSONValue;
import org.zkoss.json.JavaScriptValue;
import org.zkoss.lang.Classes;
import org.zkoss.lang.Library;
import org.zkoss.lang.Objects;
import org.zkoss.lang.OperationException;
import org.zkoss.lang.Strings;
import org.zkoss.lang.SystemException;
import org.zkoss.util.CacheMap;
import org.zkoss.util.EmptyCacheMap;
import org.zkoss.util.IllegalSyntaxException;
import org.zkoss.util.Maps;
import org.zkoss.util.Pair;
import org.zkoss.util.TimeZones;
import org.zkoss.xel.ExpressionX;
import org.zkoss.xel.VariableResolver;
import org.zkoss.zel.impl.lang.ExpressionBuilder;
import org.zkoss.zel.impl.parser.AstConcatenation;
import org.zkoss.zel.impl.parser.AstLambdaExpression;
import org.zkoss.zel.impl.parser.AstSemicolon;
import org.zkoss.zel.impl.parser.Node;
import org.zkoss.zephyrex.ui.util.ObjectMappers;
import org.zkoss.zk.au.AuRequest;
import org.zkoss.zk.au.AuService;
import org.zkoss.zk.au.out.AuInvoke;
import org.zkoss.zk.fn.ZkFns;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.ShadowElement;
import org.zkoss.zk.ui.UiException;
import org.zkoss.zk.ui.WebApp;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventQueue;
import org.zkoss.zk.ui.event.EventQueues;
import org.zkoss.zk.ui.event.UploadEvent;
import org.zkoss.zk.ui.impl.VolatilePage;
import org.zkoss.zk.ui.metainfo.Annotation;
import org.zkoss.zk.ui.metainfo.ComponentInfo;
import org.zkoss.zk.ui.metainfo.NodeInfo;
import org.zkoss.zk.ui.metainfo.PageDefinition;
import org.zkoss.zk.ui.metainfo.PageDefinitions;
import org.zkoss.zk.ui.metainfo.Parser;
import org.zkoss.zk.ui.metainfo.TemplateInfo;
import org.zkoss.zk.ui.metainfo.ZkInfo;
import org.zkoss.zk.ui.select.Selectors;
import org.zkoss.zk.ui.select.annotation.Wire;
import org.zkoss.zk.ui.sys.ComponentCtrl;
import org.zkoss.zk.ui.sys.ContentRenderer;
import org.zkoss.zk.ui.sys.PageCtrl;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zk.ui.util.Composer;
import org.zkoss.zk.ui.util.ComposerExt;
import org.zkoss.zk.ui.util.ConventionWires;
import org.zkoss.zk.ui.util.Template;
import org.zkoss.zk.ui.util.TemplateCtrl;
import org.zkoss.zkmax.bind.proxy.ProxyHelperEx;
import org.zkoss.zul.Grid;
import org.zkoss.zul.ListModel;
import org.zkoss.zul.ListModelMap;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.NoDOM;
import org.zkoss.zul.event.ListDataEvent;
import org.zkoss.zul.event.ListDataListener;
import org.zkoss.zul.ext.Selectable;

/**
 * A composer that binds a view model and view components in ZUML page through
 * Client MVVM Binding.
 */
@SuppressWarnings("unchecked")
public class ClientBindComposer<T extends Component> implements Composer<T>, ComposerExt<T>, Serializable, AuService {
    private static final long serialVersionUID = 2021090112065023L;

    private static final Logger log = LoggerFactory.getLogger(ClientBindComposer.class);

    /**
     * Attribute key on the root component that holds the view model's name; renderProperties, the
     * proxy hookup and ClientListDataListener read the name from it.
     */
    public static final String VM_ID = "$VM_ID$";

    /**
     * Attribute key that holds the binder's name; traverseComponentBindings does not descend into
     * a child that carries it, so a nested binder's components are left to its own composer.
     */
    public static final String BINDER_ID = "$BINDER_ID$";

    /**
     * key of the id of ValidationMessages
     */
    protected static final String VALIDATION_MESSAGE_ID = "$VMSG_ID$";

    /**
     * Annotation names and component property names that the annotation processing methods look
     * up.
     */
    protected static final String ID_ANNO = "id";

    protected static final String INIT_ANNO = "init";

    protected static final String VALUE_ANNO_ATTR = "value";

    protected static final String FORM_ATTR = "form";

    public static final String VIEW_MODEL_ATTR = "viewModel";

    protected static final String BINDER_ATTR = "binder";

    protected static final String VALIDATION_MESSAGES_ATTR = "validationMessages";

    protected static final String CHILDREN_ATTR = "children";

    protected static final String MODEL_ATTR = "model";

    protected static final String QUEUE_NAME_ANNO_ATTR = "queueName";

    protected static final String QUEUE_SCOPE_ANNO_ATTR = "queueScope";

    /**
     * Command names and argument keys exchanged with the client; service compares the text before
     * "$__$" with the command names and reads its arguments under the data keys.
     */
    private static final String UPDATE_BINDING_CMD = "$ubc$";

    private static final String UPDATE_BINDING_DATA = "$ubd$";

    private static final String UPDATE_SELECTION_DATA = "$usc$";

    private static final String VALIDATE_BINDING_CMD = "$vbc$";

    private static final String VALIDATE_BINDING_DATA = "$vbd$";

    private static final String VALIDATE_BINDING_PROPERTY = "$vbp$";

    // sends an EL expression from client to be evaluated on server side
    static final String REMOTE_EL_CMD = "$rec$";

    // runs a converter on server side for the client
    static final String REMOTE_CONVERTER_CMD = "$rcc$";

    /**
     * Command name that service handles by validating and writing a form's dirty fields back to
     * their beans.
     */
    static final String FORM_SAVE_CMD = "$fsc$";

    /**
     * Key of the uid field in bean JSON; service resolves it through idMappings, and for forms
     * after removing every "$$".
     */
    public static final String BEAN_UID = "$id$";

    /**
     * When a remote converter request names this converter, service answers with toString() of the
     * bean whose uid is passed as the value.
     */
    protected static final String TO_STRING_CONVERTER = "$tsc$";

    private static final String CREATE_TEMPLATE_COMPONENTS = "$ctc$";

    private static final String CREATE_VIEWMODEL_COMMAND = "$cvc$";

    private static final String ON_DATA_LOADING = "$odl$";

    /**
     * Property names written by renderProperties; the quotes are part of the name.
     */
    private static final String AT_VM = "'@vm'";

    private static final String AT_VMSG = "'@vmsg'";

    /**
     * Attribute key under which processComponentBindings0 stores each component's collected
     * binding map.
     */
    public static final String CLIENT_BINDINGS = "$CLIENT_BINDINGS$";

    /**
     * Record the Rod size of component( Grid or Listbox).
     */
    public static final String ROD_SIZE = "$ROD_SIZE$";

    public static final String COMMAND_EVENT = "$cevt$";

    /**
     * Keys of a wrapped value object from the client: the type tag and the raw value, read by the
     * remote converter branch of service.
     */
    public static final String WRAPPED_TYPE = "_@t";

    public static final String WRAPPED_RAW_VALUE = "_@n";

    public static final String WRAPPED_STRING_VALUE = "_@s";

    /**
     * Suffixes appended to "date" in the wrapped type tag; for example "date" plus
     * LOCAL_DATE_POSTFIX makes the remote converter branch build a LocalDate from the raw
     * millisecond value.
     */
    public static final String LOCAL_DATE_POSTFIX = "$ld";

    public static final String LOCAL_DATE_TIME_POSTFIX = "$ldt";

    public static final String LOCAL_TIME_POSTFIX = "$lt";

    public static final String ZONED_DATE_TIME = "$zdt";

    /**
     * Set in doAfterCompose from this composer; writeValueAsString uses it, so it must not be
     * called earlier.
     */
    ObjectMapper objectMapper;

    // The view model; defaults to this composer itself.
    Object viewModel;

    /**
     * Single evaluator created in the constructor; all expression parsing and evaluation in this
     * class goes through it.
     */
    private final BindEvaluatorX _evalx;

    /**
     * Root component of the binding, set first in doAfterCompose; remote requests evaluate against
     * it and replies are sent to it.
     */
    Component view;

    /**
     * Created by initBinder in doBeforeComposeChildren0 and initialized there; later methods
     * assume it is set.
     */
    private ClientBinder _binder;

    /**
     * Maps the uids of beans sent to the client to the beans themselves.
     */
    public final Map<String, Object> idMappings = new HashMap<>();

    /**
     * A map for storing depends on mappings, for recording expressions and their properties
     */
    public final Map<String, Map<String, Set<String>>> dependsOnMap = new HashMap<>(1);

    /**
     * A map for storing model mapping to ListModel.
     */
    public final Map<Object, ListModel> modelToListModel = new HashMap<>(1);

    /**
     * A map for storing model and the previous rendered rod size.
     */
    public final Map<Object, Integer> modelRodSizeMap = new HashMap<>(1);

    private Map<Object, Integer> _currentRODOffset = new HashMap<>(1);

    /**
     * Converters registered by name through addConverter; findConverter checks them before
     * SystemConverters.
     */
    private Map<String, Converter> _converters = new HashMap<String, Converter>();

    private static final Map<Class<?>, List<Method>> _afterComposeMethodCache = BinderImpl.DISABLE_METHOD_CACHE
            ? (Map<Class<?>, List<Method>>) new EmptyCacheMap()
            : (Map<Class<?>, List<Method>>) new CacheMap(600, 1800000);

    private static final Map<Class<?>, List<Method>> _historyPopStateMethodCache = BinderImpl.DISABLE_METHOD_CACHE
            ? (Map<Class<?>, List<Method>>) new EmptyCacheMap()
            : (Map<Class<?>, List<Method>>) new CacheMap(600, 1800000);

    /**
     * When true, renderProperties writes nothing; nested view models made for
     * CREATE_VIEWMODEL_COMMAND use this mode and are serialized by service instead.
     */
    private boolean _isClientWidgetOnly = false;

    static boolean shallCheckLegacy = Boolean.parseBoolean(Library.getProperty("org.zkoss.zephyrex.incompactable.check", "true"));

    /**
     * Constructs a Client MVVM mixin.
     */
    public ClientBindComposer() {
        // The default keeps client-widget-only mode off, so renderProperties sends the view model.
        this(false);
    }

    /**
     * Constructs a Client MVVM mixin. If isClientWidgetOnly is set as true,
     * the view model will not be rendered to client.
     *
     * @param isClientWidgetOnly whether the client widget only mode should be
     *                           enabled.
     */
    public ClientBindComposer(boolean isClientWidgetOnly) {
        _isClientWidgetOnly = isClientWidgetOnly;
        // Until doBeforeComposeChildren0 runs, the composer is its own view model; initViewModel
        // returns this value when the root has no @id or @init for viewModel.
        viewModel = this;
        _evalx = BindEvaluatorXUtil.createEvaluator(null);
    }

    public Binder getBinder() {
        return _binder;
    }

    public Object getViewModel() {
        return viewModel;
    }

    /**
     * A later call with the same name replaces the earlier converter.
     */
    public void addConverter(String name, Converter converter) {
        _converters.put(name, converter);
    }

    /**
     * Renders the view model data and the name of the validation messages.
     *
     * @param contentRenderer the renderer to write to
     * @throws IOException
     */
    public void renderProperties(ContentRenderer contentRenderer) throws IOException {
        if (_isClientWidgetOnly) {
            return;
        }

        // We need to clear the object table first because the entire view model will be sent to client
        idMappings.clear();

        // Taken from the binder so the rendered object is the one the binder was initialized with,
        // which is the proxy when auto notify is on.
        Object viewModel = _binder.getViewModel();
        // When the composer is its own view model, an empty object literal is sent instead of
        // serializing the composer.
        JavaScriptValue vmObject = new JavaScriptValue(viewModel instanceof ClientBindComposer ? "{}" : writeValueAsString(viewModel));

        // Sends one map whose only key is the view model name stored under VM_ID, with the
        // serialized view model as its value.
        contentRenderer.render(AT_VM, Maps.of(new Object[]{view.getAttribute(VM_ID), vmObject}));

        // A name is present only when initValidationMessages found an @id for validationMessages.
        String vname = (String) view.getAttribute(VALIDATION_MESSAGE_ID);
        if (vname != null)
            contentRenderer.render(AT_VMSG, vname);
    }

    public void doAfterCompose(T comp) throws Exception {
        // view is set first because the rest of composition and all later requests use it.
        this.view = comp;

        objectMapper = ObjectMappers.createGetterObjectMapper(this);

        // After this call the root's client requests reach service; requests that service does not
        // accept return false there.
        comp.setAuService(this);

        //search all components recursive with bindings, so we can use the same binder service for all inner component
        traverseComponentBindings(comp);

        // Invokes the view model's @AfterCompose methods through the binder and passes the extra
        // @init arguments of viewModel; superclass methods are included when the annotation's
        // superclass() is true.
        new AbstractAnnotatedMethodInvoker<AfterCompose>(AfterCompose.class, _afterComposeMethodCache) {

            protected boolean shouldLookupSuperclass(AfterCompose annotation) {
                return annotation.superclass();
            }

        }.invokeMethod(_binder, getViewModelInitArgs(_evalx, comp));
    }

    /**
     * Preorder walk: the component, then its shadow roots (always), then each child that does not
     * carry BINDER_ID. The start component is processed even though initBinder gave it BINDER_ID.
     */
    private void traverseComponentBindings(Component comp) {
        //process the first
        processComponentBindings0(comp);

        //recursive to children that doesn't have different binder
        for (ShadowElement shadowElement : ((ComponentCtrl) comp).getShadowRoots()) {
            traverseComponentBindings((Component) shadowElement);
        }

        for (Component kid : comp.getChildren()) {
            if (!kid.hasAttribute(BINDER_ID)) {
                traverseComponentBindings(kid);
            }
        }
    }

    private void processComponentBindings0(Component comp) {
        List<String> props = AnnotationUtil.getNonSystemProperties(comp);

        ComponentCtrl compCtrl = ((ComponentCtrl) comp);

        //collect all binding and convert to a map
        Map<String, Object> bindings = new LinkedHashMap<String, Object>();

        for (String prop : props) {
            // An event property such as "onClick" may carry at most one command and at most one
            // global-command binding.
            if (isEventProperty(prop)) {//command
                Collection<Annotation> annoCommands = compCtrl.getAnnotations(prop, "command");
                Collection<Annotation> annoGlobalCommands = compCtrl.getAnnotations(prop, "global-command");

                if (annoCommands.isEmpty() && annoGlobalCommands.isEmpty())
                    continue;

                if (annoCommands.size() > 1)
                    throw new IllegalSyntaxException(MiscUtil.formatLocationMessage(
                            "Allow only one command binding for event " + prop + " of " + comp, comp));
                if (annoGlobalCommands.size() > 1)
                    throw new IllegalSyntaxException(MiscUtil.formatLocationMessage(
                            "Allow only one global-command binding for event " + prop + " of " + comp, comp));

                if (!annoCommands.isEmpty()) {
                    Annotation next = annoCommands.iterator().next();
                    // Maps the event name to the annotation's raw attribute map; a second event
                    // adds another entry to the same "@command" map.
                    Map values = (Map) bindings.computeIfAbsent("@command", ignore -> new LinkedHashMap<String, StringBuilder>());
                    values.put(prop, next.getAttributes());
                }

                if (!annoGlobalCommands.isEmpty()) {
                    Annotation next = annoGlobalCommands.iterator().next();
                    Map values = (Map) bindings.computeIfAbsent("@global-command", ignore -> new LinkedHashMap<String, StringBuilder>());
                    values.put(prop, next.getAttributes());
                }
            } else {
                // These properties are consumed by initViewModel, initBinder and
                // initValidationMessages, so they are left out of the client bindings.
                if (VIEW_MODEL_ATTR.equals(prop) || BINDER_ATTR.equals(prop)
                        || VALIDATION_MESSAGES_ATTR.equals(prop))
                    continue;

                // parseConverter returns null when the property has no @converter, and throws when
                // it has several or an empty value.
                Map<String, String[]> converterInfo = parseConverter(comp, prop);
                if (converterInfo == null) {
                    // fall back to the converter declared by the system annotation
                    Annotation ann = AnnotationUtil.getSystemAnnotation(compCtrl, prop);
                    if (ann != null) {
                        Map<String, String[]> attrs = ann.getAttributes();
                        String converterExpr = AnnotationUtil.testString(attrs.get("CONVERTER"), ann);
                        if (!Strings.isEmpty(converterExpr)) {
                            // The system converter name is wrapped in single quotes so it
                            // evaluates as a string literal; for a name x the value becomes 'x',
                            // which findConverter then looks up by name.
                            converterInfo = new HashMap();
                            converterInfo.put(VALUE_ANNO_ATTR,
                                    new String[]{"'" + converterExpr + "'"});
                        }
                    }
                }
                // Stored singly under "@converter"; handleModel later uses the same converter info
                // for the model property.
                if (converterInfo != null)
                    processPropertyBinding(bindings, prop, "converter", converterInfo);
                boolean isModel = false;
                if (MODEL_ATTR.equals(prop)) {
                    isModel = true;
                }
                Collection<Annotation> annotations = compCtrl.getAnnotations(prop);

                for (Annotation annot : annotations) {
                    String name = annot.getName();

                    // For bind, load and init, every attribute expression is parsed inside
                    // "${...}"; a concatenation, semicolon or lambda root node, as in "a; b",
                    // makes the binding fail with a UiException.
                    if (shallCheckLegacy && ("bind".equals(name) || "load".equals(name)
                            || INIT_ANNO.equals(name))) {
                        Map<String, String[]> attributes = annot.getAttributes();
                        Iterator<Map.Entry<String, String[]>> it = attributes.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<String, String[]> entry = it.next();
                            String[] value = entry.getValue();
                            String expr = value[0];
                            if (!expr.startsWith("${") && !expr.endsWith("}")) {
                                Node node = ExpressionBuilder.createNode("${" + expr + "}");
                                if (node instanceof AstConcatenation || node instanceof AstSemicolon
                                        || node instanceof AstLambdaExpression) {
                                    throw new UiException("EL3 is not supported in Client MVVM, " + expr);
                                }
                            }
                        }
                    }

                    // The @id of a form is checked for uniqueness and stored under "@id" with the
                    // property name "form"; continue skips the other branches.
                    if (ID_ANNO.equals(name) && FORM_ATTR.equals(prop)) {
                        processFormBindings(comp);
                        processPropertyBinding(bindings, FORM_ATTR, ID_ANNO, annot.getAttributes());
                        continue;
                    }

                    // @bind adds both a save and a load entry, and each is kept in a list, so
                    // several annotations on one property accumulate.
                    if ("bind".equals(name)) {
                        processPropertyBinding(bindings, prop, "save", processPropertySave(comp, prop, annot), true);
                        processPropertyBinding(bindings, prop, "load", processPropertyLoad(comp, prop, annot), true);
                        // Only the model property gets list model handling, and only for bind,
                        // load or init annotations.
                        if (isModel)
                            handleModel(bindings, comp, annot.getAttribute("value"), converterInfo);
                    } else if ("load".equals(name)) {
                        processPropertyBinding(bindings, prop, "load", processPropertyLoad(comp, prop, annot), true);
                        if (isModel)
                            handleModel(bindings, comp, annot.getAttribute("value"), converterInfo);
                    } else if ("save".equals(name)) {
                        processPropertyBinding(bindings, prop, "save", processPropertySave(comp, prop, annot), true);
                    } else if (INIT_ANNO.equals(name)) {
                        // @init is processed like a load but stored under "@init".
                        processPropertyBinding(bindings, prop, INIT_ANNO, processPropertyLoad(comp, prop, annot), true);
                        if (isModel)
                            handleModel(bindings, comp, annot.getAttribute(VALUE_ANNO_ATTR), converterInfo);
                    } else if ("validator".equals(name)) {
                        processPropertyBinding(bindings, prop, "validator", annot.getAttributes());//validator
                    } else if ("ref".equals(name)) {
                        processPropertyBinding(bindings, prop, "ref", annot.getAttributes());//ref
                    } else if ("template".equals(name)) {
                        processPropertyBinding(bindings, prop, "template", annot.getAttributes());//template
                    }

                }
            }//if not event property

        }
        //store to the component
        comp.setAttribute(CLIENT_BINDINGS, bindings);
    }

    private boolean isEventProperty(String propName) {
        // Requires "on" followed by an upper-case letter: "onChange" matches, while "on" and "one"
        // do not.
        return propName.startsWith("on") && propName.length() >= 3 && Character.isUpperCase(propName.charAt(2));
    }

    private void processFormBindings(Component comp) {
        ComponentCtrl compCtrl = (ComponentCtrl) comp;

        //check if form binding id is unique
        Collection<Annotation> idannos = compCtrl.getAnnotations(FORM_ATTR, ID_ANNO);
        // A form binding needs exactly one @id; none or more than one is an error.
        if (idannos.size() == 0)
            throw new IllegalSyntaxException(
                    MiscUtil.formatLocationMessage("@id is not found for a form binding of " + comp, comp));
        if (idannos.size() > 1)
            throw new IllegalSyntaxException(MiscUtil.formatLocationMessage(
                    "Allow only one @id for a form binding of " + comp, idannos.iterator().next()));
    }

    /**
     * Works on a copy of the annotation attributes, so the component's annotation is not modified.
     * An empty result makes processPropertyBinding skip the save entry.
     */
    private static Map<String, String[]> processPropertySave(Component comp, String prop, Annotation annot) {
        Map<String, String[]> attributes = new HashMap(annot.getAttributes());
        Annotation annotation = AnnotationUtil.getSystemAnnotation((ComponentCtrl) comp, prop);
        if (annotation != null) {
            Map<String, String[]> attrs = annotation.getAttributes();
            String rw = AnnotationUtil.testString(attrs.get("ACCESS"), annotation);
            // When ACCESS is absent or allows neither "both" nor "save", the entry keyed by the
            // property name is removed and the rest is returned without save event data.
            if (!("both".equals(rw) || "save".equals(rw))) {
                attributes.remove(prop);
                return attributes;
            }
            String evtnm = AnnotationUtil.testString(attrs.get("SAVE_EVENT"), annotation);
            // Copies the system annotation's save event and save replacement into the binding, so
            // both reach the client.
            if (evtnm != null)
                attributes.put("SAVE_EVENT", new String[]{evtnm});

            String saveRep = AnnotationUtil.testString(attrs.get("SAVE_REPLACEMENT"), annotation);
            if (saveRep != null)
                attributes.put("SAVE_REPLACEMENT", new String[]{saveRep});
        } else {
            // without a system annotation, only the form attribute keeps its save attributes
            if (!FORM_ATTR.equals(prop))
                return Collections.emptyMap();
        }
        return attributes;
    }

    /**
     * Unlike processPropertySave, a missing ACCESS counts as loadable; a non-null ACCESS other
     * than both or load returns the copied attributes without load event data.
     */
    private static Map<String, String[]> processPropertyLoad(Component comp, String prop, Annotation annot) {
        Map<String, String[]> attributes = new HashMap(annot.getAttributes());
        Annotation annotation = AnnotationUtil.getSystemAnnotation((ComponentCtrl) comp, prop);
        if (annotation != null) {
            Map<String, String[]> attrs = annotation.getAttributes();
            String rw = AnnotationUtil.testString(attrs.get("ACCESS"), annotation);
            if (rw != null && !("both".equals(rw) || "load".equals(rw)))
                return attributes;

            // Adds the system annotation's load event, load replacement and load type, when
            // present, to the copied attributes.
            String evtnm = AnnotationUtil.testString(attrs.get("LOAD_EVENT"), annotation);
            if (evtnm != null)
                attributes.put("LOAD_EVENT", new String[]{evtnm});

            String loadRep = AnnotationUtil.testString(attrs.get("LOAD_REPLACEMENT"), annotation);
            if (loadRep != null)
                attributes.put("LOAD_REPLACEMENT", new String[]{loadRep});

            String loadType = AnnotationUtil.testString(attrs.get("LOAD_TYPE"), annotation);
            if (loadType != null)
                attributes.put("LOAD_TYPE", new String[]{loadType});
        }

        return attributes;
    }

    public static void processPropertyBinding(Map<String, Object> allBindings, String prop, String annot,
                                              Map<String, String[]> propertyBinding) {
        // Single-value form: a later call for the same property replaces the earlier entry.
        processPropertyBinding(allBindings, prop, annot, propertyBinding, false);
    }

    public static void processPropertyBinding(Map<String, Object> allBindings, String prop, String annot,
                                              Map<String, String[]> propertyBinding, boolean multiple) {
        //test if the annotation are all empty and ignore it
        if (propertyBinding.isEmpty())
            return;
        Map<String, Object> values = (Map) allBindings.computeIfAbsent('@' + annot, ignore -> new LinkedHashMap<String, Object>());
        // In multiple mode each property maps to a list; the first call creates the list and later
        // calls append to it.
        if (multiple) {
            if (values.containsKey(prop)) {
                List<Map> bindings = (List<Map>) values.get(prop);
                bindings.add(propertyBinding);
            } else {
                List<Map> bindings = new ArrayList();
                bindings.add(propertyBinding);
                values.put(prop, bindings);
            }
        } else {
            values.put(prop, propertyBinding);
        }
    }

    /**
     * Evaluates the model expression against the root view and applies the property's converter
     * with coerceToUi. Nothing is recorded unless the converter returns a ListModel, so a model
     * without a converter gets no listener and no RoD data.
     */
    private void handleModel(Map<String, Object> allBindings, Component comp, String expr,
                             Map<String, String[]> converterInfo) {
        BindContext bindContext = BindContextUtil.newBindContext(_binder, null, false, null, view, null);
        ExpressionX expressionX = _evalx.parseExpressionX(null, expr, Object.class);
        Object model = _evalx.getValue(bindContext, view, expressionX);
        ListModel listModel = null;
        if (converterInfo != null) {
            Converter converter = findConverter(comp, converterInfo.get(VALUE_ANNO_ATTR)[0]);
            Object convertedModel = converter.coerceToUi(model, comp, bindContext);
            if (convertedModel instanceof ListModel) {
                listModel = (ListModel) convertedModel;
            }
        }

        if (listModel != null) {
            // Keyed by the original model object, which getPartialFromModel later receives as a
            // bean from idMappings.
            this.modelToListModel.put(model, listModel);

            // -1 means no RoD limit; the listener then sends the whole model on each change.
            int rodSize = -1;
            boolean isGrid = comp instanceof Grid;
            boolean isListbox = comp instanceof Listbox;
            if (isGrid || isListbox) {
                Method evalRodMethod = null;
                try {
                    // evalRod is looked up by reflection on the component's runtime class; if the
                    // lookup or call fails, the error is logged and the method returns without
                    // attaching a listener.
                    evalRodMethod = comp.getClass().getDeclaredMethod("evalRod");
                    evalRodMethod.setAccessible(true);
                    boolean isRod = (boolean) evalRodMethod.invoke(comp);
                    // A Grid or Listbox without RoD returns here, before the listener is added.
                    if (!isRod) {
                        return; // If the component has not enabled RoD, just return.
                    }
                } catch (Exception e) {
                    log.error(e.getMessage());
                    return;
                }
                Execution exec = Executions.getCurrent();
                // For chasing the component.
                exec.setAttribute(comp.getUuid(), new Pair<Component, String>(this.view, expr));

                // use the larger of the cached and the current rod size
                Method initRodSizeMethod = null;
                // Uses the larger of the component's initial RoD size and the size cached for this
                // model; for example, initRodSize 50 and a cached limit 80 from an earlier data
                // load give 80, and 80 is stored.
                Integer cachedRodSize = this.modelRodSizeMap.get(model);/* Try to get the cached rod size which record the previous time rendered rod size. */
                try {
                    initRodSizeMethod = comp.getClass().getDeclaredMethod("initRodSize");
                    initRodSizeMethod.setAccessible(true);
                    rodSize = (int) initRodSizeMethod.invoke(comp);
                    if (cachedRodSize != null && cachedRodSize > rodSize) {
                        rodSize = cachedRodSize;
                    }
                    this.modelRodSizeMap.put(model, rodSize);
                } catch (Exception e) {
                    log.error(e.getMessage());
                }

                // A Listbox in select mold gets no RoD properties but still gets a listener with
                // the computed size.
                if (isListbox && !"select".equals(comp.getMold())) {//Check if the Listbox is in select mold or not.
                    // The RoD properties go into the same map as the binding groups: top padding
                    // and offset 0, and the total size of the whole list model.
                    initListboxRODProperties(allBindings, 0, listModel.getSize(), rodSize);
                } else if (isGrid) {
                    initGridRODProperties(allBindings, 0, listModel.getSize(), rodSize);
                }
            }
            // Only list models that reach this point get a listener, which pushes changed contents
            // to the client under the model expression.
            listModel.addListDataListener(new ClientListDataListener(expr, rodSize));

        }
    }

    public ComponentInfo doBeforeCompose(Page page, Component parent, ComponentInfo compInfo) throws Exception {
        // Returns the component info unchanged.
        return compInfo;
    }

    public void doBeforeComposeChildren(T comp) throws Exception {
        // Resolves the view model first and then does the rest of the setup with it.
        doBeforeComposeChildren0(comp, initViewModel(_evalx, comp));
    }

    /**
     * Order matters: the binder must exist before the init arguments are parsed with its
     * evaluator, the validation messages are set on the binder before binder.init, and the
     * controller is wired last.
     */
    private void doBeforeComposeChildren0(T comp, Object vmObject) throws Exception {
        //init view models (main)
        this.viewModel = vmObject;
        // A view model with any @Wire-annotated declared field is rejected while the legacy check
        // is on; only fields declared on the class itself are checked.
        if (shallCheckLegacy) {
            Class<?> viewModelClass = viewModel.getClass();
            Field[] declaredFields = viewModelClass.getDeclaredFields();
            for (Field declaredField : declaredFields) {
                if (declaredField.getAnnotation(Wire.class) != null) {
                    throw new UiException("@Wire is not supported in Client MVVM (" + viewModelClass.getName() + "."
                            + declaredField.getName() + ")");
                }
            }
        }
        _binder = initBinder(_evalx, comp);

        // A proxy is created only for a separate view model, not when the composer is its own view
        // model.
        if (!this.equals(viewModel)) {//do some hookup
            Object vmProxy = null;
            //if it is flag as auto notify
            String enabled = Library.getProperty("org.zkoss.bind.viewModel.autoNotifyChange.enabled", "false");
            // The proxy is used when the library property enables auto notify globally or the view
            // model class has @AutoNotifyChange.
            if (Boolean.valueOf(enabled) || viewModel.getClass().getAnnotation(AutoNotifyChange.class) != null) {
                vmProxy = ProxyHelperEx.createViewModelProxy(viewModel);
            }

            if (vmProxy != null) {
                viewModel = vmProxy;
                // Replaces the attribute stored under the view model name, so expressions that
                // refer to the view model by name reach the proxy.
                comp.setAttribute((String) comp.getAttribute(VM_ID), vmProxy);
            }
        }

        //init ValidationMessages (after the init view model, the ValidationMessages may be used by view model)
        ValidationMessages vmsgs = initValidationMessages(_evalx, comp, _binder);

        //wireVariables with the instance variable of composer
        Selectors.wireVariables(comp, viewModel, //use the mixin view model object to do the wire variable convention
                Selectors.newVariableResolvers(BindUtils.getViewModelClass(viewModel), null));

        if (vmsgs != null) {//let binder know ValidationMessages, it is needed for save related operation
            _binder.setValidationMessages(vmsgs);
        }

        // The binder receives the final view model (the proxy, if any) and the parsed @init
        // arguments, which are null when there are none.
        _binder.init(comp, viewModel, getViewModelInitArgs(_evalx, comp));

        ConventionWires.wireController(comp, this);
    }

    private Map<String, Object> getViewModelInitArgs(BindEvaluatorX evalx, Component comp) {
        ComponentCtrl compCtrl = (ComponentCtrl) comp;

        //check the annotation
        Collection<Annotation> anncol = compCtrl.getAnnotations(VIEW_MODEL_ATTR, INIT_ANNO);
        if (anncol.size() == 0)
            return null;

        final Annotation ann = anncol.iterator().next();

        Map<String, String[]> attrs = ann.getAttributes();
        Map<String, String[]> args = null;
        Iterator<Map.Entry<String, String[]>> it = attrs.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String[]> entry = it.next();
            String tag = entry.getKey();
            String[] tagExpr = entry.getValue();
            if (VALUE_ANNO_ATTR.equals(tag)) {
                //skip here
            } else {
                if (args == null) {
                    args = new HashMap<String, String[]>();
                }
                args.put(tag, tagExpr);
            }
        }
        return args == null ? null : BindEvaluatorXUtil.parseArgs(_binder.getEvaluatorX(), args);
    }

    private ValidationMessages initValidationMessages(BindEvaluatorX evalx, Component comp, Binder binder) {
        ComponentCtrl compCtrl = (ComponentCtrl) comp;

        //check the annotation
        Annotation idanno = compCtrl.getAnnotation(VALIDATION_MESSAGES_ATTR, ID_ANNO);
        Annotation initanno = compCtrl.getAnnotation(VALIDATION_MESSAGES_ATTR, INIT_ANNO);
        Object vmessages = null;
        String vname = null;

        // Annotation checks run only when a DebuggerFactory is available.
        BindingAnnotationInfoChecker checker = getBindingAnnotationInfoChecker();
        if (checker != null) {
            checker.checkValidationMessages(comp);
        }

        if (idanno != null) {
            //1 find the name for later uses
            vname = (String) BindEvaluatorXUtil.eval(evalx, comp,
                    AnnotationUtil.testString(idanno.getAttributeValues(VALUE_ANNO_ATTR), idanno), String.class);
            if (Strings.isEmpty(vname))
                throw new UiException(MiscUtil.formatLocationMessage("name of ValidationMessages is empty", idanno));
        } else {
            return null;
        }
        if (initanno != null) {
            //2. find the the object
            vmessages = BindEvaluatorXUtil.eval(evalx, comp,
                    AnnotationUtil.testString(initanno.getAttributeValues(VALUE_ANNO_ATTR), initanno), Object.class);

            //check if it is a ValidationMessages or a class of ValidationMessages
            try {
                // A string is resolved to a class through the component's page and then
                // instantiated with its no-argument constructor.
                if (vmessages instanceof String) {
                    vmessages = comp.getPage().resolveClass((String) vmessages);
                }
                if (vmessages instanceof Class) {
                    vmessages = ((Class) vmessages).getDeclaredConstructor().newInstance();
                }
            } catch (Exception e) {
                throw UiException.Aide.wrap(e, MiscUtil.formatLocationMessage(e.getMessage(), initanno));
            }

            // Anything other than a ValidationMessages after resolution is an error, reported with
            // the annotation's location.
            if (!(vmessages instanceof ValidationMessages))
                throw new UiException(MiscUtil.formatLocationMessage(
                        "evaluated validationMessages is not a ValidationMessages is " + vmessages, initanno));
        } else {
            //use default implementation
            vmessages = new ValidationMessagesImpl();
        }

        //wrap validationMessages with our monitoring wrapper
        vmessages = new ValidationMessagesMonitor(this, (ValidationMessages) vmessages);

        //3. store to the UI component & store the name of it
        comp.setAttribute(vname, vmessages);
        // The name is stored under VALIDATION_MESSAGE_ID so renderProperties and the nested view
        // model reply can send it.
        comp.setAttribute(VALIDATION_MESSAGE_ID, vname);
        return (ValidationMessages) vmessages;
    }


    private BindingAnnotationInfoChecker getBindingAnnotationInfoChecker() {
        DebuggerFactory factory = DebuggerFactory.getInstance();
        // Returns null when no DebuggerFactory instance exists, so the callers skip the checks.
        return factory == null ? null : factory.getAnnotationInfoChecker();
    }

    private Object initViewModel(BindEvaluatorX evalx, Component comp) {
        ComponentCtrl compCtrl = (ComponentCtrl) comp;

        //check the annotation
        Annotation idanno = compCtrl.getAnnotation(VIEW_MODEL_ATTR, ID_ANNO);
        Annotation initanno = compCtrl.getAnnotation(VIEW_MODEL_ATTR, INIT_ANNO);
        String vmname = null;
        Object vm = null;

        BindingAnnotationInfoChecker checker = getBindingAnnotationInfoChecker();
        if (checker != null) {
            checker.checkViewModel(comp);
        }

        if (idanno == null && initanno == null) {
            //not defined, use mixin view model
            return viewModel;
        }

        if (idanno == null)
            throw new IllegalSyntaxException(
                    MiscUtil.formatLocationMessage("you have to use @id to assign the name of view model", comp));
        if (initanno == null)
            throw new IllegalSyntaxException(
                    MiscUtil.formatLocationMessage("you have to use @init to assign the view model", comp));

        //1 find the name for later use
        vmname = (String) BindEvaluatorXUtil.eval(evalx, comp,
                AnnotationUtil.testString(idanno.getAttributeValues(VALUE_ANNO_ATTR), idanno), String.class);

        //2 find the view model object
        vm = BindEvaluatorXUtil.eval(evalx, comp,
                AnnotationUtil.testString(initanno.getAttributeValues(VALUE_ANNO_ATTR), initanno), Object.class);

        //3. check the name not empty
        if (Strings.isEmpty(vmname))
            throw new UiException(MiscUtil.formatLocationMessage("name of view model is empty", idanno));

        //4. check if it is a view model or a class of view model
        try {
            if (vm instanceof String) {
                Page page = comp.getPage();
                // Resolving a class name needs the component's page; without one the error names
                // the unresolved class.
                if (page == null)
                    throw new UiException(MiscUtil.formatLocationMessage(
                            "can't find Page to resolve a view model class :'" + vm + "'", initanno));
                vm = comp.getPage().resolveClass((String) vm);
            }
            if (vm instanceof Class) {
                vm = ((Class) vm).getDeclaredConstructor().newInstance();
            }
        } catch (Exception e) {
            throw MiscUtil.mergeExceptionInfo(e, initanno);
        }

        checkViewModelObject(vm, vmname, initanno);
        //5. store the UI component
        comp.setAttribute(vmname, vm);
        comp.setAttribute(VM_ID, vmname);//remember the ID of VM, for auto binding
        return vm;
    }

    /**
     * Initializes an inner view model under the nested component.
     *
     * @param evalx  the bind evaluator to parse and evaluate
     * @param comp   the view component which contains
     * @param vmname the name of the view model
     * @param vm     the view model object
     */
    private Object initInnerViewModel(BindEvaluatorX evalx, Component comp, String vmname, Object vm) {
        try {
            if (vm instanceof String) {
                Page page = comp.getPage();
                if (page == null)
                    throw new UiException("can't find Page to resolve a view model class :'" + vm + "'");
                vm = comp.getPage().resolveClass((String) vm);
            }
            if (vm instanceof Class) {
                vm = ((Class) vm).getDeclaredConstructor().newInstance();
            }
        } catch (Exception e) {
            throw UiException.Aide.wrap(e);
        }

        checkViewModelObject(vm, vmname, null);
        //5. store the UI component
        comp.setAttribute(vmname, vm);
        comp.setAttribute(VM_ID, vmname);//remember the ID of VM, for auto binding
        return vm;
    }

    /**
     * A null view model is rejected; when an annotation is given, its location is added to the
     * message.
     */
    private void checkViewModelObject(Object vm, String vmname, Annotation initanno) {
        if (vm == null) {
            String vmNullExceptionMsg = "view model of '" + vmname + "' is null";
            if (initanno != null)
                vmNullExceptionMsg = MiscUtil.formatLocationMessage(vmNullExceptionMsg, initanno);
            throw new UiException(vmNullExceptionMsg);
        }
        if (vm.getClass().isPrimitive()) {
            String vmPrimitiveExceptionMsg = "view model '" + vmname + "' is a primitive type, is " + vm;
            if (initanno != null)
                vmPrimitiveExceptionMsg = MiscUtil.formatLocationMessage(vmPrimitiveExceptionMsg, initanno);
            throw new UiException(vmPrimitiveExceptionMsg);
        }
    }

    private ClientBinder initBinder(BindEvaluatorX evalx, Component comp) {
        ComponentCtrl compCtrl = (ComponentCtrl) comp;

        Annotation idanno = compCtrl.getAnnotation(BINDER_ATTR, ID_ANNO);
        Annotation initanno = compCtrl.getAnnotation(BINDER_ATTR, INIT_ANNO);
        Object binder = null;
        String bname = null;

        BindingAnnotationInfoChecker checker = getBindingAnnotationInfoChecker();
        if (checker != null) {
            checker.checkBinder(comp);
        }

        if (idanno != null) {
            //1 find the name for later use
            bname = (String) BindEvaluatorXUtil.eval(evalx, comp,
                    AnnotationUtil.testString(idanno.getAttributeValues(VALUE_ANNO_ATTR), idanno), String.class);

            //2. check the name not empty
            if (Strings.isEmpty(bname))
                throw new UiException(MiscUtil.formatLocationMessage("name of binder is empty", idanno));
        } else {
            bname = BINDER_ATTR;
        }
        if (initanno != null) {
            //3. find the the object
            binder = AnnotationUtil.testString(initanno.getAttributeValues(VALUE_ANNO_ATTR), initanno);

            String name = AnnotationUtil.testString(initanno.getAttributeValues(QUEUE_NAME_ANNO_ATTR), initanno);
            String scope = AnnotationUtil.testString(initanno.getAttributeValues(QUEUE_SCOPE_ANNO_ATTR), initanno);
            // Queue name and scope are expressions; when present, each must evaluate to a
            // non-blank string.
            if (name != null) {
                String expr = name;
                name = (String) BindEvaluatorXUtil.eval(evalx, comp, name, String.class);
                if (Strings.isBlank(name))
                    throw new UiException(MiscUtil.formatLocationMessage(
                            "evaluated queue name is empty, expression is " + expr, initanno));
            }
            if (scope != null) {
                String expr = scope;
                scope = (String) BindEvaluatorXUtil.eval(evalx, comp, scope, String.class);
                if (Strings.isBlank(scope))
                    throw new UiException(MiscUtil.formatLocationMessage(
                            "evaluated queue scope is empty, expression is " + expr, initanno));
            }

            if (binder != null) {
                binder = BindEvaluatorXUtil.eval(evalx, comp, (String) binder, Object.class);

                //4. check if it is a binder or a class of binder
                try {
                    if (binder instanceof String) {
                        binder = comp.getPage().resolveClass((String) binder);
                    }
                    if (binder instanceof Class) {
                        // A binder class must have a constructor that takes the queue name and
                        // queue scope as two strings.
                        binder = ((Class) binder).getDeclaredConstructor(String.class, String.class).newInstance(name,
                                scope);
                    }
                } catch (Exception e) {
                    throw UiException.Aide.wrap(e, e.getMessage());
                }

                // The resolved object must be a ClientBinder, otherwise a UiException with the
                // annotation location is thrown.
                if (!(binder instanceof ClientBinder)) {
                    throw new UiException(MiscUtil.formatLocationMessage(
                            "evaluated binder is not a binder is " + binder, initanno));
                }
            } else {
                binder = newClientBinder(name, scope);
            }
        } else {
            binder = newClientBinder(null, null);
        }

        //5. store the UI component
        comp.setAttribute(bname, binder);
        comp.setAttribute(BINDER_ID, bname);
        return (ClientBinder) binder;
    }

    private ClientBinder newClientBinder(String name, String scope) {
        // A library property can name another ClientBinder class, created through the thread's
        // class loader with the same two string arguments; otherwise ClientBinderImpl is used.
        final String clznm = Library.getProperty("org.zkoss.zephyrex.bind.ClientBinder.class");
        if (clznm != null)
            try {
                return (ClientBinder) Classes.newInstanceByThread(clznm, new Class[]{String.class, String.class},
                        new String[]{name, scope});
            } catch (Exception ex) {
                throw UiException.Aide.wrap(ex, "Can't initialize binder");
            }
        return new ClientBinderImpl(name, scope);
    }

    public boolean doCatch(Throwable ex) throws Exception {
        //use default
        return false;
    }

    public void doFinally() throws Exception {
        //do nothing
    }

    /**
     * Only bind command requests are accepted; others return false so they are handled elsewhere.
     * The "cmd" data is split on "$__$", the first part selects the branch, and the full command
     * string is used as the reply key in Clients.sendClientCommand.
     */
    public boolean service(AuRequest request, boolean everError) {
        String cmd = request.getCommand();
        if (!(cmd.startsWith("onBindCommand$") || cmd.startsWith("onBindGlobalCommand$")
                || cmd.startsWith("onBindCommandUpload$")))
            return false;

        @SuppressWarnings("unchecked")
        Map<String, Object> data = request.getData();

        String command = data.get("cmd").toString();
        String[] vcmds = command.split("\\$__\\$");
        String vcmd = vcmds[0];

        if (UPDATE_BINDING_CMD.equals(vcmd)) {
            // The property update request: the pojo carries the bean uid, "prop" and "value";
            // value is removed so the remaining pojo can later be merged into the bean.
            Map<String, Object> args = (Map<String, Object>) data.get("args");
            Map pojo = (Map) args.get(UPDATE_BINDING_DATA);
            Object bean = idMappings.get(pojo.get(BEAN_UID));
            Object value = pojo.remove("value");
            String converterExpr = (String) args.get("cv");
            boolean isConverted = false;
            boolean isValid = false;
            // A converter expression in "cv" is applied first with coerceToBean, on the component
            // named by "uuid" and with the "cvp" parameters.
            if (converterExpr != null) {
                String uuid = (String) args.get("uuid");
                Component target = view.getDesktop().getComponentByUuidIfAny(uuid);
                value = doConvertCoerceToBean(value, target, converterExpr, (Map<String, String>) args.get("cvp"));
                isConverted = true;
            }
            // A known bean is updated directly; an unknown uid falls through to the expression
            // branch further down.
            if (bean != null) {
                Object prop = pojo.remove("prop");
                Map validatorData = (Map) args.get(VALIDATE_BINDING_DATA);
                // Validation runs before any write; an invalid value is answered with false and
                // leaves the bean unchanged.
                if (validatorData != null) { // contains validator data
                    Map validatorProperty = (Map) args.get(VALIDATE_BINDING_PROPERTY);
                    Component comp = view.getDesktop()
                            .getComponentByUuidIfAny((String) validatorProperty.get("uuid"));
                    isValid = doValidate(validatorData, validatorProperty, bean, comp, (String) prop, value,
                            isConverted);
                    if (!isValid) {
                        Clients.sendClientCommand(this.view, command, isValid);
                        return true;
                    }
                }

                // An array prop is a path of keys into nested maps; for example, ["a","b"] on a
                // map bean puts the value under "b" of bean.get("a"). Non-map steps do not advance
                // the target, and the new value is echoed to the client.
                if (prop instanceof JSONArray) {
                    // place the update to the corresponding place of the map via index array
                    JSONArray indexArray = (JSONArray) prop;
                    Object targetObj = bean;

                    int size = indexArray.size();
                    for (int i = 0; i < size; i++) {
                        Object index = indexArray.get(i);
                        boolean isLast = i == size - 1;
                        if (targetObj instanceof Map) {
                            if (isLast) {
                                ((Map) targetObj).put(index, value);
                                break;
                            }
                            targetObj = ((Map) targetObj).get(index);
                        }
                    }

                    Clients.sendClientCommand(this.view, command, value);
                    return true;

                } else {
                    String propStr = (String) prop;

                    Method setterMethod = null;
                    Method[] methods = bean.getClass().getMethods();

                    // The setter is the first public method named "set" plus the capitalized prop
                    // with one parameter; prop "name" gives setName. prop must be non-empty.
                    String setterMethodName = "set" + Character.toUpperCase(propStr.charAt(0))
                            + propStr.substring(1);
                    for (Method m : methods) {
                        if (setterMethodName.equals(m.getName()) && m.getParameterCount() == 1) {
                            setterMethod = m;
                            break;
                        }
                    }

                    boolean isNotifyDisabled = false;
                    NotifyChange annt = null;

                    if (setterMethod != null) {
                        annt = ViewModelAnnotationResolvers.getAnnotation(setterMethod, NotifyChange.class);
                        NotifyChangeDisabled anntdis = ViewModelAnnotationResolvers.getAnnotation(setterMethod,
                                NotifyChangeDisabled.class);
                        SmartNotifyChange sannt = ViewModelAnnotationResolvers.getAnnotation(setterMethod,
                                SmartNotifyChange.class);
                        // Combining NotifyChange or SmartNotifyChange with NotifyChangeDisabled on
                        // the setter is rejected.
                        if (annt != null && anntdis != null) {
                            throw new UiException(
                                    "don't use " + NotifyChange.class + " with " + NotifyChangeDisabled.class + ", choose only one");
                        }
                        if (sannt != null && anntdis != null) {
                            throw new UiException(
                                    "don't use " + SmartNotifyChange.class + " with " + NotifyChangeDisabled.class + ", choose only one");
                        }

                        isNotifyDisabled = setterMethod.getAnnotation(NotifyChangeDisabled.class) != null;

                        // check if the value is null and the numeric property
                        if (value == null && Classes.isNumeric(setterMethod.getParameterTypes()[0], false)) {
                            value = 0;
                        }
                    }

                    boolean updateBySetter = false;
                    // A JSON object with the uid of a known bean is merged into that existing
                    // instance with Jackson, and the instance is passed to the setter. An
                    // IllegalArgumentException leaves updateBySetter false, so the pojo merge
                    // below runs.
                    if (value instanceof JSONObject) {
                        // if the value is a bean, use the orginal instance for reader
                        String valueBeanUid = (String) ((JSONObject) value).get(BEAN_UID);
                        if (valueBeanUid != null) {
                            Object valueBean = idMappings.get(valueBeanUid);
                            if (valueBean != null) {
                                ObjectReader valueObjectReader = ObjectMappers.SETTER_OBJECT_MAPPER
                                        .readerForUpdating(valueBean);
                                Object valueObj = null;
                                try {
                                    valueObj = valueObjectReader.readValue(JSONValue.toJSONString(value));
                                    if (setterMethod != null) {
                                        setterMethod.invoke(bean, valueObj);
                                        updateBySetter = true;
                                    }
                                } catch (IllegalArgumentException e) {
                                    // just ignore
                                } catch (Exception e) {
                                    throw new UiException("Fail to update the bean, " + e.getMessage());
                                }
                            }
                        }
                    } else if (setterMethod != null) {
                        // A plain value goes straight to the setter; an IllegalArgumentException,
                        // for example from a type mismatch, falls back to the Jackson merge.
                        try {
                            setterMethod.invoke(bean, value);
                            updateBySetter = true;
                        } catch (IllegalArgumentException e) {
                            // just ignore
                        } catch (Exception e) {
                            throw new UiException("Fail to update the bean, " + e.getMessage());
                        }
                    }

                    // Without a successful setter call, prop and value are put back into the pojo
                    // and Jackson merges it into the bean; a Date is sent as its millisecond time.
                    if (!updateBySetter) {
                        if (value instanceof Date) { // convert Date to milliseconds before encoding
                            value = ((Date) value).getTime();
                        }
                        pojo.put(prop, value);
                        // use the orginal instance for reader
                        String encoded = JSONValue.toJSONString(pojo);
                        try {
                            ObjectReader objectReader = ObjectMappers.SETTER_OBJECT_MAPPER.readerForUpdating(bean);
                            objectReader.readValue(encoded);
                        } catch (JsonProcessingException e) {
                            throw new UiException("Fail to update the bean", e);
                        }
                    }

                    // With @NotifyChange values, every property that BindELContext derives from
                    // the setter gets a PropertyChangeEvent on the binder's event queue. Otherwise
                    // the client gets the converted value back, or true when validation passed;
                    // with neither, no reply is sent here.
                    if (!isNotifyDisabled) {
                        if (annt != null && annt.value().length != 0) { // publish the property changes to the binder's queue
                            boolean isReloadMode = true;
                            BindContext bindContext = BindContextUtil.newBindContext(_binder, null, isReloadMode, null,
                                    this.view, null);
                            Set<Property> notifys = BindELContext.getNotifys(setterMethod, bean, null, null,
                                    bindContext);
                            for (Property notifyProp : notifys) {
                                EventQueue<Event> queue = EventQueues.lookup(_binder.getQueueName(),
                                        _binder.getQueueScope(), true);
                                queue.publish(
                                        new PropertyChangeEvent(this.view, notifyProp.getBase(), notifyProp.getProperty()));
                            }
                        } else {
                            if (isConverted) { // send the converted value back
                                try {
                                    Clients.sendClientCommand(this.view, command,
                                            new JavaScriptValue(writeValueAsString(value)));
                                } catch (JsonProcessingException e) {
                                    log.error("Unable to write convertted value into json, " + e.getMessage());
                                }
                            } else if (isValid) {
                                Clients.sendClientCommand(this.view, command, true);
                            }
                        }
                        // Properties recorded as depending on this one are also notified, unless
                        // the setter has NotifyChangeDisabled.
                        notifyDependsOn(bean, (String) pojo.get(BEAN_UID), propStr);
                    }
                    return true;
                }

            } else {
                // For an unknown bean, the "ex" expression is evaluated on the root view; the
                // value is written and echoed only when it differs from the current value, so an
                // equal value gets no reply.
                String expr = (String) args.get("ex");
                if (expr != null) {
                    BindContext bindContext = BindContextUtil.newBindContext(_binder, null, false, null, this.view,
                            null);
                    ExpressionX expressionX = _evalx.parseExpressionX(null, expr, Object.class);
                    Object oldVal = _evalx.getValue(bindContext, this.view, expressionX);
                    if (!Objects.equals(oldVal, value)) {
                        _evalx.setValue(bindContext, this.view, expressionX, value);
                        // send the value back to the client
                        Clients.sendClientCommand(this.view, command, new JavaScriptValue(JSONValue.toJSONString(value)));
                    }
                }
            }
        } else if (VALIDATE_BINDING_CMD.equals(vcmd)) {
            Map<String, Object> args = (Map<String, Object>) data.get("args");
            Map validatorData = (Map) args.get(VALIDATE_BINDING_DATA);
            Map validatorProperty = (Map) args.get(VALIDATE_BINDING_PROPERTY);
            // Validation-only request: the bean must be known, the value is converted first when
            // "cv" is given, and the client always gets the validity result.
            Object bean = idMappings.get(validatorProperty.get(BEAN_UID));
            if (bean == null) {
                throw new NullPointerException("Bean is null [" + validatorProperty.get(BEAN_UID) + "]");
            }
            String converterExpr = (String) args.get("cv");
            Object value = validatorProperty.get("value");
            Component comp = view.getDesktop().getComponentByUuidIfAny((String) validatorProperty.get("uuid"));
            boolean isConverted = false;
            if (converterExpr != null) {
                value = doConvertCoerceToBean(value, comp, converterExpr, (Map<String, String>) args.get("cvp"));
                isConverted = true;
            }
            boolean isValid = doValidate(validatorData, validatorProperty, bean, comp,
                    (String) validatorProperty.get("prop"), value, isConverted);
            Clients.sendClientCommand(this.view, command, isValid);
        } else if (REMOTE_EL_CMD.equals(vcmd)) {
            // Remote EL: "el" is required. Without both loop variable names, the expression is
            // evaluated against the component named by "uuid".
            Map<String, Object> elData = (Map<String, Object>) data.get("args");
            String expression = (String) elData.get("el");
            if (expression == null) {
                throw new NullPointerException("Expression is null");
            }
            Object result;
            String eachName = (String) elData.get("$eachName$");
            String forEachStatusName = (String) elData.get("$forEachStatusName$");
            if (Strings.isEmpty(eachName) || Strings.isEmpty(forEachStatusName)) {
                Component comp = view.getDesktop().getComponentByUuidIfAny((String) elData.get("uuid"));
                result = evalExpression(comp, expression);
            } else {
                // With loop names, the client's status object is set temporarily on the root view
                // under the two names, with its "current" entry copied to "each", and the
                // expression is evaluated there; finally restores the earlier attributes or
                // removes them when there were none.
                Object oldEach = view.getAttribute(eachName);
                Object oldForEachStatus = view.getAttribute(forEachStatusName);
                try {
                    JSONObject forEachStatus = (JSONObject) elData.get("$forEachStatus$");
                    JSONObject each = (JSONObject) forEachStatus.get("current");
                    forEachStatus.put("each", each);
                    view.setAttribute(eachName, each);
                    view.setAttribute(forEachStatusName, forEachStatus);
                    result = evalExpression(view, expression);
                } finally {
                    if (oldEach != null)
                        view.setAttribute(eachName, oldEach);
                    else
                        view.removeAttribute(eachName);
                    if (oldForEachStatus != null)
                        view.setAttribute(forEachStatusName, oldForEachStatus);
                    else
                        view.removeAttribute(forEachStatusName);
                }
            }

            Clients.sendClientCommand(this.view, command, result);
        } else if (REMOTE_CONVERTER_CMD.equals(vcmd)) {
            Map<String, Object> args = (Map<String, Object>) data.get("args");
            String converterExpr = (String) args.get("cv");
            Object value = args.get("value");
            Object result;
            // For the toString converter, the value is a bean uid and the reply is the bean's
            // toString(); an unknown uid throws.
            if (TO_STRING_CONVERTER.equals(converterExpr)) { // optimize the to string command
                Object beanUid = value;
                Object bean = idMappings.get(value);
                if (bean == null) {
                    throw new NullPointerException("Bean is null [" + beanUid + "]");
                }
                result = bean.toString();
            } else {
                String uuid = (String) args.get("uuid");
                Component target = view.getDesktop().getComponentByUuidIfAny(uuid);
                Converter converter = findConverter(target, converterExpr);
                // A JSON value is either a wrapped typed value, marked by WRAPPED_TYPE, or bean
                // JSON with a uid.
                if (value instanceof JSONObject) { // a wrapped value or a bean
                    String type = (String) ((JSONObject) value).get(WRAPPED_TYPE); // get the type to coerce it back to
                    // the same type
                    if (!Strings.isEmpty(type)) { // it is a wrapped type
                        Object nValue = ((JSONObject) value).get(WRAPPED_RAW_VALUE);
                        if (nValue != null) {
                            String sValue = nValue.toString();
                            // The date tags read the raw value as epoch milliseconds: "date" gives
                            // a Date, the local variants convert through Timestamp in the JVM
                            // default zone, and the zoned variant uses the current ZK time zone.
                            // Unknown tags leave the JSON object unchanged.
                            if (type.startsWith(Date.class.getSimpleName().toLowerCase())) { // Date type
                                long time = Long.parseLong(sValue);
                                if (Date.class.getSimpleName().toLowerCase().equals(type)) {
                                    value = new Date(time);
                                } else if (Date.class.getSimpleName().toLowerCase()
                                        .concat(LOCAL_DATE_POSTFIX).equals(type)) {
                                    value = new Timestamp(time).toLocalDateTime().toLocalDate();
                                } else if (Date.class.getSimpleName().toLowerCase()
                                        .concat(LOCAL_DATE_TIME_POSTFIX).equals(type)) {
                                    value = new Timestamp(time).toLocalDateTime();
                                } else if (Date.class.getSimpleName().toLowerCase()
                                        .concat(LOCAL_TIME_POSTFIX).equals(type)) {
                                    value = new Timestamp(time).toLocalDateTime().toLocalTime();
                                } else if (Date.class.getSimpleName().toLowerCase()
                                        .concat(ZONED_DATE_TIME).equals(type)) {
                                    value = new Timestamp(time).toInstant().atZone(
                                            ZoneId.of(TimeZones.getCurrent().getID()));
                                }
                            } else if (Double.class.getSimpleName().toLowerCase().equals(type)) { // Double
                                value = Double.parseDouble(sValue);
                            } else if (Float.class.getSimpleName().toLowerCase().equals(type)) {
                                value = Float.parseFloat(sValue);
                            }
                        } else {
                            // A wrapped value without a raw part becomes null.
                            value = null;
                        }
                    } else {
                        // Bean JSON is read into a new instance of the mapped bean's class, so the
                        // mapped instance itself is not modified.
                        String beanUid = (String) ((JSONObject) value).get(BEAN_UID);
                        Object bean = beanUid != null ? idMappings.get(beanUid) : null;
                        if (bean == null) {
                            throw new NullPointerException("Bean is null, fail to coerce [" + beanUid + "]");
                        }
                        try {
                            value = ObjectMappers.SETTER_OBJECT_MAPPER.readValue(JSONValue.toJSONString(value),
                                    bean.getClass());
                        } catch (JsonProcessingException e) {
                            throw new OperationException("Unable to write to bean, ", e);
                        }
                    }
                }
                result = converter.coerceToUi(value, target,
                        prepareConverterContext(target, (Map<String, String>) args.get("cvp")));
            }
            // A converter result of Converter.IGNORED_VALUE gets no reply.
            if (result != Converter.IGNORED_VALUE)
                Clients.sendClientCommand(this.view, command, result);
        } else if (FORM_SAVE_CMD.equals(vcmd)) {
            Map<String, Object> args = (Map<String, Object>) data.get("args");
            JSONArray formDirtyFields = (JSONArray) args.get(UPDATE_BINDING_DATA);
            JSONObject formJSONObject = (JSONObject) args.get("form");
            Map validatorData = (Map) args.get(VALIDATE_BINDING_DATA);
            // Removing every "$$" from the form's uid gives the uid of the bean the form edits;
            // that bean must exist.
            String formBeanUid = (String) formJSONObject.get(BEAN_UID);
            String originBeanUid = formBeanUid.replace("$$", "");
            Object originBeanObject = getCachedBeanById(originBeanUid);
            if (originBeanObject == null) {
                throw new NullPointerException("Bean is null [" + formBeanUid + "]");
            }
            // With validator data, a fresh copy of the bean built from the form JSON is validated
            // as a whole, with property "."; the client always gets the result, and an invalid
            // form stops before any field is written.
            if (validatorData != null) { // contains validator data
                Object form = null;
                try {
                    form = ObjectMappers.SETTER_OBJECT_MAPPER.readValue(JSONValue.toJSONString(formJSONObject),
                            originBeanObject.getClass());
                } catch (JsonProcessingException e) {
                    throw new OperationException("Unable to write to bean, ", e);
                }
                Map validatorProperty = (Map) args.get(VALIDATE_BINDING_PROPERTY);
                Object finalForm = form;
                boolean isValid = _binder.doValidate(view, new ClientSaveFormBindingImpl(_binder, this.view, "form",
                        new Property() {

                    @Override
                    public Object getBase() {
                        return finalForm;
                    }

                    @Override
                    public Object getValue() {
                        return finalForm;
                    }

                    @Override
                    public String getProperty() {
                        return ".";
                    }

                }, (String) ((List) validatorData.remove("value")).get(0), validatorData, formJSONObject));
                Clients.sendClientCommand(this.view, command, isValid);
                if (!isValid) {
                    return true;
                }
            }
            // Each dirty field names its own bean uid, which has every "$$" removed. Its prop and
            // value are merged into that bean with Jackson; fields with unknown uids are skipped.
            for (Object dirtyField : formDirtyFields) {
                JSONObject field = (JSONObject) dirtyField;
                String fieldBeanUid = ((String) field.remove(BEAN_UID)).replace("$$", "");
                String fieldProp = (String) field.remove("prop");
                Object fieldValue = field.remove("value");
                Object fieldBeanObject = getCachedBeanById(fieldBeanUid);
                if (fieldBeanObject != null) {
                    field.put(fieldProp, fieldValue);
                    String encoded = JSONValue.toJSONString(field);
                    try {
                        ObjectReader objectReader = ObjectMappers.SETTER_OBJECT_MAPPER.readerForUpdating(fieldBeanObject);
                        objectReader.readValue(encoded);
                    } catch (JsonProcessingException e) {
                        throw new UiException("Fail to update the bean, " + e.getMessage());
                    }
                }
            }
            // notifyChange for the whole form bean
            _binder.notifyChange(getCachedBeanById(originBeanUid), ".");
        } else if (CREATE_TEMPLATE_COMPONENTS.equals(vcmd)) {
            Map<String, Object> args = (Map<String, Object>) data.get("args");
            String uri = (String) args.get("uri");
            // A query string on the uri is split off and passed as execution arguments while the
            // page definition is initialized.
            int queryStart = uri.indexOf('?');
            String queryString = null;
            if (queryStart >= 0) {
                queryString = uri.substring(queryStart + 1);
                uri = uri.substring(0, queryStart);
            }
            Map<String, String> map = Maps.parse(null, queryString, '&', '=', false);
            Map<Object, Object> arg = new HashMap<Object, Object>();
            arg.putAll(map);

            Execution exec = Executions.getCurrent();
            WebApp wapp = exec.getDesktop().getWebApp();

            uri = ZkFns.toAbsoluteURI(uri, false);
            PageDefinition pageDefinition = null;
            try {
                pageDefinition = new Parser(wapp, PageDefinitions.getLocator(wapp, uri)).parse(wapp.getResource(uri),
                        uri);
            } catch (Exception e) {
                throw SystemException.Aide.wrap(e);
            }

            // The page is parsed and initialized on a temporary VolatilePage so the bindings can
            // be collected without creating a real page.
            Page fakePage = new VolatilePage(pageDefinition);
            ((PageCtrl) fakePage).preInit();
            pageDefinition.preInit(fakePage);
            NoDOM dummy = new NoDOM();
            String result = "";
            exec.pushArg(arg);
            try {
                // trick the client bind composer to trigger bindings so we can get the meta data of that page
                pageDefinition.init(fakePage, false);

                // move the page's children into a template
                TemplateInfo templateInfo = new TemplateInfo(null, "", null, null, null);
                List<NodeInfo> children = pageDefinition.getChildren();
                NodeInfo root = pageDefinition;
                int size = children.size();
                // A single zk root element is unwrapped so its children become the template
                // content.
                if (size == 1 && children.get(0) instanceof ZkInfo) { // use the children of a single zk root
                    root = children.get(0);
                    children = root.getChildren();
                    size = children.size();
                }
                NodeInfo[] zkInfoChildrenArr = new NodeInfo[size];
                // Children are removed from the end so earlier indexes stay valid, while the array
                // keeps the original order.
                for (int i = size - 1; i >= 0; i--) {
                    NodeInfo zkInfoChild = children.get(i);
                    root.removeChild(zkInfoChild);
                    zkInfoChildrenArr[i] = zkInfoChild;
                }
                children = Arrays.asList(zkInfoChildrenArr);
                for (NodeInfo nodeInfo : children) {
                    templateInfo.appendChild(nodeInfo);
                }
                // Marks the real page in this execution as having this client binder while the
                // template is processed.
                exec.setAttribute(view.getPage().getUuid() + "$HAS_CLIENT_BINDER$", this);
                Template template = new TemplateImpl(templateInfo);
                dummy.setTemplate("", template);
                // The placeholder is attached to the real page only for binding traversal and
                // rendering; finally detaches it, destroys the temporary page and pops the
                // arguments.
                dummy.setPage(view.getPage());

                // trigger bindings
                traverseComponentBindings(dummy);

                StringWriter out = new StringWriter(8192);
                try {
                    ((ComponentCtrl) dummy).redraw(out);
                } catch (IOException e) {
                    if (log.isErrorEnabled()) {
                        log.error("", e);
                    }
                }
                result = out.toString();
            } finally {
                dummy.setPage(null);
                ((PageCtrl) fakePage).destroy();
                exec.popArg();
            }
            // The rendered output is sent back as a raw JavaScript value.
            Clients.sendClientCommand(this.view, command, new JavaScriptValue(result));
        } else if (CREATE_VIEWMODEL_COMMAND.equals(vcmd)) {
            Map<String, Object> args = (Map<String, Object>) data.get("args");
            String compId = (String) args.get("compId");
            // A hidden placeholder under the root hosts the new view model; the optional execution
            // arguments are visible only during its composition.
            NoDOM dummy = new NoDOM();
            dummy.setVisible(false);
            dummy.setParent(view);
            JSONObject execArgs = (JSONObject) args.get("execArgs");
            if (execArgs != null) {
                Executions.getCurrent().pushArg(execArgs);
            }
            String vmId = (String) args.get("vmId");
            Object vmInfo = args.get("vm");
            // A JSON view model descriptor is resolved by its uid to a known bean; other values go
            // to initInnerViewModel as a class or class name.
            if (vmInfo instanceof JSONObject) {
                JSONObject vmInfoObject = (JSONObject) vmInfo;
                vmInfo = idMappings.get(vmInfoObject.get(BEAN_UID));
            }
            // The nested composer runs in client-widget-only mode and is composed on the
            // placeholder; its doAfterCompose makes it the placeholder's AuService, so later
            // requests for that subtree go to it.
            ClientBindComposer<Component> newClientBindComposer = new ClientBindComposer<Component>(true);
            try {
                newClientBindComposer.doBeforeComposeChildren0(dummy, initInnerViewModel(_evalx, dummy, vmId, vmInfo));
                // process the binding in the dummy component
                newClientBindComposer.doAfterCompose(dummy);
            } catch (Exception e1) {
                throw new UiException(e1);
            } finally {
                if (execArgs != null)
                    Executions.getCurrent().popArg();
            }
            Object viewModel = newClientBindComposer.getViewModel();
            JavaScriptValue vmObject = null;
            try {
                // Serialized with the nested composer's own mapper; the reply holds the view model
                // under its name, the placeholder uuid and, if any, the validation messages name.
                vmObject = new JavaScriptValue(
                        viewModel instanceof ClientBindComposer ? "{}" : newClientBindComposer.writeValueAsString(viewModel));
            } catch (JsonProcessingException e1) {
                throw new UiException(e1);
            }
            Map<String, Object> newViewModelProps = new HashMap<String, Object>();
            newViewModelProps.put("vm", Maps.of(new Object[]{newClientBindComposer.view.getAttribute(VM_ID), vmObject}));
            String vname = (String) dummy.getAttribute(VALIDATION_MESSAGE_ID);
            newViewModelProps.put("uuid", dummy.getUuid());
            if (vname != null)
                newViewModelProps.put("vmsg", vname);
            Clients.sendClientCommand(this.view, command, newViewModelProps);
        } else if (ON_DATA_LOADING.equals(vcmd)) {
            Map<String, Object> args = (Map<String, Object>) data.get("args");
            String modelUid = (String) args.get("model");
            Object model = getCachedBeanById(modelUid);
            if (model != null) {
                // offset and limit must arrive as integers; limit becomes the model's RoD size
                // before the slice starting at offset is built, and an unknown model uid gets no
                // reply.
                int offset = (int) args.get("offset");
                int limit = (int) args.get("limit");

                // cache the rod size
                this.modelRodSizeMap.put(model, limit);
                Object loadingModel = getPartialFromModel(model, offset);
                try {
                    Clients.sendClientCommand(this.view, command, new JavaScriptValue(writeValueAsString(loadingModel)));
                } catch (JsonProcessingException e) {
                    log.error("Unable to write ListModel, " + e.getMessage());
                }
            }
        } else {
            // Commands allowed from the client are the names in @ToServerCommand on the view model
            // class plus the binder's match-media keys; "*" allows any name.
            ToServerCommand ccmd = ViewModelAnnotationResolvers.getAnnotation(BindUtils.getViewModelClass(viewModel),
                    ToServerCommand.class);
            List<String> allowedCommands = new ArrayList<String>();
            if (ccmd != null) {
                allowedCommands.addAll(Arrays.asList(ccmd.value()));
            }
            Map<String, Method> mmv = _binder.getMatchMediaValue();
            if (!mmv.isEmpty()) {
                allowedCommands.addAll(mmv.keySet());
            }
            if (cmd.startsWith("onBindCommand$")) {
                // A plain command without a "$__$" suffix must be allowed, otherwise service
                // returns false.
                if (vcmds.length == 1) {
                    if (allowedCommands.contains("*") || allowedCommands.contains(vcmd)) {
                        _binder.sendCommand(vcmd, (Map<String, Object>) data.get("args"));
                    } else {
                        return false;
                    }
                } else {
                    Map<String, Object> args = (Map<String, Object>) data.get("args");
                    _binder.sendCommand(vcmd, args);
                }
            } else if (cmd.startsWith("onBindGlobalCommand$")) {
                BindUtils.postGlobalCommand(_binder.getQueueName(), _binder.getQueueScope(), vcmd,
                        (Map<String, Object>) data.get("args"));
            } else if (cmd.startsWith("onBindCommandUpload$")) {
                _binder.sendCommand(vcmd,
                        Collections.singletonMap("$ZKCLIENTUPLOADINFO$",
                                UploadEvent.getUploadEvent(vcmd, request.getComponent(), request)));
            }
            // Every dispatched command, global command or upload is answered with null so the
            // client's request completes.
            Clients.sendClientCommand(this.view, command, null); // nothing needs to be returned to client.
        }
        return true;
    }

    private Object evalExpression(Component target, String expression) {
        // Each call builds a new bind context for the root view and evaluates the expression with
        // the target component as the base.
        return _evalx.getValue(BindContextUtil.newBindContext(_binder, null, false, null, view, null), target,
                _evalx.parseExpressionX(null, expression, Object.class));
    }

    private Map<String, String[]> parseConverter(Component comp, String propName) {
        Collection<Annotation> annos = ((ComponentCtrl) comp).getAnnotations(propName, "converter");
        if (annos.size() == 0)
            return null;
        if (annos.size() > 1)
            throw new IllegalSyntaxException(
                    MiscUtil.formatLocationMessage("Allow only one converter for " + propName + " of " + comp, comp));

        Annotation ann = annos.iterator().next();
        String expr = null;
        Iterator<Map.Entry<String, String[]>> it = ann.getAttributes().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String[]> entry = it.next();
            String tag = entry.getKey();
            String[] tagExpr = entry.getValue();
            if ("value".equals(tag)) {
                expr = AnnotationUtil.testString(tagExpr, ann);
            }
        }
        if (Strings.isBlank(expr))
            throw new IllegalSyntaxException(MiscUtil.formatLocationMessage(
                    "value of converter is empty, check " + propName + " of " + comp, comp));
        return annos.iterator().next().getAttributes();
    }

    /**
     * The expression may yield a Converter, used directly, or a name looked up in the registered
     * converters and then in SystemConverters. For example, "'x'" gives the name x; any other
     * result type throws a ClassCastException.
     */
    private Converter findConverter(Component target, String expr) {
        Object converterObj = evalExpression(target, expr);
        Converter converter;
        if (converterObj instanceof Converter) {
            converter = (Converter) converterObj;
        } else if (converterObj instanceof String) {
            String converterName = (String) converterObj;
            converter = _converters.get(converterName);
            if (converter == null) {
                converter = SystemConverters.get(converterName);
            }
            if (converter == null) {
                throw new UiException("Cannot find converter: " + converterName);
            }
        } else {
            throw new ClassCastException(
                    "result of expression '" + expr + "' is not a Converter, is " + converterObj);
        }
        return converter;
    }

    /**
     * Each client parameter value is an expression evaluated against the target, so {p: "vm.a"}
     * gives p the current value of vm.a. The returned context exposes only these arguments;
     * paramsFromClient must not be null.
     */
    private BindContext prepareConverterContext(Component target, Map<String, String> paramsFromClient) {
        final Map<String, Object> converterArgs = new HashMap<String, Object>();
        for (Map.Entry<String, String> paramExpr : paramsFromClient.entrySet()) {
            converterArgs.put(paramExpr.getKey(), evalExpression(target, paramExpr.getValue()));
        }
        return new BindContextImpl(null, null, false, null, target, null) {
            public Map<String, Object> getConverterArgs() {
                return converterArgs;
            }

            public Object getConverterArg(String key) {
                return converterArgs.get(key);
            }
        };
    }

    /**
     * apply converter to origin value
     *
     * @param origin         the original value
     * @param comp           the original value related component
     * @param converterExpr  the converter expression
     * @param converterParams the arguments to be used for the converter
     * @return the value after coercing to bean, which may be the same of origin
     * value.
     */
    private Object doConvertCoerceToBean(Object origin, Component comp, String converterExpr,
                                         Map<String, String> converterParams) {
        // Without a converter expression the original value is returned unchanged.
        Object value = origin;
        if (converterExpr != null) {
            Converter converter = findConverter(comp, converterExpr);
            value = converter.coerceToBean(origin, comp, prepareConverterContext(comp, converterParams));
        }
        return value;
    }

    /**
     * Try to get property type and convert it
     *
     * @param bean the bean property owner
     * @param prop the property name of the bean
     * @param value the value that is not converted
     * @return the value coerced to the setter's parameter type
     */
    private Object coerceToBeanProp(Object bean, String prop, Object value) {
        // Uses the first public method named set plus the capitalized prop, whatever its parameter
        // count. It coerces unless the value's class is the parameter type or a supertype of it;
        // for example, a Long for an int parameter goes through Classes.coerce(int.class, value).
        // A null value or a missing setter returns the value unchanged.
        if (value != null) {
            Method[] methods = bean.getClass().getMethods();
            String targetMethodName = "set" + Character.toUpperCase(prop.charAt(0)) + prop.substring(1);

            for (Method method : methods) {
                if (method.getName().equals(targetMethodName)) {
                    Class targetClz = method.getParameterTypes()[0];
                    if (!(value.getClass().isAssignableFrom(targetClz))) {
                        value = Classes.coerce(targetClz, value);
                    }
                    return value;
                }
            }
        }
        return value;
    }

    /**
     * validate values of bean for binding including the converted value and the validators
     * under the same binding
     *
     * @param validatorData
     * @param validatorProperty
     * @param bean the bean property owner
     * @param comp the bean related component
     * @param prop the property name of the bean
     * @param value the converted value if it's converted
     * @param isConverted if it's already converted, don't do type check
     * @return whether the value is valid
     */
    private boolean doValidate(Map<String, Object> validatorData, Map<String, Object> validatorProperty,
                               Object bean, Component comp, String prop, Object value, boolean isConverted) {
        // A converted value already has the bean's type, so only an unconverted one is coerced.
        if (!isConverted) {
            value = coerceToBeanProp(bean, prop, value);
        }

        // Other properties sent by the client become extra Property objects, each coerced to its
        // own bean's setter type, for validators that check several fields.
        JSONArray clientProperties = (JSONArray) validatorProperty.get("properties");
        Set<Property> properties = new HashSet<Property>();
        if (clientProperties != null) {
            for (Object clientProperty : clientProperties) {
                JSONObject clientProp = (JSONObject) clientProperty;
                Object propBean = idMappings.get(clientProp.get(BEAN_UID));
                String propStr = (String) clientProp.get("prop");

                Object finalValue = coerceToBeanProp(propBean, propStr, clientProp.get("value"));
                Property property = new Property() {
                    @Override
                    public String getProperty() {
                        return propStr;
                    }

                    @Override
                    public Object getBase() {
                        return propBean;
                    }

                    @Override
                    public Object getValue() {
                        return finalValue;
                    }
                };
                properties.add(property);
            }
        }
        String field = (String) validatorProperty.get("field");
        Object finalValue = value;
        // The first element of validatorData's "value" list is the validator expression; removing
        // it leaves the remaining entries as validator arguments, and it also changes the caller's
        // map.
        return _binder.doValidate(comp, new ClientSavePropertyBindingImpl(_binder, comp, field, new Property() {

            @Override
            public Object getBase() {
                return bean;
            }

            @Override
            public Object getValue() {
                return finalValue;
            }

            @Override
            public String getProperty() {
                return prop;
            }
        }, (String) ((List) validatorData.remove("value")).get(0), validatorData, properties));
    }

    public String writeValueAsString(Object value) throws JsonProcessingException {
        // Uses the mapper created in doAfterCompose.
        return objectMapper.writeValueAsString(value);
    }

    /**
     * Notifies changes of the properties that depend on the given property of the bean,
     * at most once per property in the current execution.
     *
     * @param bean
     * @param beanUid
     * @param prop
     */
    public void notifyDependsOn(Object bean, String beanUid, String prop) {
        // A missing uid is replaced by the bean's identity hash in base 36; for example, a hash of
        // 35 gives "z".
        if (beanUid == null) {
            int hashCode = System.identityHashCode(bean);
            beanUid = Integer.toUnsignedString(hashCode, 36);
        }
        Map<String, Set<String>> dependsOnInfo = dependsOnMap.get(beanUid);

        Execution exec = Executions.getCurrent();
        String key = "org.zkoss.zephyrex.bind.dependson";
        // Keys of the form uid$property already handled are kept for the current execution; a
        // handled key returns at once, and each notified dependent is added.
        Set<String> dependsOnHandled = (Set<String>) exec.getAttribute(key);
        if (dependsOnHandled == null) {//check if it was already handled in this execution
            dependsOnHandled = new HashSet<>(1);
            exec.setAttribute(key, dependsOnHandled);
        } else if (dependsOnHandled.contains(beanUid + "$" + prop)) {
            return;
        }
        if (dependsOnInfo != null) {
            Set<String> infoSet = null;
            // "." or "*" means the whole bean changed, so the dependents of all its properties are
            // notified.
            if (".".equals(prop) || "*".equals(prop)) {
                infoSet = new HashSet<>();
                for (Map.Entry<String, Set<String>> entry : dependsOnInfo.entrySet()) {
                    infoSet.addAll(entry.getValue());
                }
            } else {
                infoSet = dependsOnInfo.get(prop);
            }
            if (infoSet != null) {
                for (String info : infoSet) {
                    _binder.notifyChange(bean, info);
                    dependsOnHandled.add(beanUid + "$" + info);
                }
            }
        }
    }

    /**
     * Wraps a TemplateInfo for the placeholder created for CREATE_TEMPLATE_COMPONENTS; only
     * getMeta returns data, and the other methods return null.
     */
    private static class TemplateImpl implements Template, TemplateCtrl, Serializable {
        private final TemplateInfo _tempInfo;

        private TemplateImpl(TemplateInfo tempInfo) {
            _tempInfo = tempInfo;
        }

        public Component[] create(Component parent, Component insertBefore, VariableResolver resolver,
                                  Composer composer) {
            return null;
        }

        public Map<String, Object> getParameters() {
            return null;
        }

        @Override
        public String getSrc() {
            return null;
        }

        @Override
        public TemplateInfo getMeta() {
            return _tempInfo;
        }
    }

    /**
     * The listener for listening the changes of list model and updating them
     * on client side.
     */
    private class ClientListDataListener implements ListDataListener {
        /**
         * The expression of the model.
         */
        private String _expr;
        /**
         * RoD page size; -1 means the whole model is sent.
         */
        private int _rodSize;

        public ClientListDataListener(String expr, int rodSize) {
            this._expr = expr;
            this._rodSize = rodSize;
        }

        @Override
        public void onChange(ListDataEvent event) {
            // Selection changes are ignored; all other changes resend the model's leading
            // elements.
            if (ListDataEvent.SELECTION_CHANGED != event.getType()) {
                try {
                    String vmExprPrefix = view.getAttribute(VM_ID) + ".";
                    String expr = _expr;
                    // The view model name prefix is removed, so an expression "vm.items" with view
                    // model name vm is sent as "items".
                    if (expr.startsWith(vmExprPrefix)) {
                        expr = expr.substring(vmExprPrefix.length());
                    }
                    ListModel model = event.getModel();
                    // With RoD size 50 and 120 elements, only the first 50 are sent.
                    int size = this._rodSize == -1 ? model.getSize() : Math.min(this._rodSize, model.getSize());
                    Object elements;
                    // A ListModelMap's entries are collected into a map; other models are sent as
                    // a list.
                    if (model instanceof ListModelMap) { // Map type
                        elements = new HashMap<>();
                        Map elementsMap = (HashMap) elements;
                        for (int i = 0; i < size; i++) {
                            Map.Entry entry = (Map.Entry) model.getElementAt(i);
                            elementsMap.put(entry.getKey(), entry.getValue());
                        }
                    } else { // collection or array type
                        elements = new ArrayList<>();
                        List elementsList = (List) elements;
                        for (int i = 0; i < size; i++) {
                            elementsList.add(model.getElementAt(i));
                        }
                    }
                    // Builds an object literal keyed by the shortened expression and calls
                    // update@vm on the root view's widget.
                    JavaScriptValue updatedListModel = new JavaScriptValue("{" + expr + ":" + writeValueAsString(elements) + "}");
                    //calling client method to update all component refer to it
                    Clients.response(new AuInvoke(view, "update@vm", new Object[]{expr, updatedListModel}));
                } catch (JsonProcessingException e) {
                    log.error("Unable to write ListModel, " + e.getMessage());
                }

            }
        }

    }

    /**
     * Get the partial data of model, starting at the given offset.
     *
     * @param model  the complete model from ViewModel property
     * @param offset record the start position of requested data
     * @return the partial data of the model, or the model itself if no rod size is known
     */
    public Object getPartialFromModel(Object model, int offset) {

        // use the ListModel if the model was converted to one
        ListModel listModel = modelToListModel.get(model);
        // A model converted to a ListModel is sliced through it: its RoD size, kept under the
        // original model, is copied to the ListModel key, and only the data part of the pair is
        // returned.
        if (listModel != null) {
            modelRodSizeMap.put(listModel, modelRodSizeMap.get(model)); // the rod size is kept under the model
            return getPartialFromListModel(listModel, offset).getX();
        }

        Integer rodSize = modelRodSizeMap.get(model);
        // A plain Collection with a known RoD size is sliced from offset to offset plus RoD size,
        // capped at the size; offset 20, RoD 10 and 25 elements give elements 20 to 24. Other
        // models are returned whole.
        if (rodSize != null && model instanceof Collection) {
            Collection collection = (Collection) model;
            int size = collection.size();
            int limit = offset + rodSize;
            if (limit > size) {
                limit = size;
            }

            Collection partialData = null;
            if (model instanceof List) {
                // Lists give a LinkedList and sets a LinkedHashSet, so the slice keeps iteration
                // order.
                partialData = new LinkedList();
            } else if (model instanceof Set) {
                partialData = new LinkedHashSet();
            }

            Iterator iterator = collection.iterator();
            int index = 0;
            while (iterator.hasNext()) {
                Object next = iterator.next();
                if (index < offset) {
                    index++;
                    continue;
                } else if (index >= limit) {
                    break;
                } else {
                    index++;
                }
                partialData.add(next);
            }
            model = partialData;
        }
        return model;
    }

    /**
     * Get the partial data of a ListModel object and its selection.
     *
     * @param model  the ListModel object
     * @param offset the start position of requested data
     * @return a pair of the data from offset up to offset + rod size, and the selection
     */
    public Pair<List, Set> getPartialFromListModel(ListModel<?> model, int offset) {
        // Without a stored RoD size the slice runs to the end; with 10 and offset 20 on 25
        // elements it holds elements 20 to 24. The selection is included only for a Selectable
        // model and is null otherwise.
        Integer rodSize = modelRodSizeMap.get(model);
        int size = model.getSize();
        int limit = rodSize != null ? offset + rodSize : size;
        if (limit > size) {
            limit = size;
        }
        List partialData = new ArrayList();
        for (int i = offset; i < limit; i++) {
            partialData.add(model.getElementAt(i));
        }
        Set selection = null;
        if (model instanceof Selectable) {
            Selectable selectableModel = (Selectable) model;
            selection = selectableModel.getSelection();
        }
        return new Pair(partialData, selection);
    }

    /**
     * Get the cached bean by its UID.
     *
     * @param id the UID of a bean to be retrieved.
     * @return the bean assigned with an identical ID, if no bean can be found, then
     * returns null.
     */
    public Object getCachedBeanById(String id) {
        // Returns null for an unknown uid; idMappings is cleared on every renderProperties.
        return idMappings.get(id);
    }

    /**
     * Initialize the ROD properties for the client side Listbox.
     *
     * @param properties
     * @param topPad
     * @param totalSize
     * @param rodSize
     */
    private static void initListboxRODProperties(Map<String, Object> properties, int topPad, int totalSize,
            int rodSize) {
        // Sets a Listbox's RoD properties in the client binding map: top padding, total size,
        // offset 0, the listbox RoD flag and the initial RoD size.
        properties.put("_topPad", topPad);
        properties.put("_totalSize", totalSize);
        properties.put("_offset", 0);
        properties.put("_listbox$rod", true);
        properties.put("initRodSize", rodSize);
    }

    /**
     * Simple similar initialization as the above.
     * <p>
     * The only different is that the modification is applied to Grid.
     *
     * @param properties
     * @param topPad
     * @param totalSize
     * @param rodSize
     */
    private static void initGridRODProperties(Map<String, Object> properties, int topPad, int totalSize, int rodSize) {
        // Same keys as initListboxRODProperties, except the flag marks Grid RoD.
        properties.put("_topPad", topPad);
        properties.put("_totalSize", totalSize);
        properties.put("_offset", 0);
        properties.put("_grid$rod", true);
        properties.put("initRodSize", rodSize);
    }

}
