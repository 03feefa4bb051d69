package com.galranex.forms.rule.util;

import com.obvefen.security.Subject;
import com.galranex.ecore.ETraversor;
import com.galranex.ecore.ETraversorStrategy;
import com.galranex.ecore.EVisitor;
import com.galranex.ecore.EVisitorContext;
import com.galranex.forms.core.Instance;
import com.galranex.forms.document.mapping.FormGenerationContainer;
import com.galranex.forms.document.mapping.FormGenerationMapping;
import com.galranex.forms.document.type.NodeType;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.flow.type.FormActivityType;
import com.galranex.forms.form.datavis.instance.C3ChartControl;
import com.galranex.forms.form.datavis.instance.DataTableControl;
import com.galranex.forms.form.instance.ComboBoxControl;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.DateTimeControl;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.FormViewerControl;
import com.galranex.forms.form.instance.ImageControl;
import com.galranex.forms.form.instance.InputControl;
import com.galranex.forms.form.instance.LabelControl;
import com.galranex.forms.form.instance.LinkControl;
import com.galranex.forms.form.instance.OutputControl;
import com.galranex.forms.form.instance.PanelControl;
import com.galranex.forms.form.instance.RepeatControl;
import com.galranex.forms.form.instance.SectionControl;
import com.galranex.forms.form.instance.Select1Control;
import com.galranex.forms.form.instance.SelectControl;
import com.galranex.forms.form.instance.SignatureControl;
import com.galranex.forms.form.instance.SubmitControl;
import com.galranex.forms.form.instance.SwitchCase;
import com.galranex.forms.form.instance.SwitchControl;
import com.galranex.forms.form.instance.TableControl;
import com.galranex.forms.form.instance.TextareaControl;
import com.galranex.forms.form.instance.TriggerControl;
import com.galranex.forms.form.instance.UploadControl;
import com.galranex.forms.form.instance.VideoControl;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.FormRuleType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.rule.type.RuleType;
import com.galranex.forms.ui.util.HttpInvokerImpl;
import com.galranex.forms.ui.util.VisitorUtilities;
import com.galranex.forms.util.RuleThreadPool;
import com.galranex.forms.web.RuleTypeResource;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for validating rules relative to the controls in a form or flow.
 */
public class RuleValidator {

    private static final Logger LOG = LoggerFactory.getLogger("com.obvefen.forms.rule.util.RuleValidator");

    /** Set of JS global objects guaranteed not to contain recursion */
    private static Set<String> safeGlobals = new HashSet<String>();

    static {
        String[] initItems = { "Function", "Object", "Error", "decodeURI",
            "decodeURIComponent", "encodeURI", "encodeURIComponent", "escape",
            "isFinite", "isNaN", "isXMLName", "parseFloat", "parseInt",
            "unescape", "uneval", "NaN", "Infinity", "ConversionError",
            "EvalError", "RangeError", "ReferenceError", "SyntaxError",
            "TypeError", "URIError", "InternalError", "JavaException", "Array",
            "String", "Boolean", "Number", "Date", "Math", "JSON", "Call",
            "Script", "StopIteration", "Continuation", "XML", "XMLList",
            "Namespace", "QName", "SubjectUtil", "DateUtil", "makeBoolean",
            "makeString", "makeInt", "isInt" };
        Collections.addAll(safeGlobals, initItems);
    }

    /** The oblect containing all objects in the shared validation context */
    private static ValidationContext validationContext = new ValidationContext();

    /**
     *  Map of scriptable properties for each implementing class of type Control.
     */
    private static Map<String, List<String>> scriptableProperties = new HashMap<String, List<String>>();
    static {
        List<String> properties;
        properties = new ArrayList<String>();
        Collections.addAll(properties, "visible", "value", "enabled", "valid",
                "required", "options", "optionsUrl", "label",
                "help", "hint", "status", "printable", "commentValue");
        // Keys are class names, matched against a control's class or its directly implemented
        // interfaces. The lists are wrapped unmodifiable because every caller shares them.
        scriptableProperties.put(Select1Control.class.getName(), Collections.unmodifiableList(properties));

        properties = new ArrayList<String>();
        Collections.addAll(properties, "visible", "value", "enabled", "valid",
                "required", "label", "help", "hint", "status", "printable");
        scriptableProperties.put(InputControl.class.getName(), Collections.unmodifiableList(properties));

        properties = new ArrayList<String>();
        Collections.addAll(properties, "visible", "value", "enabled", "valid",
                "required", "label", "help", "hint", "status", "printable");
        scriptableProperties.put(DateTimeControl.class.getName(), Collections.unmodifiableList(properties));

        properties = new ArrayList<String>();
        Collections.addAll(properties, "visible", "value", "enabled", "valid",
                "required", "label", "help", "hint", "status", "printable");
        scriptableProperties.put(TextareaControl.class.getName(), Collections.unmodifiableList(properties));

        properties = new ArrayList<String>();
        Collections.addAll(properties, "visible", "value", "enabled", "valid",
                "required", "options", "optionsUrl", "label",
                "help", "hint", "status", "printable", "commentValue");
        scriptableProperties.put(SelectControl.class.getName(), Collections.unmodifiableList(properties));

        properties = new ArrayList<String>();
        Collections.addAll(properties, "visible", "value", "printable");
        scriptableProperties.put(OutputControl.class.getName(), Collections.unmodifiableList(properties));

        properties = new ArrayList<String>();
        Collections.addAll(properties, "visible", "printable");
        scriptableProperties.put(ImageControl.class.getName(), Collections.unmodifiableList(properties));

        properties = new ArrayList<String>();
        Collections.addAll(properties, "visible", "value", "label", "printable");
        scriptableProperties.put(LinkControl.class.getName(), Collections.unmodifiableList(properties));

        properties = new ArrayList<String>();
        Collections.addAll(properties, "visible", "printable");
        scriptableProperties.put(VideoControl.class.getName(), Collections.unmodifiableList(properties));

        properties = new ArrayList<String>();
        Collections.addAll(properties, "visible", "value", "enabled", "valid",
                "required", "label", "help", "hint", "status", "printable");
        scriptableProperties.put(SignatureControl.class.getName(), Collections.unmodifiableList(properties));

        properties = new ArrayList<String>();
        Collections.addAll(properties, "visible", "value", "enabled", "valid",
                "label", "help", "hint", "status", "printable", "minFiles",
                "maxFiles");
        scriptableProperties.put(UploadControl.class.getName(), Collections.unmodifiableList(properties));

        properties = new ArrayList<String>();
        Collections.addAll(properties, "visible", "enabled", "label", "clicked", "printable");
        scriptableProperties.put(TriggerControl.class.getName(), Collections.unmodifiableList(properties));

        properties = new ArrayList<String>();
        Collections.addAll(properties, "visible", "enabled", "valid", "label");
        scriptableProperties.put(SubmitControl.class.getName(), Collections.unmodifiableList(properties));

        properties = new ArrayList<String>();
        Collections.addAll(properties, "visible", "enabled", "expanded", "valid",
                "required", "label", "help", "hint", "status",
                "printable", "deletable");
        scriptableProperties.put(SectionControl.class.getName(), Collections.unmodifiableList(properties));

        properties = new ArrayList<String>();
        Collections.addAll(properties, "visible", "itemAdded", "itemRemoved",
                "itemIndex", "minOccurs", "maxOccurs");
        scriptableProperties.put(RepeatControl.class.getName(), Collections.unmodifiableList(properties));

        properties = new ArrayList<String>();
        Collections.addAll(properties, "visible", "printable");
        scriptableProperties.put(SwitchControl.class.getName(), Collections.unmodifiableList(properties));

        properties = new ArrayList<String>();
        Collections.addAll(properties, "visible", "enabled", "selected",
                "valid", "label", "hint", "printable");
        scriptableProperties.put(SwitchCase.class.getName(), Collections.unmodifiableList(properties));

        properties = new ArrayList<String>();
        Collections.addAll(properties, "visible");
        scriptableProperties.put(PanelControl.class.getName(), Collections.unmodifiableList(properties));

        properties = new ArrayList<String>();
        Collections.addAll(properties, "visible", "printable", "minOccurs",
                "maxOccurs");
        scriptableProperties.put(TableControl.class.getName(), Collections.unmodifiableList(properties));

        properties = new ArrayList<String>();
        Collections.addAll(properties, "help", "hint", "label",  "visible", "printable");
        scriptableProperties.put(FormViewerControl.class.getName(), Collections.unmodifiableList(properties));

        properties = new ArrayList<String>();
        Collections.addAll(properties,
                "enabled",
                "help",
                "hint",
                "label",
                "matchText",
                "matchingOptions",
                "optionsUrl",
                "printable",
                "required",
                "status",
                "valid",
                "value",
                "visible");
        scriptableProperties.put(ComboBoxControl.class.getName(), Collections.unmodifiableList(properties));
        
        // Shared by both data-visualization lists below.
        String[] dataVisComponentProperties = { "configOptions", "printable", "visible"};
        String[] chartControlProperties = {"itemSelected", "selectedItemData", "hideLabel", "showLegend"};

        properties = new ArrayList<String>();
        // TreeSet sorts and drops duplicates, so C3ChartControl gets configOptions, hideLabel,
        // itemSelected, printable, selectedItemData, showLegend, visible. Clearing the set for
        // reuse is fine because each list copies it first.
        SortedSet<String> sortedProperties = new TreeSet<String>();
        Collections.addAll(sortedProperties, dataVisComponentProperties);
        Collections.addAll(sortedProperties, chartControlProperties);
        properties.addAll(sortedProperties);
        scriptableProperties.put(C3ChartControl.class.getName(), Collections.unmodifiableList(properties));
        
        sortedProperties.clear();
        String[] dataTableControlProperties = {"cellData", "itemDblClicked", "itemSelected", "rowData", "selectedRows"};
        Collections.addAll(sortedProperties, dataVisComponentProperties);
        Collections.addAll(sortedProperties, dataTableControlProperties);
        properties = new ArrayList<String>();
        properties.addAll(sortedProperties);
        scriptableProperties.put(DataTableControl.class.getName(), Collections.unmodifiableList(properties));
    }
    
    private static Set<String> REPEAT_IN_TABLE_EXCLUDED_PROPERTIES = new HashSet<String>();
    private static Set<String> SECTION_IN_REPEAT_IN_TABLE_EXCLUDED_PROPERTIES = new HashSet<String>();
    private static Set<String> CONTROL_IN_REPEAT_EXCLUDED_PROPERTIES = new HashSet<String>();
    private static Set<String> TYPED_CONTROL_EXCLUDED_PROPERTIES = new HashSet<String>();
    private static Set<String> SECTION_NOT_IN_TABLE_EXCLUDED_PROPERTIES = new HashSet<String>();
    private static Set<String> BOOLEAN_CHECKBOX_EXCLUDED_PROPERTIES = new HashSet<String>();
    static {
        Collections.addAll(REPEAT_IN_TABLE_EXCLUDED_PROPERTIES, "visible");
        Collections.addAll(SECTION_IN_REPEAT_IN_TABLE_EXCLUDED_PROPERTIES, "expanded", "help", "hint", "label", "printable", "status", "required");
        Collections.addAll(CONTROL_IN_REPEAT_EXCLUDED_PROPERTIES, "required");
        Collections.addAll(TYPED_CONTROL_EXCLUDED_PROPERTIES, "options");
        Collections.addAll(SECTION_NOT_IN_TABLE_EXCLUDED_PROPERTIES, "deletable");
        Collections.addAll(BOOLEAN_CHECKBOX_EXCLUDED_PROPERTIES, "commentValue");
        Collections.addAll(BOOLEAN_CHECKBOX_EXCLUDED_PROPERTIES, "optionsUrl");
    }

    /**
     * Retrieve the list of scriptable properties for a form item.
     * 
     * @param item form item
     * @return a list of scriptable properties or an empty list if none are available
     */
    public static List<String> getScriptableProperties(Instance item) {
        List<String> retProps = new ArrayList<String>();
        // Looked up first by the concrete class name, then by the interfaces that class directly
        // implements. Interfaces of superclasses and superinterfaces are not searched, and the
        // first interface with a list wins.
        List<String> props = scriptableProperties.get(item.getClass().getName());
        if (props == null) {
            for (Class intfc : item.getClass().getInterfaces()) {
                props = scriptableProperties.get(intfc.getName());
                if (props != null) {
                    break;
                }
            }
            if (props == null) {
                // create a empty immutable propery list
                props = Collections.emptyList();
                // Unknown types get the shared immutable empty list; every other path returns a
                // new mutable list.
                return props;
            }
        }
        // Only Control instances get properties; any other Instance yields an empty list even when
        // a list matched.
        if (item instanceof Control) {
            Control c = (Control)item;
            for (String prop : props) {
                if (!isPropertyExcluded(c, prop)) {
                    retProps.add(prop);
                }
            }
        }
        return retProps;
    }
    
    /**
     * Determine if the form item is scriptable by inspecting it's implementing class.
     * 
     * @param item  the item to check (must be of type Control)
     * @param property the name of the property to check
     * @return true if the object is scriptable and false otherwise
     */
    public static boolean isScriptableProperty(Instance item, String property) {
        List<String> props = getScriptableProperties(item);
        boolean isScriptable = props.contains(property);

        if (item instanceof Control) {
            Control c = (Control)item;

            isScriptable = isScriptable && !isPropertyExcluded(c, property);
        }

        return isScriptable;
    }

    /**
     * Certain controls have certain fields excluded depending on what the control is inside 
     * (ie. control inside a repeat that is in a table may have different exclusions than a
     * control that is in a repeat that is not in a table). The exclusion list is currently
     * made up of properties that are not be scriptable but that are present in the control
     * definition.
     *
     * @param c the control to check
     * @param property the property that needs to be checked
     * @return true if the property is excluded. False otherwise.
     */
    public static boolean isPropertyExcluded(Control c, String property) {
        // Only the first matching case applies, so the order matters. A section in a repeat in a
        // table gets the section set and keeps deletable. A section directly in a plain repeat
        // loses only required. Any other section loses deletable. A typed control inside a repeat
        // keeps options.
        if ((c instanceof RepeatControl) &&
            (c.getParentControl() != null) &&
            (c.getParentControl() instanceof TableControl)) {
                return REPEAT_IN_TABLE_EXCLUDED_PROPERTIES.contains(property);
        }

        if ((c instanceof SectionControl) &&
            (c.getParentControl() != null) &&
            (c.getParentControl() instanceof RepeatControl) &&
            (c.getParentControl().getParentControl() != null) &&
            (c.getParentControl().getParentControl() instanceof TableControl)) {
                return SECTION_IN_REPEAT_IN_TABLE_EXCLUDED_PROPERTIES.contains(property);
        }

        if ((c.getParentControl() != null) &&
              (c.getParentControl() instanceof RepeatControl)) {
                return CONTROL_IN_REPEAT_EXCLUDED_PROPERTIES.contains(property);
        }

        // Assumes the control's type is a ControlType. A typed binding returns here, so a typed
        // BooleanCheckbox select keeps optionsUrl and commentValue.
        if ((c.getType().getBindingType() != null) &&
            c.getType().getBindingType().isTyped()) {
            return TYPED_CONTROL_EXCLUDED_PROPERTIES.contains(property);
        }

        if (c instanceof SectionControl) {
            return SECTION_NOT_IN_TABLE_EXCLUDED_PROPERTIES.contains(property);
        }

        if (c instanceof SelectControl &&
            c.getType().getDisplayType()
                    .equalsIgnoreCase("BooleanCheckbox")) {
            return BOOLEAN_CHECKBOX_EXCLUDED_PROPERTIES.contains(property);
        }
 
        return false;
    }

    /**
     * Replaces the base context that later per-form and per-flow contexts read.
     * initValidationContext fills whichever context is current when it runs.
     */
    public static void setValidationContext(ValidationContext validationContext) {
        RuleValidator.validationContext = validationContext;
    }

    public static ValidationContext getValidationContext() {
        return validationContext;
    }

    /*
     * This method is called to initialize the state of this class.
     * This class depends on the information from this method to function properly.
     */
    public static void initRuleValidator(ServletContext servletContext) throws ServletException {
        // The validation context is filled first; the engine setup that follows takes effect only
        // on its first call.
        initValidationContext(servletContext);
        // init script engine context for js file
        initRuleValidationJsContext(servletContext);
    }

    /*
     * This method is called to initialize the state of the Validation Context
     * for this class.
     * 
     * Note: This method will have to be called again if context is changed by some
     * form component.
     */
    private static void initValidationContext(ServletContext servletContext)
    throws ServletException {
        Context ctx = Context.enter();
        ctx.setLanguageVersion(org.mozilla.javascript.Context.VERSION_1_7);

        try {
            // initialize the set of global objects which don't reference themselves (by name)
            // so that we don't trigger the infinite recursion when crawling the object tree
            ScriptableObject sharedScope = ctx.initStandardObjects();
            // _collector is put on this child scope, not on sharedScope, so it is not among the
            // ids crawled below. The includes run in sharedScope, so their globals are.
            Scriptable scope = ctx.newObject(sharedScope);
            scope.setPrototype(sharedScope);
            scope.setParentScope(null);

            // load the framework js file
            InputStream coreIs = RuleTypeResource.class.getResourceAsStream("/com/galranex/forms/rule/executor/includes.js");
            String obvefenIncludesJs = null;
            if (coreIs != null) {
                StringBuffer sBuf = new StringBuffer();
                // Decoded with the platform default charset, while jshint.js is read as UTF-8.
                InputStreamReader isr = new InputStreamReader(coreIs);
                try {
                    int ch;
                    while ((ch = isr.read()) != -1) {
                        sBuf.append((char)ch);
                    }
                } finally {
                    isr.close();
                }

                obvefenIncludesJs = sBuf.toString();
                // Runs in sharedScope, so the include's definitions become crawlable globals.
                Script script = ctx.compileReader(new StringReader(obvefenIncludesJs), "core-includes.js", -1, null);
                script.exec(ctx, sharedScope);
            }

            // load the oem js file if it exists
            coreIs = servletContext.getResourceAsStream("/WEB-INF/rules/includes.js");
            String includesJs = null;
            if (coreIs != null) {
                StringBuffer sBuf = new StringBuffer();
                InputStreamReader isr = new InputStreamReader(coreIs);
                try {
                    int ch;
                    while ((ch = isr.read()) != -1) {
                        sBuf.append((char)ch);
                    }
                } finally {
                    isr.close();
                }

                includesJs = sBuf.toString();
                Script script = ctx.compileReader(new StringReader(includesJs), "oem-includes.js", -1, null);
                script.exec(ctx, sharedScope);
            }

            Object jsCollector = org.mozilla.javascript.Context.javaToJS(validationContext, scope);
            ScriptableObject.putProperty(scope, "_collector", jsCollector);
    
            // MessageFormat pattern: a quoted '{' yields a literal brace, '' yields one quote, and
            // {0} is the global's name. For Math the first statement becomes
            // Object.getOwnPropertyNames(Math).forEach(function(element) {
            // _collector.addObjectProperty('Math', element);} ); A global with no prototype
            // object, such as Math, fails in the second statement after its own names are already
            // recorded, and the catch swallows that.
            String jsTemplate = "try '{' Object.getOwnPropertyNames({0}).forEach(function(element) '{' _collector.addObjectProperty(''{0}'', element);} );" +
                        "   Object.getOwnPropertyNames({0}.prototype).forEach(function(element) '{' _collector.addObjectProperty(''{0}'', element);} ); } catch(e) '{' /*_collector.addObjectName(''{0}'');*/ }";
            // Taken after both include files ran, so their top-level definitions are included.
            Object[] globals = sharedScope.getAllIds();
            StringBuilder sb = new StringBuilder(globals.length * (jsTemplate.length() + 10) + 100);
            for (Object global : globals) {
                // allow the globals that can't possibly lead to self-referencing objects and are defined in the obvefen or oem js includes
                if (safeGlobals.contains(global) ||
                    ((includesJs != null) && includesJs.contains((String)global)) ||
                    ((obvefenIncludesJs != null) && obvefenIncludesJs.contains((String)global))) {
                    sb.append(MessageFormat.format(jsTemplate, global.toString()));
                }
            }
            // All crawl statements run as one script. Each has its own try/catch, so one failing
            // global does not stop the rest.
            ctx.evaluateString(scope, sb.toString(), "<code>", 1, null);

            // RegExp members are added by hand, whatever the crawl found.
            validationContext.addObjectProperty("RegExp", "match");
            validationContext.addObjectProperty("RegExp", "exec");
            validationContext.addObjectProperty("RegExp", "replace");
            validationContext.addObjectProperty("RegExp", "split");
            validationContext.addObjectProperty("RegExp", "search");
            validationContext.addObjectProperty("RegExp", "test");
       } catch (Throwable t) {
            LOG.error("Caught exception executing Rhino JS.", t);
            throw new IllegalArgumentException("Unable to initialize validation context for rule validation", t);
        } finally {
            // Pairs with Context.enter() above; the reflection steps below need no Rhino context.
            org.mozilla.javascript.Context.exit();
        }

        // add allowed properties to validation context.
        for (Method m : HttpInvokerImpl.class.getMethods()) {
            validationContext.addObjectProperty("http", m.getName());
        }

        for (Method m : RulesUtil.class.getMethods()) {
            validationContext.addObjectProperty("obvefen", m.getName());
        }

        // "step" and the StepUtil method names become members only, not globals.
        validationContext.addMember("step");
        for (Method m : StepUtil.class.getMethods()) {
            validationContext.addMember(m.getName());
        }

        for (Method m: Subject.class.getMethods()) {
            validationContext.addObjectProperty("subject", m.getName());
        }

        validationContext.addObjectProperty("_data", "getParameter");
        validationContext.addObjectProperty("_data", "getParameterAsString");

        // Hack, add the unnamed arguments _args and p0 – p24
        validationContext.addObjectName("_args");
        // Allows p0 through p24, 25 names.
        for (int i = 0; i < 25; i++) {
            validationContext.addObjectName("p" + i);
        }
    }

    public static ValidationContext getFormValidationContext(Form form) {
        // The new context holds only this form's names and reads the shared base live, so the base
        // is never changed per form.
        ValidationContext formValidationContext = new ValidationContext(validationContext);

        // add the objects and properties for each control in the form
        Map<String, Set<String>> controlsAndAttributes = getControlsAndAttributes(form);
        for (Map.Entry<String, Set<String>> controlEntry : controlsAndAttributes.entrySet()) {
            // Null names are skipped because addGlobal tests its argument with String.matches.
            // Names that are not plain ASCII identifiers, such as my-field, are dropped by
            // addItemToSet.
            if (controlEntry.getKey() != null) {
                formValidationContext.addGlobal(controlEntry.getKey()).addMembers(controlEntry.getValue());
            }
        }

        return formValidationContext;
    }

    public static ValidationContext getFlowValidationContext(Flow flow) {
        ValidationContext flowValidationContext = new ValidationContext(validationContext);

        // add the objects and properties for each control in the flow
        FlowType ft = flow.getType();
        List<ActivityType> activityTypes = ft.getActivityTypes();
        for (ActivityType at : activityTypes) {
            // Virtual and non-form activities add nothing. Each form's default form supplies the
            // names, and names from several forms are merged into one context.
            if (!(at instanceof FormActivityType) || at.isVirtual()) {
                continue;
            }
            FormActivityType fat = (FormActivityType)at;
            FormType formType = fat.getFormType().getFormType();
            Form skeletonForm = formType.getDefaultForm();
            Map<String, Set<String>> controlsAndAttributes = new ControlAndAttributeNameCollector()
                    .listControlsAndAttributes(skeletonForm.getRootControl());

            for (Map.Entry<String, Set<String>> controlEntry : controlsAndAttributes.entrySet()) {
                if (controlEntry.getKey() != null) {
                    flowValidationContext.addGlobal(controlEntry.getKey()).addMembers(controlEntry.getValue());
                }
            }
        }

        return flowValidationContext;
    }

    public static Map<String, Set<String>> getControlsAndAttributes(Form form) {
        // add the objects and properties for each control in the form
        Map<String, Set<String>> controlsAndAttributes = new ControlAndAttributeNameCollector()
                .listControlsAndAttributes(form.getRootControl());

        // add the form object
        Set<String> formAttributes = new TreeSet<String>(ControlAndAttributeNameCollector.alphabetizer);
        formAttributes.add("load");
        formAttributes.add("unload");
        formAttributes.add("positionUpdated");
        formAttributes.add("activate");
        formAttributes.add("deactivate");
        // put replaces any entry already under "form", compared ignoring case, so a control of
        // that name loses its collected attributes here. The same holds for selectedItemData
        // below.
        controlsAndAttributes.put("form", formAttributes);

        // add the objects "selectedItemData"
        Set<String> itemDataAttributes = new TreeSet<String>(ControlAndAttributeNameCollector.alphabetizer);
        itemDataAttributes.add("selectedCategory");
        itemDataAttributes.add("selectedCategoryName");
        itemDataAttributes.add("selectedValue");
        itemDataAttributes.add("selectedXValue");
        controlsAndAttributes.put("selectedItemData", itemDataAttributes);

        return controlsAndAttributes;
    }

    /**
     * Object used to accumulate the objects and members (which can be further
     * nested object/member pairs)
     */
    public static class ValidationContext {
        private Set<String> globals = new HashSet<String>();
        private Set<String> members = new HashSet<String>();
        private final ValidationContext globalValidationContext;

        public ValidationContext() {
            globalValidationContext = null;
        }

        public ValidationContext(ValidationContext globalValidationContext) {
            this.globalValidationContext = globalValidationContext;
        }

        public ValidationContext addGlobal(String global) {
            addItemToSet(global, globals);
            return this;
        }

        public ValidationContext addMember(String member) {
            addItemToSet(member, members);
            return this;
        }

        public ValidationContext addMembers(Collection<String> newMembers) {
            for (String member : newMembers) {
                addItemToSet(member, members);
            }
            return this;
        }

        public void addObjectProperty(String objectName, String propertyName) {
            addItemToSet(objectName, globals);
            addItemToSet(propertyName, members);
        }

        public void addObjectName(String objectName) {
            addItemToSet(objectName, globals);
        }

        public Set<String> getAllGlobals() {
            Set<String> globalsList = new HashSet<String>();
            globalsList.addAll(globals);
            if (globalValidationContext != null) {
                globalsList.addAll(globalValidationContext.globals);
            }
            return globalsList;
        }

        public String getGlobalsAsCommaList() {
            StringBuilder sb = new StringBuilder();
            // Own globals come first, then base globals not already present, so no name repeats.
            // Own {a, b} and base {b, c} give a, b and c once each, in hash-set order.
            for (String item : globals) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(item);
            }
            if (globalValidationContext != null) {
                for (String item : globalValidationContext.globals) {
                    if (!globals.contains(item)) {
                        if (sb.length() > 0) {
                            sb.append(",");
                        }
                        sb.append(item);
                    }
                }
            }
            return sb.toString();
        }

        public String getMembersAsCommaList() {
            StringBuilder sb = new StringBuilder();
            for (String item : members) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                // Each member carries a leading space, as in " value, visible"; own and base
                // members combine as for globals.
                sb.append(" ").append(item);
            }
            if (globalValidationContext != null) {
                for (String item : globalValidationContext.members) {
                    if (!members.contains(item)) {
                        if (sb.length() > 0) {
                            sb.append(",");
                        }
                        sb.append(" ").append(item);
                    }
                }
            }
            return sb.toString();
        }

        public Set<String> getAllMembers() {
            Set<String> membersList = new HashSet<String>();
            membersList.addAll(members);
            if (globalValidationContext != null) {
                membersList.addAll(globalValidationContext.members);
            }
            return membersList;
        }

        private void addItemToSet(String item, Set<String> theSet) {
            if (isValidJavascriptIdentifier(item)) {
                theSet.add(item);
            } else {
                // The item is dropped, not rejected; callers get no signal.
                LOG.info("Rule Valdiation: Discarding invalid Javascript identifier found in context: " + item);
            }
        }

        /**
         * Method to ensure that the specified string starts with the
         * [a-zA-Z_$], and then is followed by the [0-9a-zA-Z_$].
         */
        private boolean isValidJavascriptIdentifier(String input) {
            // ASCII only: p0 and $x pass; 1st, my-field and non-ASCII names fail. A null input
            // cannot be tested.
            return input.matches("[a-zA-Z_$][0-9a-zA-Z_$]*");
        }
    }

    // for separation of validator scrips in their own engine context
     private static ScriptableObject _sharedScope;

     // JSHint script loaded from the web application
     private static Script jsHintScript;

     /**
      * The script runs inside each rule's scope, reading _rule and JSHINT_OPTIONS and reporting
      * through _collector. {addedLines} must equal the number of header lines
      * RuleJavaScriptValidator puts before the user text: errors on those lines are dropped and
      * the rest are shifted back. For a rule, JSHint line 3 is reported as line 1; for an
      * expression, line 5 is reported as line 1. Errors with no line are dropped too.
      */
     private static String validateJs = 
         "if (!JSHINT(_rule, JSHINT_OPTIONS)) { _collector.setFailed(); " +
         "JSHINT.errors.forEach(function (err) { err.line && err.line>{addedLines} && _collector.addError(err.line-{addedLines},err.character,err.evidence,err.reason); });" +
         " }";

     private static Script ruleValidationScript = null;
     private static Script expressionValidationScript = null;

    /*
     * setup a context factory for the validator script
     * that will throw an error and abort execution of the script if
     * takes longer than the validation timeout to run.
     */
    private static RuleValidatorContextFactory ruleValidatorContextFactory = new RuleValidatorContextFactory();

    /**
     * Initialize a rhino context factory that will abort the executing of the script after some timeout.
     */
    private static class RuleValidatorContextFactory extends ContextFactory {
        // Custom Context to store execution time.
        private static class RuleValidatorContext extends Context {
            long startTime;

            RuleValidatorContext(ContextFactory contextFactory) {
                super(contextFactory);
            }
        }
    
        @Override
        protected Context makeContext() {
            RuleValidatorContext cx = new RuleValidatorContext(this);
            // Make Rhino runtime to call observeInstructionCount
            // each 1000000 bytecode instructions
            cx.setOptimizationLevel(-1);
            // The -1 optimization level set above selects interpreted mode, the only mode in which
            // Rhino calls observeInstructionCount; without it a runaway script cannot be stopped
            // from inside the engine.
            cx.setInstructionObserverThreshold(1000000);
            cx.setLanguageVersion(org.mozilla.javascript.Context.VERSION_1_7);
            return cx;
        }
    
        // This method is invoked by Rhino after each 1000000 bytecode instructions
        @Override
        protected void observeInstructionCount(Context cx, int instructionCount)
        {
            RuleValidatorContext mcx = (RuleValidatorContext) cx;
            long currentTime = System.currentTimeMillis();
            // Checked only each time the threshold is crossed, so a script stops at the first
            // check after getValidationTimeout() + 100 ms; with the default 4000 ms that is after
            // 4100 ms. A java.lang.Error is used because script try/catch blocks, including those
            // inside JSHint, do not catch it. It also escapes the EcmaError catch in run(), ends
            // the whole batch, and reaches doRuleJsValidation as an ExecutionException.
            if (currentTime - mcx.startTime > getValidationTimeout() + 100) {
                // More then the timeout plus some wiggle room from the scheduler passed since the script started
                // Slap it down
                throw new Error(new TimeoutException());
            }
        }
    
        @Override
        protected Object doTopCall(Callable callable,
                                   Context cx, Scriptable scope,
                                   Scriptable thisObj, Object[] args)
        {
            RuleValidatorContext mcx = (RuleValidatorContext) cx;
            // Runs at every top-level call into a script, so each exec in run() gets its own time
            // budget instead of the batch sharing one.
            mcx.startTime = System.currentTimeMillis();
            return super.doTopCall(callable, cx, scope, thisObj, args);
        }
    }

    /**
     * One unit of work for RuleJavaScriptValidator; the results for this item are written into
     * validationResultsCollector.
     */
    public static class RuleValidationItem {
        public String ruleId;
        public String ruleJs;
        public boolean enabled;
        public ValidationContext validationContext;
        public RuleValidationResults validationResultsCollector;
        public boolean isExpression;

        public RuleValidationItem(String ruleId, String ruleJs, boolean enabled, ValidationContext validationContext,
                RuleValidationResults validationResultsCollector, boolean isExpression) {
            this.ruleId = ruleId;
            this.ruleJs = ruleJs;
            this.enabled = enabled;
            this.validationContext = validationContext;
            this.validationResultsCollector = validationResultsCollector;
            this.isExpression = isExpression;
        }
    }

    /**
     * Runnable class used to run the (potentially long lasting) task of running JSHint
     * on the rule script.  Running JSHint on a very bad script can take unbounded amounts of time.
     */
    public static class RuleJavaScriptValidator implements Runnable {
        private static final Logger LOG = LoggerFactory.getLogger("com.obvefen.forms.rule.util.RuleValidator.RuleJavaScriptValidator");
        private List<RuleValidationItem> rulesToValidate;
        private volatile int currentRuleIndex = 0;

        @Override
        public void run() {
            ruleValidatorContextFactory.call(new ContextAction() {
                public Object run(Context ctx) {
                    for (RuleValidationItem rvi : rulesToValidate) {
                        try {
                            // Each rule gets a fresh scope with _sharedScope as prototype and no
                            // parent. JSHint, _collector and _rule are defined on it, so nothing
                            // one rule leaves behind is seen by the next. JSHINT_OPTIONS is found
                            // through the prototype. JSHint must be loaded before the validation
                            // script, which calls JSHINT.
                            Scriptable scope = ctx.newObject(_sharedScope);
                            scope.setPrototype(_sharedScope);
                            scope.setParentScope(null);
                            jsHintScript.exec(ctx, scope);
                            Object collector = Context.javaToJS(rvi.validationResultsCollector, scope);
                            ScriptableObject.putProperty(scope, "_collector", collector);

                            StringBuilder sb = new StringBuilder();
                            String globals = rvi.validationContext.getGlobalsAsCommaList();
                            String members = rvi.validationContext.getMembersAsCommaList();
                            // Each directive must stay on exactly one line, because the offset in
                            // validateJs counts one line per directive. The members list already
                            // starts with a space from getMembersAsCommaList.
                            sb.append("/*globals ").append(globals).append(" */\n");
                            sb.append("/*members ").append(members).append(" */\n");
                            LOG.debug("Rule Validation - rule id: " + rvi.ruleId + " Globals: " + globals + ";");
                            LOG.debug("Rule Validation - rule id: " + rvi.ruleId + " Members: " + members);
                            if(rvi.isExpression) {
                                // These two lines plus the two directives make four header lines,
                                // so the user expression starts on line 5, matching the "4" used
                                // for expressionValidationScript.
                                sb.append(" var _obvefenExpressionResult;\n");
                                sb.append(" _obvefenExpressionResult =\n");
                            }

                            sb.append(rvi.ruleJs);

                            // If this is an expression wrap in a statement so jshint will do more checks
                            // Assign the result to a variable so jshint doesn't complain that the value is not used.
                            if(rvi.isExpression) {
                                // The newline keeps a trailing line comment in the expression from
                                // swallowing the appended code. The semicolon is added only when
                                // missing, so both "a+b" and "a+b;" end as one statement.
                                sb.append("\n");
                                if(!rvi.ruleJs.trim().endsWith(";")) {
                                    sb.append(";");
                                }
                                sb.append(" _obvefenExpressionResult=_obvefenExpressionResult;");
                            }

                            Object rule = Context.javaToJS(sb.toString(), scope);
                            ScriptableObject.putProperty(scope, "_rule", rule);

                            if(rvi.isExpression) {
                                if(expressionValidationScript==null) {
                                    // Compiled once and cached for the life of the class, with the
                                    // offset baked in. 4 covers the two directive lines plus the
                                    // var declaration and the assignment line that precede an
                                    // expression.
                                    expressionValidationScript = ctx.compileString(validateJs.replace("{addedLines}", "4"), "Validation JavaScript", 1, null);
                                }
                                
                                expressionValidationScript.exec(ctx, scope);
                            } else {
                                if(ruleValidationScript==null) {
                                    ruleValidationScript = ctx.compileString(validateJs.replace("{addedLines}", "2"), "Validation JavaScript", 1, null);
                                }

                                ruleValidationScript.exec(ctx, scope);
                            }
                        } catch (EcmaError e) {
                                LOG.error("Caught org.mozilla.javascript.EcmaError executing Rhino JS " +
                                        "while validating a rule.  This is probably due to (very) bad JS in the " +
                                        "rule and probably can be ignored. rule id = " + rvi.ruleId);
                        }
                        // Counts rules even when one ended in EcmaError, so that a later timeout
                        // or exception is charged to the rule being processed.
                        currentRuleIndex++;
                    }

                    return null;
                }
            });
        }

        /**
         * Do the rule validation work.To prevent very bad rules
         * from causing the validation process to never complete
         * the validation work is run on a separate thread.  If the work isn't completed
         * before the specified timeout (ms) then the task is cancelled.
         */
        public void doRuleJsValidation(List<RuleValidationItem> rulesToValidate) {
            this.rulesToValidate = rulesToValidate;
            // A null or empty list does nothing and never reaches the thread pool.
            if ((rulesToValidate == null) || rulesToValidate.isEmpty()) {
                return;
            }

            // The per-rule budget is multiplied by the number of rules: 4000 ms × 3 rules gives
            // 12000 ms for the batch. A timeout of zero or less means wait without limit.
            long totalTimeout = 0;
            if (getValidationTimeout() > 0) {
                // allow the validation timeout for each rule to validate.
                totalTimeout = (getValidationTimeout() * rulesToValidate.size());
            }
            // The work runs on a RuleThreadPool thread, so a runaway script holds that thread and
            // not the caller's. rulesToValidate must be set before this submit.
            Future<?> result = RuleThreadPool.getInstance().submit(this);
            try {
                if (totalTimeout > 0) {
                    result.get(totalTimeout, TimeUnit.MILLISECONDS);
                } else {
                    // no timeout.  Just block until it is done.
                    result.get();
                }
            } catch (TimeoutException e) {
                // cancel(true) interrupts the worker. The error is charged to the rule at
                // currentRuleIndex, the one the worker had reached; earlier rules keep their own
                // results, and later ones get none.
                result.cancel(true);
                LOG.warn("Rule validation timed out. rule id = " + rulesToValidate.get(currentRuleIndex).ruleId);
                addValidationExceptionError("Rule validation timed out, possibly due to unparseable rule JavaScript.");
            } catch (ExecutionException e) {
                LOG.warn("Caught exception executing Rhino JS while validating a rule, possibly due to unparseable rule JavaScript. rule id = " + rulesToValidate.get(currentRuleIndex).ruleId);
                addValidationExceptionError("Rule validation failed, possibly due to unparseable rule JavaScript.");
            } catch (InterruptedException e) {
                LOG.warn("Rule validation interrupted", e);
                addValidationExceptionError("Rule validation interrupted");
            } catch (CancellationException e) {
                LOG.warn("Rule validation canceled", e);
                addValidationExceptionError("Rule validation canceled");
            }
        }

        private void addValidationExceptionError(String reason) {
            RuleValidationResults validationResultsCollector = rulesToValidate.get(currentRuleIndex).validationResultsCollector;
            validationResultsCollector.setFailed();
            validationResultsCollector.addError(null, null, "Validation Failed", reason);
        }
    }

    private static long validationTimeout = 4000;
    public static long getValidationTimeout() {
        return validationTimeout;
    }
    public static void setValidationTimeout(long _validationTimeout) {
        validationTimeout = _validationTimeout;
    }
    
    /**
     * Built during class initialization, before initRuleValidationJsContext can run.
     */
    private static String JSHINT_OPTION_JS = getJsHintOptionsAsJs(new JSHINT_OPTIONS());

    /*
     * method to initialize Rhino environment for Javascript
     * execution, called from initRuleValidator()
     */
    static void initRuleValidationJsContext(final ServletContext servletContext) throws ServletException {
        // Runs only once; later calls keep the first scope and JSHint script even if given another
        // servlet context.
        if (_sharedScope != null) {
            return;
        }

        ruleValidatorContextFactory.call(new ContextAction() {
            public Object run(Context ctx) {
                try {
                    // Initialize the standard objects (Object, Function, etc.)
                    // This must be done before scripts can be executed. Returns
                    // a scope object that we use in later calls.
                    _sharedScope = ctx.initStandardObjects(null, true);

                    InputStream is = servletContext.getResourceAsStream("/WEB-INF/rules/jshint.js");
                    // jshint.js is compiled only when the resource exists.
                    if (is != null) {
                        InputStreamReader jsHintReader = new InputStreamReader(is, "UTF-8");
                        try {
                            jsHintScript = ctx.compileReader(jsHintReader, "jshint.js", 0, null);
                        } finally {
                            jsHintReader.close();
                        }
                    }

                    // Defines JSHINT_OPTIONS in the shared scope, where every rule scope finds it
                    // through its prototype.
                    ctx.evaluateString(_sharedScope, JSHINT_OPTION_JS, "<init_opts_code>", 1, null);

                    return null;
                } catch(Exception e) {
                    LOG.error("Caught exception initializing Rhino JS rule validation context.", e);
                    throw new IllegalArgumentException("Unable to initialize script engine for rule validation", e);
                }
            }
        });
    }

    public static boolean validateFormRuleSimple(Form form, String ruleId) {
        return validateFormRule(form, ruleId).isValidationPassed();
    }

    public static RuleValidationResults validateFormRule(Form form, String ruleId) {
        RuleType rt = getRuleType(form.getType(), ruleId);
        return validateRule(ruleId, rt.getRule(), form);
    }

    /**
     * Get the set of duplicate control names found in a form.
     *
     * @param form the form.
     * @return  a (possibly zero length) set of strings
     */
    private static Set<String> getDuplicateControlsInForm(Form form) {
        Set<String>duplicates = new HashSet<String>();
        // count the references to the controls by name
        Map<String, ControlUniquenessChecker.ControlReferences> controlNameRefs = new ControlUniquenessChecker()
                .checkControls(form.getRootControl());
        for (Map.Entry<String, ControlUniquenessChecker.ControlReferences> entry : controlNameRefs.entrySet()) {
            String name = entry.getKey();
            // Controls with an empty name are never reported.
            if ((name != null) && (name.length() > 0) && entry.getValue().hasDuplicateRefs()) {
                duplicates.add(entry.getKey());
            }
        }

        return duplicates; 
    }

    /**
     * Get the set of duplicate control names found in a flow.
     *
     * @param flow the flow.
     * @return  a (possibly zero length) set of strings
     */
    private static Set<String> getDuplicateControlsInFlow(Flow flow) {
        Set<String>duplicates = new HashSet<String>();
        // count the references to the controls by name
        ControlUniquenessChecker checker = new ControlUniquenessChecker();
        FlowType ft = flow.getType();
        List<ActivityType> activityTypes = ft.getActivityTypes();
        for (ActivityType at : activityTypes) {
            if (!(at instanceof FormActivityType) || at.isVirtual()) {
                continue;
            }
            FormActivityType fat = (FormActivityType)at;
            FormType formType = fat.getFormType().getFormType();
            Form skeletonForm = formType.getDefaultForm();
            checker.checkControls(skeletonForm.getRootControl());
        }
        
        // One checker spans every form in the flow, so a name used in two forms with different
        // control or node types is reported as a duplicate.
        for (Map.Entry<String, ControlUniquenessChecker.ControlReferences> entry : checker.getControlNameRefs().entrySet()) {
            String name = entry.getKey();
            if ((name != null) && (name.length() > 0) && entry.getValue().hasDuplicateRefs()) {
                duplicates.add(entry.getKey());
            }
        }

        return duplicates;
    }

    private static void checkForReferencedDuplicateControlsInRule(Set<String> duplicateControls,
            String ruleJs,
            RuleValidationResults validationResultsCollector) {
        // turn the list of duplicate control names into regular expression matchers
        // and test each one against the Javascript body of the rule to see if
        // the rule refers to any duplicate controls

        StringBuilder regexp = new StringBuilder(200);
        for (String duplicateControlName : duplicateControls) {
            regexp.setLength(0);
            // The name must be bounded on each side by a character other than a word character or
            // $, or by the start or end of the text; (?s) lets .* span lines. For a duplicate
            // named Name, "x = Name.value" matches, but "FirstName" and "Name2" do not. Any
            // occurrence counts, including in strings and comments. The name is quoted so it is
            // matched literally.
            regexp.append("(?s)((.*[^\\w\\$]+)|^)").append(Pattern.quote(duplicateControlName)).append("(([^\\w\\$]+.*)|$)");
            if (ruleJs.matches(regexp.toString())) {
                validationResultsCollector.setFailed();
                // Each referenced duplicate adds one error with no line, which makes it a
                // form-level error.
                validationResultsCollector.addError(null, null, duplicateControlName, "Duplicate control name found within the form.");
            }
        }
    }

    public static RuleValidationResults validateRule(String ruleId, String ruleJs, Form form) {
        RuleValidationResults validationResultsCollector = new RuleValidationResults(ruleId);
        RuleType rt = getRuleType(form.getType(), ruleId);
        // If the rule has a valid body, then check the references to the Javascript
        if ((ruleJs!= null) && (ruleJs.length()) > 0 && rt.isEnabled()) {
            checkForReferencedDuplicateControlsInRule(getDuplicateControlsInForm(form), ruleJs, validationResultsCollector);

            // Validate script
            ValidationContext validationContext = getFormValidationContext(form);
            List<RuleValidationItem> rulesToValidate = new ArrayList<RuleValidationItem>();
            rulesToValidate.add(new RuleValidationItem(ruleId, ruleJs, rt.isEnabled(), validationContext, validationResultsCollector, false));
            new RuleJavaScriptValidator().doRuleJsValidation(rulesToValidate);
        }
        validationResultsCollector.summarizeErrors();
        return validationResultsCollector;
    }

    public static List<RuleValidationResults> validateRules(Form form) {
        // One context and one duplicate set serve all rules. The rules go through JSHint as one
        // batch on one thread, under a timeout scaled by their count.
        ValidationContext validationContext = getFormValidationContext(form);
        Set<String> duplicateControls = getDuplicateControlsInForm(form);

        FormType ft = form.getType();
        List<FormRuleType> rules = ft.getRuleTypes();
        List<RuleValidationResults> results = new ArrayList<RuleValidationResults>(rules.size());
        List<RuleValidationItem> rulesToValidate = new ArrayList<RuleValidationItem>(rules.size());
        for (FormRuleType rt : rules) {
            RuleValidationResults validationResultsCollector = new RuleValidationResults(rt.getId());
            results.add(validationResultsCollector);

            // If the rule has a valid body, then check the references to the Javascript
            String ruleJs = rt.getRule();
            // Disabled or empty rules still get a result entry, which reports success.
            if ((ruleJs!= null) && (ruleJs.length()) > 0 && rt.isEnabled()) {
                checkForReferencedDuplicateControlsInRule(duplicateControls, ruleJs, validationResultsCollector);
                rulesToValidate.add(new RuleValidationItem(rt.getId(), ruleJs, rt.isEnabled(), validationContext, validationResultsCollector, false));
            }
        }

        // Validate script
        new RuleJavaScriptValidator().doRuleJsValidation(rulesToValidate);
        for (RuleValidationResults rvr : results) {
            rvr.summarizeErrors();
        }

        return results;
    }

    /**
     * Perform the validation of a single rule/expression.
     * @param ruleId  rule property name
     * @param ruleJs  the rule/expression text
     * @param formOrFlow the form or flow containing the rule
     * @return validation results
     */
    public static RuleValidationResults validatePrecondition(String ruleId, String ruleJs, Instance formOrFlow) {
        RuleValidationResults validationResultsCollector = new RuleValidationResults(ruleId);

        // If the rule has a valid body, then check the references to the Javascript
        if ((ruleJs!= null) && (ruleJs.length()) > 0) {
            // Any formOrFlow that is not a Form is treated as a Flow.
            Set<String> duplicateControlNames = (formOrFlow instanceof Form) ? getDuplicateControlsInForm((Form)formOrFlow) : getDuplicateControlsInFlow((Flow)formOrFlow); 
            checkForReferencedDuplicateControlsInRule(duplicateControlNames, ruleJs, validationResultsCollector);

            // Validate script
            ValidationContext validationContext = (formOrFlow instanceof Form) ?
                    getFormValidationContext((Form)formOrFlow) :
                    getFlowValidationContext((Flow)formOrFlow);
       
            List<RuleValidationItem> rulesToValidate = new ArrayList<RuleValidationItem>();
            // Always checked as enabled and as an expression.
            rulesToValidate.add(new RuleValidationItem(ruleId, ruleJs, true, validationContext, validationResultsCollector, true));
            new RuleJavaScriptValidator().doRuleJsValidation(rulesToValidate);
        }
        validationResultsCollector.summarizeErrors();
        return validationResultsCollector;
    }

    /**
     * Perform the validation of all gen form mapping preconditions.
     * @param formOrFlow the form or flow containing the rule
     * @return list of validation results
     */
    public static List<RuleValidationResults> validateGenFormPreconditions(Instance formOrFlow) {
        // Validate script
        ValidationContext validationContext = (formOrFlow instanceof Form) ?
                getFormValidationContext((Form)formOrFlow) :
                getFlowValidationContext((Flow)formOrFlow);

        FormGenerationContainer fgc = (FormGenerationContainer) formOrFlow.getType();
        List<FormGenerationMapping> fgMappings = fgc.getFormGenerationMappings();

        List<RuleValidationItem> rulesToValidate = new ArrayList<RuleValidationItem>(fgMappings.size());
        for (FormGenerationMapping fgm : fgMappings) {
            // A mapping without a precondition gets a result object that is never returned, so the
            // list covers only non-empty preconditions.
            RuleValidationResults validationResultsCollector = new RuleValidationResults(fgm.getId());
            String ruleJs = fgm.getPrecondition() != null ? fgm.getPrecondition().getRule() : null;
            if ((ruleJs!= null) && (ruleJs.length() > 0)) {
                rulesToValidate.add(new RuleValidationItem(fgm.getId(), ruleJs, true, validationContext, validationResultsCollector, true));
            }
        }

        return validateRuleItems(formOrFlow, rulesToValidate);
    }

    /**
     * Perform the validation of all activity step preconditions.
     * @param flow the flow containing the rule
     * @return list of validation results
     */
    public static List<RuleValidationResults> validateStepPreconditions(Flow flow) {
        // Validate script
        ValidationContext validationContext = getFlowValidationContext(flow);

        List<ActivityType> activityTypes = flow.getType().getActivityTypes();
        List<RuleValidationItem> rulesToValidate = new ArrayList<RuleValidationItem>(activityTypes.size());
        for ( ActivityType at : activityTypes ) {
            RuleValidationResults validationResultsCollector = new RuleValidationResults(at.getId());
            String ruleJs = at.getPrecondition() != null ? at.getPrecondition().getRule(): null;
            if ((ruleJs!= null) && (ruleJs.length()) > 0) {
                rulesToValidate.add(new RuleValidationItem(at.getId(), ruleJs, true, validationContext, validationResultsCollector, true));
            }
        }

        return validateRuleItems(flow, rulesToValidate);
    }

    public static List<RuleValidationResults> validateRuleItems(Instance formOrFlow, List<RuleValidationItem> rulesToValidate) {
        Set<String> duplicateControlNames = (formOrFlow instanceof Form) ? getDuplicateControlsInForm((Form)formOrFlow) : getDuplicateControlsInFlow((Flow)formOrFlow); 

        List<RuleValidationResults> results = new ArrayList<RuleValidationResults>(rulesToValidate.size());
        for (RuleValidationItem rvi : rulesToValidate) {
            results.add(rvi.validationResultsCollector);
            // Duplicate-name checks skip disabled or empty items, but every item in the list still
            // goes through JSHint.
            if ((rvi.ruleJs != null) && (rvi.ruleJs.length() > 0) && rvi.enabled) {
                checkForReferencedDuplicateControlsInRule(duplicateControlNames, rvi.ruleJs, rvi.validationResultsCollector);
            }
        }
        new RuleJavaScriptValidator().doRuleJsValidation(rulesToValidate);
        for (RuleValidationResults rvr : results) {
            rvr.summarizeErrors();
        }

        return results;
    }
    
    /**
     * Collects JSHint and duplicate-name errors for one rule; JSHint errors are written from the
     * validator's worker thread through _collector.
     */
    public static class RuleValidationResults {
        private static final String SUCCESS = "success";
        private static final String FAIL = "fail";

        private String ruleItemId;
        private String status = SUCCESS;
        protected SortedSet<ErrorInfo> errors;
        protected List<ErrorInfo> summaryErrors;

        public RuleValidationResults(String ruleItemId) {
            this.ruleItemId = ruleItemId;
            // Ordered by ErrorInfo.compareTo: identical errors collapse into one, and errors with
            // no line (form-level) sort first, then by line and character.
            errors = new TreeSet<ErrorInfo>();
            summaryErrors = null;
        }

        public String getRuleId() {
            return ruleItemId;
        }

        public String getRuleItemId() {
            return ruleItemId;
        }

        /**
         * @return the status
         */
        public synchronized String getStatus() {
            // With no entries in the error queue this is always a success
            if (errors.size() == 0) {
                return SUCCESS;
            }

            // The result fails only if setFailed() was called and at least one error was added.
            // Errors without setFailed(), or setFailed() without errors, still report success.
            return status;
        }

        public synchronized void setFailed() {
            status = FAIL;
        }

        public boolean isValidationPassed () {
            return getStatus().equals(SUCCESS);
        }

        public synchronized void addError(Integer line, Integer character, String evidence, String reason) {
            ErrorInfo newErrorInfo = new ErrorInfo(line, character, evidence, reason);
            errors.add(newErrorInfo);
        }

        public synchronized void addErrors(List<ErrorInfo> errors) {
            this.errors.addAll(errors);
        }

        /**
         * create some form-level errors that describe the linting results in a more
         * developer-consumable way.
         */
        public synchronized void summarizeErrors() {
            SortedSet<String> unrecognizedMembers = new TreeSet<String>();
            // Reads getErrors(), which also returns any earlier summary.
            for ( ErrorInfo err : getErrors() ) {
                if (err.reason.startsWith("Unexpected /*member")) {
                    String member = err.reason.substring(21);
                    // it was the '123456' syntax
                    int endIdx;
                    if ((endIdx = member.indexOf("'.")) >= 0) {
                        member = member.substring(0, endIdx);
                    }
                    // it was a blank
                    if (member.trim().length() == 0) {
                        // A whitespace-only member is quoted so it stays visible in the directive.
                        member = "'" + member + "'";
                    }
                    unrecognizedMembers.add(member);
                }
            }

            if (unrecognizedMembers.size() > 0) {
                summaryErrors = new ArrayList<ErrorInfo>(1);
                StringBuilder reason = new StringBuilder();
                reason.append("/*member ");
                int count = 0;
                for (String member : unrecognizedMembers) {
                    if (count > 0) {
                        reason.append(", ");
                    }

                    reason.append(member);
                    count++;
                }
                reason.append("*/");
                summaryErrors.add(new ErrorInfo(null, null, "Suggested directive for unrecognized members.  Please check detailed errors before using.", reason.toString()));
            }
        }

        /**
         * @return the list of errors
         */
        public synchronized List<ErrorInfo> getErrors() {
            List<ErrorInfo> errList = new ArrayList<ErrorInfo>(errors.size() + (summaryErrors != null ? summaryErrors.size() : 0));
            
            if (summaryErrors!=null) {
                // Summary errors are listed before the detailed ones.
                errList.addAll(summaryErrors);
            }
            
            errList.addAll(errors);

            return errList;
        }

        public JSONObject toJsonObject() throws JSONException {
            JSONObject jObj = new JSONObject();
            jObj.put("ruleId", ruleItemId);
            jObj.put("ruleItemId", ruleItemId);
            jObj.put("status", getStatus());
            JSONArray jErrors = new JSONArray();
            for ( ErrorInfo error : getErrors() )
                jErrors.put(error.toJsonObject());
            jObj.put("errors", jErrors);

            return jObj;
        }
    }

    /**
     * Static class used to hold the information related to a single jshint error.
     */
    public static class ErrorInfo implements Comparable {
        private Integer line;
        private Integer character;
        private String evidence;
        private String reason;

        public ErrorInfo(Integer line, Integer character, String evidence, String reason) {
            this.line = line;
            this.character = character;
            this.evidence = evidence;
            this.reason = reason;
        }

        /**
         * @return the line
         */
        public Integer getLine() {
            return line;
        }

        /**
         * @return the character
         */
        public Integer getCharacter() {
            return character;
        }

        /**
         * @return the evidence
         */
        public String getEvidence() {
            return evidence;
        }

        /**
         * @return the reason
         */
        public String getReason() {
            return reason;
        }

        /**
         * Duplicate-name errors, timeout and exception errors, and the member summary all have no
         * line.
         */
        public boolean isFormLevelError() {
            return line == null;
        }

        public JSONObject toJsonObject() throws JSONException {
            JSONObject jObj = new JSONObject();
            // org.json drops a key whose value is null, so form-level errors carry no line or
            // character.
            jObj.put("line", line);
            jObj.put("character", character);
            jObj.put("evidence", evidence);
            jObj.put("reason", reason);

            return jObj;
        }

        @Override
        public int hashCode() {
            // Consistent with equals: equal errors sum equal parts.
            return (line == null? 0: line) +
                   (character == null? 0: character) +
                   (evidence == null? 0: evidence.hashCode()) +
                   (reason == null? 0: reason.hashCode());
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ErrorInfo)) {
                return false;
            }

            ErrorInfo otherError = (ErrorInfo)obj;

            return (line == null?
                    otherError.line == null:
                    line.equals(otherError.line)) &&
                   (character == null?
                    otherError.character == null:
                    character.equals(otherError.character)) &&
                   (evidence == null?
                    otherError.evidence == null:
                    evidence.equals(otherError.evidence)) &&
                   (reason == null?
                    otherError.reason == null:
                    reason.equals(otherError.reason));
        }

        @Override
        public int compareTo(Object obj) {
            // Only another ErrorInfo may be passed. The ordering agrees with equals, which the
            // TreeSet in RuleValidationResults relies on to collapse duplicates.
            ErrorInfo otherError = (ErrorInfo)obj;
            int result;

            result = compare(line, otherError.line);
            if (result != 0) {
                return result;
            }

            result = compare(character, otherError.character);
            if (result != 0) {
                return result;
            }

            result = compare(evidence, otherError.evidence);
            if (result != 0) {
                return result;
            }

            return compare(reason, otherError.reason);
        }

        /**
         * Compare two objects.  Nulls compare before non-nulls.  Short circuits diffs.
         * @param c1  left-hand side object.
         * @param c2  right-hand side object.
         * @return  0 if c1 equals c2, -1 if c1 less than c2, 1 if c1 is greater than c2
         */
        private int compare(Comparable c1, Comparable c2) {
            if (c1 == null && c2 == null) {
                return 0;
            } else if (c1 == null && c2 != null) {
                return -1;
            } else if (c1 != null && c2 == null) {
                return 1;
            }

            return c1.compareTo(c2);
        }
    }


    /**
     * find the rule in the form having rule.id equal to the requested rule id.
     *
     * @param formType
     *            the form the rule belongs to
     * @param ruleId
     *            the id of the rule that we want to retrieve
     * @return ref to the rule type object
     */
    private static RuleType getRuleType(FormType formType, String ruleId) {
        RuleType r = null;

        // probe the root control type
        for (Iterator<FormRuleType> iterator = formType.getRuleTypes().iterator(); iterator.hasNext();) {
            RuleType candidate = iterator.next();
            // ruleId must not be null. Form-level rules are searched before rules on custom
            // control types, and the first match wins. Nothing found gives null after logging.
            if (ruleId.equals(candidate.getId())) {
                r = candidate;
                break;
            }
        }

        // probe the root control type's sub control types recursively
        if (r == null) {
            // find all the controls regardless
            List<ControlType> controlTypes = (new VisitorUtilities()).new ControlTypesListerAll().listControlTypes(formType
                    .getRootControlType());
            outer: for (ControlType ct : controlTypes) {
                if (ct.isCustom() && ct.getRuleType() != null) {
                    for (Iterator iterator = ct.getRuleType().iterator(); iterator.hasNext();) {
                        RuleType rt = (RuleType) iterator.next();
                        if (ruleId.equals(rt.getId())) {
                            r = rt;
                            break outer;
                        }
                    }
                }
            }
        }

        if (r == null) {
            LOG.error("Failed to find rule in form.  RuleId: " + ruleId + " Form: " + formType.getName());
        }

        return r;
    }

    /**
     * Derive the JSHINT options to be used with the validation script.
     *
     * @param opts  an object containing the annotated fields.
     * @return  a string containing the JSHINT JS.
     */
    private static String getJsHintOptionsAsJs(JSHINT_OPTIONS opts) {
        StringBuilder sb = new StringBuilder();
        sb.append("var JSHINT_OPTIONS = {");
        boolean addComma = false;
        Object value;

        // getFields returns public fields in no fixed order, which does not matter inside an
        // object literal. addComma becomes true after the first field whether or not it is
        // annotated, so every public field of JSHINT_OPTIONS must carry LINT_OPTION. Values are
        // appended with toString, so only types that print as JS literals, such as booleans and
        // numbers, work. In declaration order the output starts "var JSHINT_OPTIONS =
        // {\nbrowser:false,\njquery:false".
        for (Field field : JSHINT_OPTIONS.class.getFields()) {
            if (field.isAnnotationPresent(LINT_OPTION.class)) {
                try {
                    value = field.get(opts);
                    if (addComma) {
                        sb.append(",");
                    }
                    sb.append("\n")
                      .append(field.getName())
                      .append(":")
                      .append(value);
                } catch (IllegalArgumentException e) {
                    LOG.error("IllegalArgumentException while deriving JSHINT options.  Skipping it.", e);
                } catch (IllegalAccessException e) {
                    LOG.error("IllegalAccessException while deriving JSHINT options.  Skipping it.", e);
                }
            }
            addComma = true;
        }
        sb.append("};");

        return sb.toString();
    }

    /**
     * This class and the LINT_OPTION annotation together control what JSHint options are
     * used to validate a rule/expression.
     */
    private static class JSHINT_OPTIONS {
        @LINT_OPTION public boolean browser = false;  // Defines globals exposed by modern browsers.
        @LINT_OPTION public boolean jquery = false;   // Defines globals exposed by the jQuery JavaScript library.
        @LINT_OPTION public boolean esnext = true;    // Prevents JSHint from producing warnings about ECMAScript 6 syntax.
        @LINT_OPTION public boolean devel = false;    // Defines globals that are usually used for logging poor-man’s debugging: console, alert, etc.
        @LINT_OPTION public boolean rhino = true;    // Defines globals available when your code is running inside of the Rhino runtime environment.
        @LINT_OPTION public boolean curly = true;    // Requires curly braces around blocks in loops and conditionals.
        @LINT_OPTION public boolean debug = false;   // Allows the use of debugger statements
        @LINT_OPTION public boolean eqeqeq = false;  // do not require === instead of ==
        @LINT_OPTION public boolean eqnull = true;   // Do not warn about ==null
        @LINT_OPTION public boolean evil = true;    // Do not warn about eval
        @LINT_OPTION public boolean forin = false;    // Do not require for in loops to filter items
        @LINT_OPTION public boolean immed = true;    // Require immediate function invocations to be wrapped in parentheses.
        @LINT_OPTION public boolean noarg = true;    // Prohibit the use of arguments.callee and arguments.caller.
        @LINT_OPTION public boolean noempty = true;  // Warn about empty blocks.
        @LINT_OPTION public boolean onevar = false;   // allow multiple var instances
        @LINT_OPTION public boolean undef = true;    // undefined identifier errors
        @LINT_OPTION public int maxerr = 100;        // number of errors to report
        @LINT_OPTION public boolean smarttabs = true; // do not warn about using tabs with spaces
        @LINT_OPTION public boolean sub = true;      // do not warn about [] notation where dot notation could be used
    }

    /**
     * Get the full name of the control, prefixed with the parent's extId
     * @param control the control
     * @return the prefixed control name
     */
    public static String getPrefixedControlName(Control control) {
        // The name is the namePrefix of the nearest custom control type, starting with the control
        // itself, plus the control's own extId. A control with extId street inside a custom
        // control with prefix addr_ gives addr_street. Without a custom ancestor it is just
        // street, and a null extId gives the prefix alone.
        String rootName = control.getType().getExtId() != null ? control.getType().getExtId() : "";
        String prefix = "";
        Control aControl = control;

        while (aControl != null) {
            ControlType ct = aControl.getType();
            if (ct.isCustom()) {
                // control inside a custom control. Get the namePrefix from custom control
                prefix = ct.getNamePrefix();
                if (prefix == null) {
                    prefix = "";
                }
                break;
            } else if (aControl instanceof SwitchCase) {
                // switch case doesn't have extId. It should give the extId of switch control instead.
                aControl = ((SwitchCase)aControl).getSwitchControl();
            } else {
                aControl = aControl.getParentControl();
            }
        }

        return prefix.concat(rootName);
    }

    /**
     * Class used for form and control name uniqueness.
     */
    public static class ControlUniquenessChecker extends EVisitor<Control> {
        public class ControlReferences {
            private Set<String> typeIds = new HashSet<String>();
            private Set<String> nodeTypeIds = new HashSet<String>();

            public boolean hasDuplicateRefs() {
                // A name is a duplicate when it spans more than one recorded control type or more
                // than one bound node type.
                return (typeIds.size() > 1) || (nodeTypeIds.size() > 1);
            }

            public void addReference(Control control) {
                // flag these controls as duplicate if they have multiple
                // control types referring to the same node type
                // (but allow multiple references of a single control)
                String controlTypeId = control.getType().getId();
                NodeType nt = null;
                if (control.getBinding() != null) {
                    nt = (NodeType)control.getBinding().getType().getNodeType();
                }
                // A control type id is recorded only together with a node type not seen before
                // under this name, so controls of different types bound to the same node count
                // once. Example: T1 on N1, then T2 on N1, gives typeIds {T1}; adding T3 on N2
                // gives {T1, T3}, and hasDuplicateRefs() becomes true. Unbound controls always
                // record their type id, so two unbound controls of different types that share a
                // name are duplicates, while one control type seen twice is not.
                if (nt != null) {
                    if (!nodeTypeIds.contains(nt.getId())) {
                        typeIds.add(controlTypeId);
                    }
                    nodeTypeIds.add(nt.getId());
                } else {
                    typeIds.add(controlTypeId);
                }
            }
        }

        Map<String, ControlReferences> controlNameRefs = new HashMap<String, ControlReferences>();

        /**
         * Get the map of control names and references to said controls.
         * @return the control name references
         */
        public Map<String, ControlReferences> getControlNameRefs() {
            return controlNameRefs;
        }

        /**
         * Check the controls in a form and if duplicate control names are found list them out.
         * @param rootControl root control in control hierarchy
         * @return  set of control name references.
         */
        public Map<String, ControlReferences> checkControls(Control rootControl) {
            new ETraversor(this,
                    ETraversorStrategy.VISIT_CONTROL_STRATEGY).traverse(
                            rootControl, null);
            return controlNameRefs;
        }

        public EObject visitIn(Control control, EVisitorContext<Control> context) throws Exception {
            // isAssignableFrom also skips subclasses of LabelControl.
            if (!LabelControl.class.isAssignableFrom(control.getClass())) {
                String name = getPrefixedControlName(control);

                if (name != null) {
                    ControlReferences refs = controlNameRefs.get(name);
                    if (refs == null) {
                        refs = new ControlReferences();
                        refs.addReference(control);
                        controlNameRefs.put(name, refs);
                    } else {
                        refs.addReference(control);
                    }
                }
            }
            return null;
        }

    }

    public static class ControlAndAttributeNameCollector extends EVisitor<Control> {
        public static Comparator<String> alphabetizer = new Comparator<String> () {
            public int compare(String s1, String s2) {
                return s1.compareToIgnoreCase(s2);
            }
        };

        /**
         * Keys compare ignoring case, so controls named Total and total share one entry and one
         * attribute set.
         */
        SortedMap<String, Set<String>> controlsAndAttributes = new TreeMap<String, Set<String>>(alphabetizer);

        public SortedMap<String, Set<String>> listControlsAndAttributes(Control rootControl) {
            new ETraversor(this, ETraversorStrategy.VISIT_CONTROL_STRATEGY).traverse(rootControl, null);
            return controlsAndAttributes;
        }

        public EObject visitIn(Control control, EVisitorContext<Control> context) throws Exception {
            if (control instanceof LabelControl) {
                return null; // LabelControl don't have an extId, so can't be referenced directly
            }
            String name = getPrefixedControlName(control);
            Set<String> attributes = controlsAndAttributes.get(name);
            if (attributes == null) {
                attributes = new TreeSet<String>(alphabetizer);
                controlsAndAttributes.put(name, attributes);
            }

            for (EAttribute attribute : control.eClass().getEAllAttributes()) {
                // Only EMF attributes that are also in the scriptable list for the control's
                // class, and not excluded for its position, become members.
                if (isScriptableProperty(control, attribute.getName())) {
                    attributes.add(attribute.getName());
                }
            }

            return null;
        }
    }
}
