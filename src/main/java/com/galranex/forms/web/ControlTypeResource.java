/*
 * Handles design-time edits of one form control. Each handler reads the control from a request
 * attribute, changes both the control instance and its control type, and answers with the text x=
 * followed by a JSON object. POST moves a control, binds it to a schema node, or adds a tab after
 * a switch case. PUT applies a JSON state of properties, and DELETE removes a control, a table
 * column or a tab. Handlers that report changes attach a ControlStateAccumulator to the form
 * before editing and unregister it in a finally block, so model changes made in between are
 * collected into the state sent back.
 */
package com.galranex.forms.web;

import com.obvefen.flows.util.FlowsUtil;
import com.obvefen.locale.ObvefenLocaleResolver;
import com.obvefen.locale.ObvefenStrings;
import com.obvefen.security.Subject;
import com.galranex.forms.core.Asset;
import com.galranex.forms.core.Columns;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Instance;
import com.galranex.forms.core.InstanceUtil;
import com.galranex.forms.core.Resource;
import com.galranex.forms.core.SaxonServlet;
import com.galranex.forms.core.TransactedResourceHandler;
import com.galranex.forms.document.mapping.FormGenerationContainer;
import com.galranex.forms.document.type.ElementType;
import com.galranex.forms.document.type.SimpleElementType;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.form.datavis.instance.ChartControl;
import com.galranex.forms.form.datavis.type.DataBoundComponentType;
import com.galranex.forms.form.datavis.type.DataVisComponentType;
import com.galranex.forms.form.instance.Binding;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.FormViewerControl;
import com.galranex.forms.form.instance.GroupControl;
import com.galranex.forms.form.instance.ImageControl;
import com.galranex.forms.form.instance.InputControl;
import com.galranex.forms.form.instance.LabelControl;
import com.galranex.forms.form.instance.LinkControl;
import com.galranex.forms.form.instance.OutputControl;
import com.galranex.forms.form.instance.PageBreakControl;
import com.galranex.forms.form.instance.RepeatControl;
import com.galranex.forms.form.instance.SectionControl;
import com.galranex.forms.form.instance.SelectControl;
import com.galranex.forms.form.instance.SelectItem;
import com.galranex.forms.form.instance.SwitchCase;
import com.galranex.forms.form.instance.SwitchControl;
import com.galranex.forms.form.instance.TableControl;
import com.galranex.forms.form.instance.TableHeaderControl;
import com.galranex.forms.form.instance.TriggerControl;
import com.galranex.forms.form.instance.UploadControl;
import com.galranex.forms.form.instance.VideoControl;
import com.galranex.forms.form.instance.util.FormInstantiator;
import com.galranex.forms.form.instance.util.FormValidAnalyzer;
import com.galranex.forms.form.type.ColoredControl;
import com.galranex.forms.form.type.ComboBoxControlType;
import com.galranex.forms.form.type.ContentDisplayTypes;
import com.galranex.forms.form.type.ControlColors;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.DateFormats;
import com.galranex.forms.form.type.DateTimeControlType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.FormViewerControlType;
import com.galranex.forms.form.type.GroupControlType;
import com.galranex.forms.form.type.ImageControlType;
import com.galranex.forms.form.type.InputControlType;
import com.galranex.forms.form.type.LabelControlType;
import com.galranex.forms.form.type.LinkControlType;
import com.galranex.forms.form.type.OutputControlType;
import com.galranex.forms.form.type.PageBreakControlType;
import com.galranex.forms.form.type.PanelControlType;
import com.galranex.forms.form.type.RepeatControlType;
import com.galranex.forms.form.type.SectionControlType;
import com.galranex.forms.form.type.SelectControlType;
import com.galranex.forms.form.type.SelectDisplayTypes;
import com.galranex.forms.form.type.SubmitControlType;
import com.galranex.forms.form.type.SwitchCaseType;
import com.galranex.forms.form.type.SwitchControlType;
import com.galranex.forms.form.type.TableHeaderControlType;
import com.galranex.forms.form.type.TextDisplayTypes;
import com.galranex.forms.form.type.TextareaControlType;
import com.galranex.forms.form.type.TriggerControlType;
import com.galranex.forms.form.type.TriggerDisplayTypes;
import com.galranex.forms.form.type.UploadControlType;
import com.galranex.forms.form.type.util.BindingGenerator;
import com.galranex.forms.form.type.util.ControlTypeCreator;
import com.galranex.forms.form.type.util.FormTypeUtil;
import com.galranex.forms.storage.FormTypeWrapper;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.ControlStateGenerator;
import com.galranex.forms.ui.util.ControlTypeHandlers;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.ui.util.VisitorUtilities;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.user.util.UserUtil;
import com.galranex.forms.util.AssetsUtil;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.util.adapter.ControlStateAccumulator;
import com.galranex.util.AdapterUtil;
import com.galranex.util.ConfigurationAdapter;
import com.galranex.util.EObjectUtil;
import com.galranex.util.GenericBucketAdapter;
import com.galranex.util.InstanceTypeUtil;
import com.galranex.util.StringUtil;
import com.galranex.util.UUIDGenerator;
import com.galranex.xsd.XSDSimpleTypes;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.CharacterIterator;
import java.text.MessageFormat;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.saxon.om.Name11Checker;
import net.sf.saxon.om.NameChecker;

import org.codehaus.plexus.util.StringUtils;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.xsd.XSDSimpleTypeDefinition;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Registers one handler per HTTP method through handle(method, handler). All edited data lives in
 * the form model reached through request attributes, so the handlers share nothing but the
 * constructor arguments they capture.
 */
public class ControlTypeResource extends Resource
{
	/**
	 * One instantiator shared by every request. The add-case action uses it to build the control
	 * instance for a freshly copied switch case type and takes the first element of the list it
	 * returns.
	 */
	private static FormInstantiator _formInstantiator = new FormInstantiator();
    public static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.forms.web.ControlTypeResource");

    
    /**
     * Parameter type lists for the reflective setter lookup in the style helpers at the end of the
     * class. A style setter is found only when it takes exactly one argument of the listed type.
     */
    private static Class[] STRING_ARG = new Class[] {String.class};
    /**
     * Boolean.TYPE is the primitive boolean class, so only setters declared with a primitive
     * boolean parameter are found. getMethod throws for a setter that takes a Boolean object.
     */
    private static Class[] BOOLEAN_ARG = new Class[] {Boolean.TYPE};
    
    
    /**
     * The handlers read the current User and the edited Control from the request attributes named
     * by userAttribute and controlAttribute. Both names are captured by the anonymous handlers
     * below.
     */
    public ControlTypeResource(final String userAttribute, final String controlAttribute, String editUrl)
    {
        // GET is registered only to reject requests: every GET ends in a ServletException.
        this.handle("GET", new Handler()
        {
            public void handle(String path, HttpServletRequest request,
                               HttpServletResponse response) throws ServletException, IOException 
            {
                throw new ServletException("Method not implemented");
            }
        });
        // POST dispatches on the action parameter. An action other than move, bind or addCase
        // falls through every branch and writes no response body.
        this.handle("POST", new TransactedResourceHandler()
        {
            private static final String ADD_CASE_ACTION = "addCase";
            private static final String MOVE_ACTION = "move";
            private static final String BIND_ACTION = "bind";
            public void handle(String path, final HttpServletRequest request,
                final HttpServletResponse response) throws ServletException, IOException 
            {
                // The control is taken from the request without a null check, so the request must
                // already carry a Control under controlAttribute.
                Control control = (Control)request.getAttribute(controlAttribute);
                ControlType controlType = control.getType();
                String action = request.getParameter("action");
                // where is only read by the move action. The value in, above or left selects a
                // placement, and any other value means after the destination.
                String where = request.getParameter("where");
                if (MOVE_ACTION.equals(action))
                {
                    // moveControl places the control whose id is sourceId relative to this
                    // control, which acts as the destination, and returns the JSON text that is
                    // prefixed here.
                    String json = moveControl(request, response, control, controlType,
                                                    request.getParameter("sourceId"), where, 
                                                    (ApplicationContainer)getContainer());
                    // Every answering branch in this class frames its reply the same way: the text
                    // x= followed by the JSON, sent as UTF-8 bytes with a text/json content type.
                    json = "x=" + json;
                    response.setContentType("text/json; charset=utf-8");
                    response.getOutputStream().write(json.getBytes("utf-8"));
                }
                else if (BIND_ACTION.equals(action)) {
                    String docTypeId = request.getParameter("documentTypeId");
                    String nodeTypeId = request.getParameter("nodeTypeId");
                    // Binding is refused only when both ids are missing or empty. One id is enough
                    // to continue, and the other reaches bindControl as null or empty.
                    if ((docTypeId == null || docTypeId.length() == 0)
                        && (nodeTypeId == null || nodeTypeId.length() == 0)) {
                        throw new ServletException("panic: Internal Error - got empty docTypeId or nodeTypeId. Cannot bind.");
                    }
                    // bindControl replaces the control's binding and returns the regenerated state
                    // of this single control, not an accumulated set.
                    String json = bindControl(control, controlType, docTypeId, nodeTypeId);
                    json = "x=" + json;
                    response.setContentType("text/json; charset=utf-8");
                    response.getOutputStream().write(json.getBytes("utf-8"));
                }
                else if (ADD_CASE_ACTION.equals(action))
                {
                    try {
                        // The assert runs only when assertions are enabled. Otherwise a control
                        // that is not a switch case fails at the first cast below, and the catch
                        // wraps that exception in a ServletException.
                        assert (control instanceof SwitchCase);
                        // The Application attribute supplies the owner whose counter numbers the
                        // default label of the new tab.
                        Application application = (Application)request.getAttribute("com.galranex.forms.user.Application");
                        // index is this tab's position among its sibling tabs. The new tab is
                        // inserted at index + 1 in both the type list and the instance list, so
                        // the two lists stay aligned position for position.
                        int index = ((SwitchCase)control).getSwitchControl().getSwitchCases().indexOf(control);
                        
                        // Clone
                        SwitchCaseType swCaseType = (SwitchCaseType)EcoreUtil.copy(control.getType());
                        // EcoreUtil.copy makes a deep copy of the case type, including its child
                        // control types. The copy gets a fresh id here and its extId is cleared
                        // below, so it shares neither with the tab it came from.
                        swCaseType.setId(UUIDGenerator.generateUUID());
                        // If getUniqueCounter returns 7 for the owner, the new tab is labelled Tab
                        // 7.
                        swCaseType.setLabel(("Tab " + UserUtil.getUniqueCounter(application.getOwner())));
                        
                        swCaseType.setExtId(null);
                        // Copied children are dropped. A leading page break type is kept, so the
                        // new tab starts empty, or with only the page break when the cloned tab
                        // began with one.
                        if (!swCaseType.getControlTypes().isEmpty())
                        {
                            if (swCaseType.getControlTypes().get(0) instanceof PageBreakControlType)
                            {
                                PageBreakControlType pbct = (PageBreakControlType)swCaseType.getControlTypes().get(0);
                                swCaseType.getControlTypes().clear();
                                swCaseType.getControlTypes().add(pbct);
                            }
                            else
                                swCaseType.getControlTypes().clear();
                        }
                        
                        ((SwitchCaseType)control.getType()).getSwitchControlType().getSwitchCaseTypes().add(index + 1, swCaseType);
                        
                        // The instantiator builds the instance tree from the copied type. The
                        // first returned element is taken as the new case, then inserted right
                        // after the current tab.
                        SwitchCase swCase = (SwitchCase)_formInstantiator.create(swCaseType).get(0);
                        
                        ((SwitchCase)control).getSwitchControl().getSwitchCases().add(index + 1, swCase);
                        
                        // The reply carries the new tab's id, its label and the rendered markup.
                        JSONObject obj = new JSONObject().put("itemId", swCase.getId());
                        obj.put("label", swCase.getLabel());
                        // When the new tab starts with a page break, the markup for that single
                        // control is generated into obj by generateControlXhtml before the tab
                        // markup is added.
                        if (!swCase.getControls().isEmpty() && swCase.getControls().get(0) instanceof PageBreakControl)
                        {
                            List<Control> sources = new ArrayList<Control>(1);
                            sources.add(swCase.getControls().get(0));
                            ControlFactoryResource.generateControlXhtml(request, response, sources, obj,
                                                           (ApplicationContainer)getContainer());
                        }
                        // These attributes drive the control.xsl template, and they must be set
                        // before evaluateTemplate runs. They give edit mode, the tab's 1-based
                        // position (indexOf + 1, so the third tab gives 3) and the switch control
                        // as the transform source.
                        request.setAttribute("edit", true);
                        request.setAttribute("itemIndex", swCase.getSwitchControl().getSwitchCases().indexOf(swCase) + 1);
                        request.setAttribute(SaxonServlet.SOURCE_ATTR, swCase.getSwitchControl());
                        obj.put("controlXhtml", ((ApplicationContainer)getContainer()).evaluateTemplate(request, response, "/WEB-INF/xsl/app/core/control.xsl"));
                        String json = "x=" + obj.toString();
                        response.setContentType("text/json; charset=utf-8");
                        response.getOutputStream().write(json.getBytes("utf-8"));
                    }
                    catch(Exception e)
                    {
                        // Any failure in this action, including a failed cast or a JSON error,
                        // leaves the handler as a ServletException.
                        throw new ServletException(e);
                    }
                }
            }
        });
        
        // PUT applies the JSON in the state parameter to the control and its type. For most keys
        // an absent or null value resets the matching property, so a save that leaves a key out
        // clears that property instead of keeping it.
        this.handle("PUT", new TransactedResourceHandler()
        {
            public void handle(String path, final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException 
            {   
                // The subject supplies the per-account maximum attachment size that is checked for
                // upload controls.
                Subject subject = AuthUtil.getCurrentSubject(request);
                User user = (User)request.getAttribute(userAttribute);
                Tenant tenant = (Tenant)request.getAttribute("com.galranex.forms.user.Tenant");
                Application application = (Application)request.getAttribute("com.galranex.forms.user.Application");
                Control control = (Control)request.getAttribute(controlAttribute);
                ControlType controlType = control.getType();
                Form form = control.getForm();
                // flow may be null. It only changes which container resolves a form viewer's
                // generated form name near the end.
                Flow flow = (Flow)request.getAttribute("flow");
                
                // Set by edits that can change validity: max length, required and occurs. The form
                // is revalidated once at the end, and only when this flag is true.
                boolean validationRequired = false;
                ControlStateAccumulator accumulator = new ControlStateAccumulator();
                // The accumulator must be registered before any change so that edits are recorded.
                // The finally block unregisters it even when the handler fails or returns early.
                AdapterUtil.getEObjectAdapter(form).register(accumulator, ControlStateAccumulator.getNotificationStrategy());
                // These carry a table's new occurs settings from the occurs step to handleRepeat.
                // For a table the binding edited belongs to the first row's item, and handleRepeat
                // then copies it to the other rows.
                boolean updateChildRepeatItems = false;
                boolean updateTableHeader = false;
                Control updatedChildRepeatItem = null;
                try
                {
                    // Erase status. Control edit status is a bit mask
                    control.setEditStatus(0);
                    // Status text and edit status start empty on each save. Later steps set them
                    // only on problems, and the label step tests getEditStatus() == 0 to learn
                    // whether any earlier step flagged the control.
                    control.setStatus(null);
                    
                    // inTable is true for a control nested anywhere inside a table, but not for
                    // the table itself. It decides which properties are reset and which are
                    // skipped below.
                    boolean inTable = false;
                    if (!(control instanceof TableControl))
                    {
                        TableControl tc = EObjectUtil.getAscendent(control, TableControl.class);
                        if (tc != null)
                            inTable = true;
                    }
                    
                    // A missing or malformed state parameter fails here. The outer catch turns
                    // that failure into a ServletException.
                    JSONObject state = new JSONObject(request.getParameter("state"));
                    
                    // Applies to controls other than groups, outputs, page breaks, triggers,
                    // uploads and labels. When handlePattern reports a change, the handler stops
                    // at once: repeat copies are refreshed, the state is sent, and no other
                    // property in this request is applied.
                    if (!(control instanceof GroupControl) && !(control instanceof OutputControl) && !(control instanceof PageBreakControl) && !(control instanceof TriggerControl) 
                         && !(control instanceof UploadControl) && !(control instanceof LabelControl)) {
                        if (handlePattern(state, control, controlType, true))
                        {
                            handleRepeat(control, form, updateChildRepeatItems, updatedChildRepeatItem);
                            generateState(form, accumulator, request, response);
                            return;
                        }
                    }
                    else if (control instanceof LabelControl)
                    {
                        // Label patterns live on the label type itself, not on a binding. A
                        // missing pattern key clears an existing one.
                        LabelControlType lct = (LabelControlType)controlType;
                        if (!state.isNull("pattern"))
                        {
                            String pattern = state.getString("pattern");
                            lct.setPattern(pattern);
                        }
                        else if (lct.getPattern() != null && lct.getPattern().length() > 0)
                            lct.setPattern(null);
                    }
                    
                    // instances is filled only when the display type really changes and the
                    // control sits inside a repeat, so replaceRepeatItems can swap every repeated
                    // copy. It is gathered before handleType runs, because handleType can change
                    // the display type that isDifferentControlType compares.
                    List<Instance> instances = null;
                    if (isDifferentControlType(state, control, controlType))
                    {
                        if (EObjectUtil.getAscendent(control, RepeatControl.class) != null) // repeating 
                            instances = InstanceUtil.allInstancesOf(control.getType(), form);
                    }
                    
                    try {
                        // handleType returns null when nothing is replaced. A non-null result is
                        // either a new control to swap in or the same control after an in-place
                        // reconfiguration.
                        Control newControl = handleType(state, control, controlType);
                        if (newControl != null){
                            ControlType newControlType = newControl.getType();
                            // New Control. only the newControl matters.
                            if (EObjectUtil.getAscendent(control, TableControl.class) != null)
                            {
                                newControlType.setUseDefaultDecorator(false);
                                newControlType.setCustomDecorator(null);
                            }
                            // The column setting is carried over from the old type, so the swapped
                            // control keeps the width the old one had.
                            newControlType.setColumns(controlType.getColumns());
                            
                            if (newControl != control)
                            {
                                // The swap comes first, then the repeated copies are replaced. The
                                // accumulator is then emptied and refilled with the new control
                                // and its replacements, so the reply describes the new controls
                                // rather than the removed one.
                                ControlTypeHandlers.replaceControl(newControl, control, true);
                                List<Control> replacements = null;
                                if (instances != null)
                                    replacements = ControlTypeHandlers.replaceRepeatItems(control, newControl, instances, form);
                                accumulator.getControls().clear();
                                accumulator.addControl(newControl);
                                if (replacements != null) {
                                    for (Control replacement : replacements) 
                                        accumulator.addControl(replacement);
                                }
                                
                                // After a swap the form is revalidated, the new control gets edit
                                // status 2049, and stored values are cleared except on tables and
                                // repeats. The reply then includes generated XHTML for the new
                                // controls.
                                FormValidAnalyzer.validateForm(form, true);
                                newControl.setEditStatus(2049);
                                if (!(newControl instanceof TableControl) && !(newControl instanceof RepeatControl))
                                    newControl.setValues(null);
                                if (replacements != null) {
                                    for (Control replacement : replacements) 
                                        replacement.setValues(null);
                                }
                                generateState(form, accumulator, request, response, true);
                                return;
                            }
                            // The control has already been edited. the newControlType is controlType
                            else {
                                // update the repeating items, if this is in a repeat container.
                                handleRepeat(control, form, updateChildRepeatItems, updatedChildRepeatItem, true);
                                // Same-control case: handleRepeat runs with updateValues true, so
                                // the stored values of the repeated copies are cleared and set
                                // again. The form is then revalidated and the state is sent
                                // without XHTML.
                                FormValidAnalyzer.validateForm(form, true);
                                control.setEditStatus(2049);
                                generateState(form, accumulator, request, response);
                                return;
                            }
                        }
                    } catch (Exception e) {
                    	// A rejected type change does not end the request. The status holds the
                    	// translated exception message, edit status is 2049, and the remaining
                    	// properties are still applied.
                    	control.setEditStatus(2049);
                        control.setStatus(ObvefenLocaleResolver.translate(FormsUtil.getLocale(form), e.getMessage()));
                    }
                    
                    // A value that does not parse as an int, such as 3x, leaves rows unchanged and
                    // sets edit status 16 with a translated message.
                    if (!state.isNull("rows"))
                    {
                        String rows = state.getString("rows");
                        if (rows != null)
                        {
                            try {
                                int nRows = Integer.parseInt(rows);
                                ((TextareaControlType)controlType).setRows(nRows);
                            } 
                            catch (Exception e) {
                            	control.setEditStatus(16);
                                control.setStatus(ObvefenLocaleResolver.translate(FormsUtil.getLocale(form), "Invalid value for rows"));
                            }
                        }
                    }
                    
                    if (!state.isNull("attachmentFileName"))
                    {
                        // Characters not allowed in file names are removed before the attachment
                        // name is stored.
                        String attachmentFileName = state.getString("attachmentFileName");
                        if ((attachmentFileName != null) && (controlType instanceof UploadControlType))
                            ((UploadControlType)controlType).setAttachmentName(FormsUtil.removeInvalidFileNameChars(attachmentFileName));
                        else 
                            ((UploadControlType)controlType).setAttachmentName("");
                    }
                    
                    // maxLength must parse to a positive int; 0, a negative number or text all
                    // land in the catch with edit status 32. The target depends on the control
                    // kind: max length for input and label types, max size for uploads.
                    if (!state.isNull("maxLength"))
                    {
                        String maxLength = state.getString("maxLength");
                        if (maxLength != null)
                        {
                            try {                               
                                int nMaxLength = Integer.parseInt(maxLength);
                                if (nMaxLength <= 0)
                                    throw new IllegalArgumentException("Bad max length");
                                if (control instanceof InputControl) 
                                {
                                    ((InputControlType)controlType).setMaxLength(nMaxLength);
                                    validationRequired = true;
                                }
                                else if (control instanceof LabelControl) 
                                {
                                    ((LabelControlType)controlType).setMaxLength(nMaxLength);
                                    validationRequired = true;
                                }
                                else if (control instanceof UploadControl)
                                {
                                    // An upload's size is checked against the subject's maximum
                                    // attachment size, where 0 means use the application default.
                                    // With a limit of 1000, a request for 2000 is rejected with a
                                    // message showing 1000, and the old size is kept.
                                    int maxAttachmentSize = subject.getMaxAttachmentSize();
                                    if (maxAttachmentSize == 0)
                                        maxAttachmentSize = Utilities.getDefaultMaxAttachmentSize();
                                    
                                    if (nMaxLength > maxAttachmentSize)
                                    {
                                        control.setEditStatus(32);
                                        control.setStatus(ObvefenLocaleResolver.translate(FormsUtil.getLocale(form), "Max attachment size (bytes):") + " " + maxAttachmentSize);
                                    }
                                    else
                                        ((UploadControlType)controlType).setMaxSize(nMaxLength);
                                }
                            } 
                            catch (Exception e) {
                            	control.setEditStatus(32);
                                control.setStatus(ObvefenLocaleResolver.translate(FormsUtil.getLocale(form), "Invalid value for max length"));
                            }
                        }
                    }
                    else 
                    {
                        // no max length given: clear it
                        if (!inTable && control instanceof InputControl)
                            ((InputControlType)controlType).setMaxLength(-1);
                        else if (!inTable && control instanceof UploadControl)
                            ((UploadControlType)controlType).setMaxSize(0);
                        else if (control instanceof LabelControl) 
                            ((LabelControlType)controlType).setMaxLength(-1);
                    }
                    
                    // A positive minFiles makes the binding required with minOccurs 1 and marks
                    // the control invalid; 0 or less makes it optional and valid. The parsed count
                    // is stored on the type in both cases, and text that does not parse sets edit
                    // status 256.
                    if (!state.isNull("minFiles"))
                    {
                        String minFiles = state.getString("minFiles");
                        if (minFiles != null)
                        {
                            try {                               
                                int nMinFiles = Integer.parseInt(minFiles);
                                
                                if (nMinFiles > 0 )
                                { 
                                    control.getBinding().setMinOccurs((short)1);
                                    control.setValid(false);
                                }
                                else
                                {
                                    control.getBinding().setMinOccurs((short)0);
                                    control.setValid(true);
                                }
                                ((UploadControlType)controlType).setMinFiles(nMinFiles);
                            } 
                            catch (Exception e) {
                            	control.setEditStatus(256);
                                control.setStatus(ObvefenLocaleResolver.translate(FormsUtil.getLocale(form), "Invalid value for min files"));
                            }
                        }
                    }
                    else if (controlType instanceof UploadControlType)
                    {
                        // When minFiles is absent the requirement is dropped. Validity is set back
                        // to true only when the old count was positive, the case in which the
                        // branch above marked the control invalid.
                        int oldMinFiles = ((UploadControlType)controlType).getMinFiles();
                        try {
                            // no min files given: clear it
                            control.getBinding().setMinOccurs((short)0);
                            ((UploadControlType)controlType).setMinFiles(0);
                            if (oldMinFiles > 0)
                                control.setValid(true);
                        } catch (IllegalArgumentException iae) {
                            control.setEditStatus(256);
                            control.setStatus(ObvefenLocaleResolver.translate(FormsUtil.getLocale(form), "Invalid value for min files"));
                        }
                    }
                    
                    if (!state.isNull("maxFiles"))
                    {
                        String maxFiles = state.getString("maxFiles");
                        if (maxFiles != null)
                        {
                            try {                               
                                int nMaxFiles = Integer.parseInt(maxFiles);
                                // minFiles is read from the type after the minFiles step, so it
                                // already reflects this request. A maximum below the minimum is
                                // raised to it and flagged with 512: min 3 and max 1 stores 3. A
                                // negative maximum is flagged without changing the stored value.
                                int nMinFiles = ((UploadControlType)controlType).getMinFiles();
                                
                                if(nMaxFiles >= 0 && nMaxFiles < nMinFiles)
                                { 
                                    ((UploadControlType)controlType).setMaxFiles(nMinFiles);
                                    control.setEditStatus(512);
                                    control.setStatus(ObvefenLocaleResolver.translate(FormsUtil.getLocale(form), "Invalid value for max files. Must be greater than or equal to min files."));
                                }
                                else if (nMaxFiles < 0)
                                { 
                                    control.setEditStatus(512);
                                    control.setStatus(ObvefenLocaleResolver.translate(FormsUtil.getLocale(form), "Invalid value for max files"));
                                }
                                else
                                    ((UploadControlType)controlType).setMaxFiles(nMaxFiles);
                            } 
                            catch (Exception e) {
                            	control.setEditStatus(512);
                                control.setStatus(ObvefenLocaleResolver.translate(FormsUtil.getLocale(form), "Invalid value for max files"));
                            }
                        }
                    }
                    else if (controlType instanceof UploadControlType)
                    {
                        ((UploadControlType)controlType).setMaxFiles(0);
                    }
                    
                    // Content types are stored exactly as sent, blank entries included. The
                    // extensions step below drops entries that are blank after trimming but keeps
                    // the untrimmed text of the others.
                    if (!state.isNull("contentTypes"))
                    {
                        JSONArray newRestrictions = state.getJSONArray("contentTypes");
                        if (newRestrictions != null)
                        {
                            List<String> newRestrictionsList = new ArrayList<String>(newRestrictions.length());
                            for (int i=0; i <  newRestrictions.length(); i++)
                                newRestrictionsList.add(newRestrictions.getString(i));
                            ((UploadControlType)controlType).setContentTypes(newRestrictionsList); 
                        }
                    }
                    else if (controlType instanceof UploadControlType)
                    {
                        List<String> empty = Collections.emptyList();
                        ((UploadControlType)controlType).setContentTypes(empty); 
                    }
                    if (!state.isNull("extensions"))
                    {
                        JSONArray newRestrictions = state.getJSONArray("extensions");
                        if (newRestrictions != null)
                        {
                            List<String> newRestrictionsList = new ArrayList<String>(newRestrictions.length());
                            for (int i=0; i <  newRestrictions.length(); i++) 
                            {
                                if (newRestrictions.getString(i).trim().length() > 0)
                                    newRestrictionsList.add(newRestrictions.getString(i));
                            }
                            ((UploadControlType)controlType).setExtensions(newRestrictionsList); 
                        }
                    }
                    else if (controlType instanceof UploadControlType)
                    {
                        List<String> empty = Collections.emptyList();
                        ((UploadControlType)controlType).setExtensions(empty);
                    }
                    // A form viewer's generated form URI is stored as sent. A failure only sets a
                    // status message, with no edit status code.
                    if (!state.isNull("generatedFormUri")){
                        String genFormUri =  state.getString("generatedFormUri");
                        if (genFormUri != null)
                        { 
                            try {
                                ((FormViewerControlType)controlType).setGeneratedFormUri(genFormUri);
                            }
                            catch(Exception e){
                                control.setStatus(ObvefenLocaleResolver.translate(FormsUtil.getLocale(form), "Invalid value for (generated) form"));
                            }
                            }
                    } 
                    else if (controlType instanceof FormViewerControlType){
                        ((FormViewerControlType)controlType).setGeneratedFormUri(null);
                    } 
                    // This code is common to chart, graph, picklist, ....
                    // we need to save the passed in config alone
                    if (controlType instanceof DataVisComponentType) {
                        DataVisComponentType dct = (DataVisComponentType)controlType;
                        // configOptions, readUrl and transformConfig follow the same rule: an
                        // empty string or an absent key stores null, so none of these properties
                        // is left as an empty string.
                        if (!state.isNull("configOptions")){
                            String val =  state.getString("configOptions");
                            dct.setConfigOptions((val == null || val.length() == 0) ? null : val);
                        } 
                        else 
                            dct.setConfigOptions(null);
                    }
                    if (controlType instanceof DataBoundComponentType) {
                        DataBoundComponentType dct = (DataBoundComponentType)controlType;
                        if (!state.isNull("readUrl")){
                            String val =  state.getString("readUrl");
                            dct.setReadUrl((val == null || val.length() == 0) ? null : val);
                        } 
                        else 
                            dct.setReadUrl(null);
                        if (!state.isNull("transformConfig")){
                            String val =  state.getString("transformConfig");
                            dct.setTransformConfig((val == null || val.length() == 0) ? null : val);
                        } 
                        else 
                            dct.setTransformConfig(null);
                    }
                    
                    // hint, help, name and flags are not set for controls in a table, except labels
                    if (!inTable || (control instanceof LabelControl))  
                    {
                        // The hint is cleaned of invalid HTML characters and passed through
                        // makeXSSSafeHtml before it is stored. The validation message below goes
                        // only through makeXSSSafeHtml, and for both an empty result stores null.
                        if (!state.isNull("hint"))
                        {
                            String hint = state.getString("hint");
                            hint = FormsUtil.removeInvalidHTMLChars(hint);
                            hint = FormsUtil.makeXSSSafeHtml(hint);
                            controlType.setHint(((hint == null) || (hint.length() == 0)) ? null : hint);
                        }
                        else
                            controlType.setHint(null);
                        
                        if (!state.isNull("validationMsg"))
                        {
                            String validationMsg = state.getString("validationMsg");
                            validationMsg = FormsUtil.makeXSSSafeHtml(validationMsg);
                            controlType.setValidationMsg(((validationMsg == null) || (validationMsg.length() == 0)) ? null : validationMsg);
                        }
                        else
                            controlType.setValidationMsg(null);
                        
                        // The external id, the control's name, is normalized in three steps:
                        // characters are mapped to ASCII equivalents, invalid HTML characters are
                        // removed, and the result is turned into a valid qualified name. The
                        // literal action becomes _action, the same rule applyUniqueNameFromLabel
                        // applies.
                        if (!state.isNull("extId"))
                        { 
                            String extId = state.getString("extId");
                            extId = FormsUtil.convertUnicodeToAsciiEquivalent(extId, "Name");
                            extId = FormsUtil.removeInvalidHTMLChars(extId);
                            extId = FormsUtil.toValidQName(extId);
                            
                            if ("action".equals(extId))
                                extId = "_action";
                            
                            if ((extId != null) && (extId.length() > 0))
                            {
                                // A changed name is applied through applyUniqueName, and
                                // updateTableHeader makes handleTableHeader copy it to the other
                                // rows of a table column later. An unchanged name only rewrites
                                // the binding name.
                                if (!extId.equals(controlType.getExtId()))
                                {   
                                    Utilities.applyUniqueName(control, controlType, form, user, extId);
                                    updateTableHeader = true;
                                }
                                else
                                {
                                    if (control.getBinding() != null)
                                        control.getBinding().setName(extId);
                                }
                            }
                            else
                            {
                                // An id that normalizes to empty clears both the type's extId and
                                // the binding name, and the table header sync still runs.
                                controlType.setExtId(null);
                                if (control.getBinding() != null)
                                    control.getBinding().setName(null);
                                
                                updateTableHeader = true;
                            }
                        }
                        else
                        {
                            controlType.setExtId(null);
                            if (control.getBinding() != null)
                                control.getBinding().setName(null);
                            
                            updateTableHeader = true;
                        }
                        
                        // Help text must parse as XML once wrapped in a span. On a parse error the
                        // previous help stays and bit 2 is ORed into the edit status, so flags
                        // from earlier steps survive. An empty help string leaves the old help
                        // unchanged, while an absent key clears it.
                        if (!state.isNull("help"))
                        {
                            String help = state.getString("help");
                            
                            help = FormsUtil.removeInvalidHTMLChars(help);
                            help = FormsUtil.makeXSSSafeHtml(help);
                            
                            if ((help != null) && (help.length() > 0))
                            {
                                try
                                { 
                                    FormsUtil.parseString("<span>" + help + "</span>");
                                    controlType.setHelp(help);
                                }
                                catch(SAXException e) 
                                {
                                	control.setEditStatus(control.getEditStatus() | 2);
                                    control.setStatus(ObvefenLocaleResolver.translate(FormsUtil.getLocale(form), "Invalid help string. If you are using HTML, please make sure it is valid."));
                                }
                            }
                        }
                        else
                            controlType.setHelp(null);
                        
                        // flags set directly on the control type
                        if (!state.isNull("password"))
                        {
                            // Pattern of the flag keys below: the text true, in any letter case,
                            // sets the flag, any other non-null text clears it, and an absent key
                            // leaves it unchanged. password, hidelabel and sensitive go on the
                            // type, while visible and enabled go on the instance.
                            String password = state.getString("password");
                            if (Boolean.parseBoolean(password))
                                control.getType().setPassword(true);
                            else if (password != null)
                                control.getType().setPassword(false);
                        }
                        
                        if (!state.isNull("hidelabel"))
                        {
                            String hidelabel = state.getString("hidelabel");
                            if (Boolean.parseBoolean(hidelabel))
                                control.getType().setHidelabel(true);
                            else if (hidelabel != null)
                                control.getType().setHidelabel(false);
                        }
                        
                        if (!state.isNull("sensitive"))
                        {
                            String sensitive = state.getString("sensitive");
                            if (Boolean.parseBoolean(sensitive))
                                control.getType().setSensitive(true);
                            else if (sensitive != null)
                                control.getType().setSensitive(false);
                        }
                        
                        if (!state.isNull("visible"))
                        {
                            String visible = state.getString("visible");
                            if (Boolean.parseBoolean(visible))
                                control.setVisible(true);
                            else if (visible != null)
                                control.setVisible(false);
                        }
                        
                        // multipleDisabled must be sent only for upload controls, and phoneBreak
                        // and tabletBreak only for page breaks. For any other control the
                        // unchecked cast fails and the whole PUT ends in a ServletException.
                        if (!state.isNull("multipleDisabled"))
                        {
                            String multipleDisabled = state.getString("multipleDisabled");
                            if (Boolean.parseBoolean(multipleDisabled))
                                (((UploadControlType)control.getType())).setMultipleDisabled(true);
                            else if (multipleDisabled != null)
                                (((UploadControlType)control.getType())).setMultipleDisabled(false);
                        }
                        if (!state.isNull("phoneBreak"))
                        {
                            String phoneBreak = state.getString("phoneBreak");
                            PageBreakControlType pbct = (PageBreakControlType)control.getType();
                            if (Boolean.parseBoolean(phoneBreak))
                                pbct.setPhoneBreak(true);
                            else if (phoneBreak != null)
                                pbct.setPhoneBreak(false);
                            // The break flags are copied to the page breaks that open the other
                            // tabs of the same switch, so all tabs carry the same settings.
                            updatePageBreaksInOtherTabs((PageBreakControl)control, pbct);
                        }
                        if (!state.isNull("tabletBreak"))
                        {
                            String tabletBreak = state.getString("tabletBreak");
                            PageBreakControlType pbct = (PageBreakControlType)control.getType();
                            if (Boolean.parseBoolean(tabletBreak))
                                pbct.setTabletBreak(true);
                            else if (tabletBreak != null)
                                pbct.setTabletBreak(false);
                            updatePageBreaksInOtherTabs((PageBreakControl)control, pbct);
                        }
                        
                        // printable on the instance is a tristate (null, true, false); reset it
                        control.setPrintable(null);
                        // The instance value was cleared just above, which leaves the type's
                        // printable flag as the only printable value set by this request.
                        if (!state.isNull("printable"))
                        {
                            String printable = state.getString("printable");
                            if (Boolean.parseBoolean(printable))
                                control.getType().setPrintable(true);
                            else if (printable != null)
                                control.getType().setPrintable(false);
                        }
                        
                        if (!state.isNull("enabled"))
                        {
                            String enabled = state.getString("enabled");
                            if (Boolean.parseBoolean(enabled))
                                control.setEnabled(true);
                            else if (enabled != null)
                                control.setEnabled(false);
                        }
                    }
                    
                    // Custom controls carry a name prefix. A sent prefix is normalized like extId
                    // and length-checked with truncateControlName(namePrefix, 0). An absent or
                    // empty prefix is replaced by C followed by the user's counter through
                    // applyNamePrefix.
                    if (controlType.isCustom())
                    {
                        if (!state.isNull("namePrefix"))
                        {
                            String namePrefix = state.getString("namePrefix");
                            namePrefix = FormsUtil.convertUnicodeToAsciiEquivalent(namePrefix, "Name");
                            namePrefix = FormsUtil.removeInvalidHTMLChars(namePrefix);
                            namePrefix = FormsUtil.toValidQName(namePrefix);
                            // always verify length
                            namePrefix = Utilities.truncateControlName(namePrefix, 0);
    
                            if ((namePrefix!= null) && (namePrefix.length() > 0))
                            {
                                // only if changed
                                if (!namePrefix.equals(controlType.getNamePrefix()))
                                {
                                    Set<Control> l = new HashSet<Control>();
                                    Utilities.findDocumentSiblings(l, new HashSet<Control>(), control, true);
                                    // On a clash with document siblings, candidates from
                                    // truncateControlName(namePrefix, i) are tried for i from 1 to
                                    // 999, and the first one without a clash is kept. If all 999
                                    // clash, the old prefix stays, bit 4 is ORed in and a warning
                                    // is logged.
                                    if (Utilities.isDuplicateNamePrefix(l, control, namePrefix))
                                    {
                                        int i=1;
                                        boolean success = false;
                                        for (; i < 1000; i++)
                                        {        
                                            String newPrefix = Utilities.truncateControlName(namePrefix, i);
                                            if(!Utilities.isDuplicateNamePrefix(l, control, newPrefix))
                                            { 
                                                controlType.setNamePrefix(newPrefix);
                                                success = true;
                                                break;
                                            }
                                        }
                                        if (!success) {
                                            control.setEditStatus(control.getEditStatus() | 4);
                                            control.setStatus(ObvefenLocaleResolver.translate(FormsUtil.getLocale(form), "Could not generate unique name prefix from:") + " " + namePrefix);
                                            LOGGER.warn("Could not generate unique name prefix for custom control after 1000 attempts: " + namePrefix + " for control type: " + controlType.getId() + " in formtype: " + form.getType().getId() + " for user: " + user.getId());
                                        }
                                    }
                                    else
                                        controlType.setNamePrefix(namePrefix);
                                }
                            }
                            else
                            {
                                Utilities.applyNamePrefix(control, controlType, "C" + UserUtil.getUniqueCounter(user));
                            }
                        }
                        else
                        {
                            controlType.setNamePrefix(null);
                            Utilities.applyNamePrefix(control, controlType, "C" + UserUtil.getUniqueCounter(user));
                        }
                        
                    }
                    
                    // optString yields an empty string for an absent key, which skips the label
                    // step and keeps the old label. The name candidate is derived from the raw
                    // label before the label's own HTML cleanup.
                    String label = state.optString("label");
                    String potentialExtId = FormsUtil.convertUnicodeToAsciiEquivalent(label, "Name");
                    potentialExtId = FormsUtil.removeInvalidHTMLChars(potentialExtId);
                    label = FormsUtil.removeInvalidHTMLChars(label);
                    // makeXSSSafeHtml is applied to labels only when the container's
                    // isCleanXssFromLabels setting is on.
                    if (ApplicationContainer.isCleanXssFromLabels()){
                        label = FormsUtil.makeXSSSafeHtml(label);
                    }
                    if ((label != null) && (label.length() > 0))
                    { 
                        try
                        {
                             // the parser does not allow an unescaped "&" in the label
                             String s = label.replace("&", "&amp;");
                             // This parse only checks well-formedness. The stored label is the
                             // unescaped text, so an & stays as typed.
                             FormsUtil.parseString("<span>" + s + "</span>");
                             String qname = FormsUtil.toValidQName(potentialExtId);
                             
                             // a name was given or the control already has one
                             if (!state.isNull("extId") || ((control.getBinding() != null && control.getBinding().getName() != null)))
                             {
                                 // When a name was sent or the binding already has one, the label
                                 // is stored directly. A name is derived from the label only if
                                 // the type still has no extId.
                                 controlType.setLabel(label);
                                 if (controlType.getExtId() == null)
                                 {
                                    applyUniqueNameFromLabel(user, control, controlType, form, label, qname);
                                    updateTableHeader = true;
                                 }
                             }
                             else
                             {
                                 // derive the name from the label; reject labels that do not give a valid name
                                 NameChecker n11 = new Name11Checker();
                                 // The qname must pass the XML 1.1 name check, and then every
                                 // character must be a Java identifier part, a dot or a hyphen. A
                                 // colon passes the first test but fails the second, so a:b is
                                 // flagged with Invalid character in label: followed by the colon.
                                 if (n11.isQName(qname))
                                 {
                                     StringCharacterIterator si = new StringCharacterIterator(qname);
                                     for (Character ch = si.first(); ch != CharacterIterator.DONE; ch = si.next())
                                     {
                                         if (!Character.isJavaIdentifierPart(ch) && (ch != '.') && (ch != '-'))
                                         {
                                        	 control.setEditStatus(control.getEditStatus() | 1);
                                            control.setStatus(ObvefenLocaleResolver.translate(FormsUtil.getLocale(form), "Invalid character in label:") + " " + ch);
                                            break;
                                         }
                                     }
                                 }
                                 else
                                 {
                                	 control.setEditStatus(control.getEditStatus() | 1);
                                    control.setStatus(ObvefenLocaleResolver.translate(FormsUtil.getLocale(form), "Invalid character(s) in label. Cannot generate valid name. Resolves to:") + " " + qname);
                                    
                                 }
                                 // A name is derived only when no flag is set. That includes flags
                                 // from earlier steps, such as an invalid rows value, since the
                                 // edit status was reset to 0 at the start.
                                 if (control.getEditStatus() == 0)
                                 {    
                                     applyUniqueNameFromLabel(user, control, controlType, form, label, qname);
                                     updateTableHeader = true;
                                 }
                             }
                        }
                        catch(SAXException e) 
                        {
                        	// The message repeats the label with < and > escaped, so the status
                        	// text carries no live markup.
                        	control.setEditStatus(control.getEditStatus() | 1);
                            if (LOGGER.isDebugEnabled())
                                LOGGER.debug("Label is invalid.", e);
                            control.setStatus(ObvefenLocaleResolver.translate(FormsUtil.getLocale(form), "Invalid label:") + " " + label.replace("<","&lt;").replace(">", "&gt;"));
                        }
                    }
                    // For colored types, an unknown or absent colour name falls back to NONE
                    // inside a table and to DEFAULT elsewhere.
                    if (controlType instanceof ColoredControl)
                    {
                        ColoredControl coloredControl = (ColoredControl)controlType;
                        if (!state.isNull("controlColor"))
                        {
                            String controlColor = state.getString("controlColor");
                            ControlColors cc = ControlColors.get(controlColor);
                            if (cc != null)
                                coloredControl.setControlColor(cc);
                            else
                            {
                                if(inTable)
                                    coloredControl.setControlColor(ControlColors.NONE);
                                else
                                    coloredControl.setControlColor(ControlColors.DEFAULT);
                            }
                        }
                        else
                        {
                            if(inTable)
                                coloredControl.setControlColor(ControlColors.NONE);
                            else
                                coloredControl.setControlColor(ControlColors.DEFAULT);
                        }
                    }
                    
                    if (!state.isNull("placeholder"))
                    {
                        String placeholder = state.getString("placeholder");
                        placeholder = FormsUtil.removeInvalidHTMLChars(placeholder);
                        controlType.setPlaceholder(((placeholder == null) || (placeholder.length() == 0)) ? null : placeholder);
                    }
                    else
                        controlType.setPlaceholder(null);
                            
                    // Decorator settings are applied in two steps, and the second wins.
                    // defaultDecorator, or the trigger rule, sets the flag first; then
                    // customDecorator may override it, where icon-default turns the default
                    // decorator on with the type's default prepend and any other value turns it
                    // off.
                    if (!state.isNull("defaultDecorator"))
                    {
                        String defaultDecorator = state.getString("defaultDecorator");
                        
                        if("true".equalsIgnoreCase(defaultDecorator))
                            controlType.setUseDefaultDecorator(true);
                        else
                            controlType.setUseDefaultDecorator(false);                      
                    }
                    else if (controlType instanceof TriggerControlType && 
                              controlType instanceof ColoredControl &&
                              TriggerDisplayTypes.TRIGGER_LITERAL.toString().equals(controlType.getDisplayType()))
                    {
                        // A plain trigger with no explicit setting is decorated only when its
                        // colour is not NONE and the form is decorated.
                        ColoredControl cct = (ColoredControl)controlType;
                        if (!cct.getControlColor().equals(ControlColors.NONE) && FormsUtil.isDecorated(form))
                            controlType.setUseDefaultDecorator(true);
                        else
                            controlType.setUseDefaultDecorator(false);
                    }
                    else 
                        controlType.setUseDefaultDecorator(false); 
                    
                    if (!state.isNull("customDecorator"))
                    {
                        String customPrepend = state.getString("customDecorator");
                        if ("icon-default".equals(customPrepend))
                        {
                            controlType.setUseDefaultDecorator(true);
                            controlType.setCustomDecorator(FormsUtil.getDefaultPrepend(controlType));
                        }
                        else 
                        {
                            controlType.setUseDefaultDecorator(false);
                            controlType.setCustomDecorator((customPrepend == null || customPrepend.length() == 0) ? null : customPrepend);
                        }
                    }
                    else if(controlType instanceof OutputControlType &&
                            controlType instanceof ColoredControl &&
                            ContentDisplayTypes.LINK_LITERAL.toString().equals(controlType.getDisplayType()))
                        controlType.setCustomDecorator(FormsUtil.getDefaultPrepend(controlType));
                    else if(controlType instanceof OutputControlType &&
                            controlType instanceof ColoredControl &&
                            TextDisplayTypes.MESSAGE_LITERAL.toString().equals(controlType.getDisplayType())) 
                        controlType.setCustomDecorator(FormsUtil.getDefaultPrepend(controlType));
                    else
                        controlType.setCustomDecorator(null);
                    
                    // richTextEntryMode is stored on the output instance, not on its type.
                    if (!state.isNull("richTextEntryMode") && control instanceof OutputControl) 
                    {
                        String richTextEntryMode = state.getString("richTextEntryMode");
                        ((OutputControl) control).setRichTextEntryMode(Boolean.parseBoolean(richTextEntryMode));
                    }
                    // Date and time formats are looked up by name with DateFormats.get, and an
                    // empty string stores null. Both casts require a date-time type.
                    if (!state.isNull("dateFormat"))
                    {
                        String dateFormat = state.getString("dateFormat");
                        DateTimeControlType ic = (DateTimeControlType)controlType;
                        if (dateFormat != null && dateFormat.length() > 0)
                        {
                            LOGGER.debug("--->>" + DateFormats.get(dateFormat));
                            ic.setDateFormat(DateFormats.get(dateFormat));
                        }
                        else 
                            ic.setDateFormat(null);
                    }
                    if (!state.isNull("timeFormat"))
                    {
                        String timeFormat = state.getString("timeFormat");
                        DateTimeControlType ic = (DateTimeControlType)controlType;
                        if (timeFormat != null && timeFormat.length() > 0)
                            ic.setTimeFormat(DateFormats.get(timeFormat)); 
                        else
                            ic.setTimeFormat(null);
                    }
                    // required is set on the instance and forces revalidation at the end of the
                    // handler.
                    if (!state.isNull("required"))
                    {
                        String required = state.getString("required");
                        control.setRequired(Boolean.parseBoolean(required));
                        validationRequired = true;
                    }
                    // Turning the comment option off also clears any comment text already entered
                    // on the select.
                    if (!state.isNull("comment"))
                    {
                        String other = state.getString("comment");
                        if (Boolean.parseBoolean(other))
                        {
                            ((SelectControlType)control.getType()).setCommentEnabled(true);
                        }
                        else if (other != null)
                        {
                            ((SelectControl)control).setCommentValue(null);
                            ((SelectControlType)control.getType()).setCommentEnabled(false);
                        }
                    }
                    // commentRows falls back to 1 when it is empty or not a number: abc stores 1
                    // and 4 stores 4.
                    if (!state.isNull("commentRows"))
                    {                        
                        Integer value = null;
                        String rows = state.getString("commentRows");
                        if(rows != null && rows.length() != 0)
                        {
                            try
                            {
                                value = Integer.parseInt(rows);
                            }
                            catch(NumberFormatException e)
                            {
                                value = null;
                            }
                        }
                        else
                            value = null;
                        
                        
                        if(value == null)
                            value = 1;
                        
                        ((SelectControlType)control.getType()).setCommentRows(value);

                    }
                    // For selects, a change of options source type sets edit status 2049. The
                    // web-service source takes optionsUrl as sent, while the form-submissions
                    // source builds the URL from app and type ids.
                    if (control instanceof SelectControl) // if a select control
                    {
                    	SelectControlType sct = (SelectControlType)control.getType();
                    	
                        if (!state.isNull("optionsSrcType"))
                        { 
                            String optionsSrcType =  state.optString("optionsSrcType");
                            if(!optionsSrcType.equals(sct.getOptionsSrcType()))
                                control.setEditStatus(2049);

                            sct.setOptionsSrcType(optionsSrcType);
                        }
                        
                        if("WEB_SERVICE".equals(sct.getOptionsSrcType()))
                        {
                            if (!state.isNull("optionsUrl"))
                                sct.setOptionsUrl(state.getString("optionsUrl"));
                            else
                                sct.setOptionsUrl(null);
                        }
                        
                        else if("obvefenForm".equals(sct.getOptionsSrcType()))
                        {
                            // parse the current app and type ids from the options url to see if anything has changed
                            String currentAppId = null;
                            String currentTypeId = null;
                            String url = sct.getOptionsUrl();
                            if(url != null)
                            {
                                // /app/ is 5 characters and /formtype/ and /flowtype/ are both 10.
                                // For .../app/A1/formtype/T9/submissions2 the app id is therefore
                                // A1 and the type id is T9. A URL with no slash after the type id
                                // leaves currentTypeId null.
                                int index = url.indexOf("/app/");
                                if(index >= 0)
                                {
                                    int endIndex = url.indexOf("/formtype/", index);
                                    int endTypeIndex = -1;
                                    if(endIndex >= 0)
                                    {
                                        currentAppId = url.substring(index + 5, endIndex);
                                        endTypeIndex = url.indexOf("/", endIndex + 10);
                                    }
                                    else
                                    {
                                        endIndex = url.indexOf("/flowtype/", index);
                                        if(endIndex >= 0)
                                        {
                                            currentAppId = url.substring(index + 5, endIndex);
                                            endTypeIndex = url.indexOf("/", endIndex + 10);
                                        }
                                    } 
                                    if(endTypeIndex >= 0)
                                    {
                                        if(endIndex >= 0)
                                            currentTypeId = url.substring(endIndex + 10, endTypeIndex);
                                    }
                                }
                            }
                            // {form.application.id} is kept as literal text in the URL. When no
                            // app id is sent it stays in place, and srcApp is this request's
                            // application.
                            String appId = "{form.application.id}";
                            if (!state.isNull("entityAppId")){
                                appId = state.getString("entityAppId");
                            } 
                            boolean selectedAppChanged = (currentAppId == null || !currentAppId.equals(appId));
                            
                            String typeId = "";
                            
                            // A sent type id is used only when the app did not change. Switching
                            // apps resets the type id to an empty string.
                            if (!state.isNull("entityTypeId") && !selectedAppChanged){
                                typeId =  state.getString("entityTypeId");
                            } 
                            boolean selectedTypeChanged = (currentTypeId == null || !currentTypeId.equals(typeId));
                            
                            Application srcApp = application;
                            if (!StringUtils.isEmpty(appId) && !"{form.application.id}".equals(appId)){
                                srcApp = user.getApplication(appId);
                            }
                            
                            // is the type one of the form types in the source app
                            boolean isFormType = false;
                            
                            // The type id selects the URL form: a match among srcApp's form types
                            // gives a formtype submissions URL, and anything else a flowtype one.
                            // For an app id other than the placeholder, user.getApplication must
                            // return an application.
                            for(FormTypeWrapper ftw: srcApp.getFormTypes())
                            {
                                if(ftw.getFormType().getId().equals(typeId))
                                {
                                    isFormType = true;
                                    break;
                                }
                            }
                            
                            String optionsUrl = null;
                            
                            // In MessageFormat, text inside single quotes is literal. The
                            // {form.tenant.id} and {form.user.uuid} placeholders therefore survive
                            // unformatted, while {0} and {1} take appId and typeId.
                            if(isFormType)
                                optionsUrl =  MessageFormat.format("obvefen://obvefen/web/tn/'{form.tenant.id}'/u/'{form.user.uuid}'/app/{0}/formtype/{1}/submissions2?sortField=submitteddate&sortDir=desc&start=0&rows=500", appId, typeId);
                            else 
                                optionsUrl = MessageFormat.format("obvefen://obvefen/web/tn/'{form.tenant.id}'/u/'{form.user.uuid}'/app/{0}/flowtype/{1}/submissions2?sortField=submitteddate&sortDir=desc&start=0&rows=500", appId, typeId);
                            
                            if(!optionsUrl.equals(sct.getOptionsUrl()))
                                sct.setOptionsUrl(optionsUrl);
                            
                            // Edit status 2049 is set when either id differs from what the old URL
                            // held, including when the old URL could not be parsed and an id
                            // stayed null.
                            if(selectedAppChanged || selectedTypeChanged)
                                control.setEditStatus(2049);
                        }


                        // Bind paths are stored as sent and reset to null when absent.
                        if (!state.isNull("optionsValueBindPath"))
                            sct.setOptionValueBindPath(state.getString("optionsValueBindPath"));
                        else
                            sct.setOptionValueBindPath(null);

                        if (!state.isNull("optionsLabelBindPath"))
                            sct.setOptionLabelBindPath(state.getString("optionsLabelBindPath"));
                        else
                            sct.setOptionLabelBindPath(null);

                    }
                   
                    // checkValid must only be sent for submit types and newwindow only for link
                    // types, or the casts fail and abort the save.
                    if (!state.isNull("checkValid"))
                    {
                        String checkValid = state.getString("checkValid");
                        if (Boolean.parseBoolean(checkValid))
                            ((SubmitControlType)controlType).setCheckValid(true);
                        else if (checkValid != null)
                            ((SubmitControlType)controlType).setCheckValid(false);
                    }
                    
                    
                    if (!state.isNull("newwindow"))
                    {
                        String newwindow = state.getString("newwindow");
                        if (Boolean.parseBoolean(newwindow))
                            ((LinkControlType)control.getType()).setNewWindow(true);
                        else if (newwindow != null)
                            ((LinkControlType)control.getType()).setNewWindow(false);
                    }
                    
                    if (!state.isNull("docExclude"))
                    {
                        String docExclude = state.getString("docExclude");
                        if (Boolean.parseBoolean(docExclude))
                            control.getType().setExcludeFromDocument(true);
                        else if (docExclude != null)
                            control.getType().setExcludeFromDocument(false);
                    }
                    // Edit status 2049 is set only when the flag actually flips, from false to
                    // true or from true to false. false to false and true to true leave the edit
                    // status alone.
                    if (!state.isNull("promptOnDelete"))
                    {
                      String promptOnDeleteStr = state.getString("promptOnDelete");
                      boolean promptOnDelete = Boolean.parseBoolean(promptOnDeleteStr);
                      boolean currentPromptOnDelete = (control.getType().isPromptOnDelete());
                      if ((promptOnDelete || currentPromptOnDelete) &&
                          !(promptOnDelete == currentPromptOnDelete)) {
                    	  control.setEditStatus(2049);
                      }
                      
                      if(promptOnDelete)
                        control.getType().setPromptOnDelete(true);
                      else
                        control.getType().setPromptOnDelete(false);
                        
                    }
                    if (!state.isNull("deletePrompt"))
                    {
                        String delPrompt = state.getString("deletePrompt");
                        if (delPrompt != null && delPrompt.length() > 0)
                            control.getType().setDeletePrompt(delPrompt);
                        else 
                            control.getType().setDeletePrompt(null);
                    }
                    
                    // binding min max occurs
                    try
                    {
                        // Occurs values are parsed as shorts that default to 0, and a value that
                        // does not parse is ignored with a status. Max is then raised to min when
                        // smaller, and a max of 0 becomes 1: min 2 with max 1 gives 2 and 2, and
                        // min 0 with max 0 gives 0 and 1.
                        if(state.has("maxOccurs") || state.has("minOccurs"))
                        {
                            short minOccurs = 0; 
                            short maxOccurs = 0;
                            
                            String maxOccursStr = null;
                            if(state.has("maxOccurs"))
                                maxOccursStr = state.getString("maxOccurs");
                            
                            if(maxOccursStr != null)
                            {
                                try 
                                {
                                    maxOccurs = Short.parseShort(maxOccursStr);
                                }
                                catch(NumberFormatException e)
                                {
                                	control.setEditStatus(512);
                                    control.setStatus(ObvefenLocaleResolver.translate(FormsUtil.getLocale(form), "Max occurs is invalid. Ignoring"));
                                }
                            }
                            
                            String minOccursStr = null;
                            if(state.has("minOccurs"))
                                minOccursStr = state.getString("minOccurs");
                            
                            if(minOccursStr != null)
                            {
                                try 
                                {
                                    minOccurs = Short.parseShort(minOccursStr);
                                }
                                catch(NumberFormatException e)
                                {
                                	control.setEditStatus(256);
                                    control.setStatus(ObvefenLocaleResolver.translate(FormsUtil.getLocale(form), "Min occurs is invalid. Ignoring"));
                                }
                            }
                            
                            if(minOccurs > maxOccurs)
                                maxOccurs = minOccurs;
                            if (maxOccurs == 0)
                                maxOccurs = 1;
                            
                            // in a table? then the binding for row 1 item of the repeat covers all
                            if (control instanceof TableControl)
                            {
                                // The table's first child is taken as its repeat, and that
                                // repeat's first child as the first row; the first item of that
                                // row carries the occurs. handleRepeat later copies them to the
                                // other rows.
                                updatedChildRepeatItem = ((RepeatControl)((TableControl)control).getControls().get(0)).getControls().get(0);
                                updatedChildRepeatItem.getBinding().setMaxOccurs(maxOccurs);
                                updatedChildRepeatItem.getBinding().setMinOccurs(minOccurs);
                                updateChildRepeatItems = true;
                            }
                            else
                            {
                                control.getBinding().setMaxOccurs(maxOccurs);
                                control.getBinding().setMinOccurs(minOccurs);
                            }
                            validationRequired = true;
                        }
                        
                    }
                    catch(JSONException e)
                    {
                        // ignore - we don't set this attribute all the time
                    }
                    // binding allowed values
                    try
                    {
                        // Allowed values arrive as one value=label per line, with CRLF normalized
                        // to LF first. Text that is empty after trimming is rejected with bit
                        // 0x800, and nothing changes.
                        if(!state.isNull("allowedValues"))
                        {
                            List oav = control.getBinding().getAllowedValues();
                            List oldAllowedValues = new BasicEList();
                            oldAllowedValues.addAll(oav);
                            
                            String allowedValues = state.getString("allowedValues");
                            allowedValues = allowedValues.replace("\r\n", "\n");
                           
                            String[] valuesAndOrLabels = allowedValues.trim().split("\n");
                            
                            if(valuesAndOrLabels.length == 0 || (valuesAndOrLabels.length == 1 && (valuesAndOrLabels[0] == null || valuesAndOrLabels[0].trim().length() == 0)))
                            {
                                control.setEditStatus(control.getEditStatus() | 0x800);
                                control.setStatus(ObvefenLocaleResolver.translate(FormsUtil.getLocale(form), "Empty options are not allowed"));
                            }
                            else
                            {
                                boolean updated = false;
                            	// For a schema-typed binding whose simple type already lists
                            	// allowed values, each line is taken as a label only, and
                            	// setSelectItemLabels relabels the existing items in order.
                            	if (controlType.getBindingType().isTyped()) // is typed?
                        		{
                        			SimpleElementType set = (SimpleElementType)controlType.getBindingType().getNodeType();
                        			if (!set.getValueType().getAllowedValues().isEmpty())
                        			{
                        				// set the labels now
                        				if (valuesAndOrLabels.length == 1 && valuesAndOrLabels[0].length() == 0)
                        					valuesAndOrLabels = new String[0];
                        				FormsUtil.setSelectItemLabels((SelectControl)control, valuesAndOrLabels);
                        				updated = true;
                        			}
                        		}
                            	
                            	if (!updated) {
                            		boolean error = false;
	                            	// Each line is split at the first =. a=Alpha gives value a
	                            	// with label Alpha, b or b= gives b=b, and a=b=c gives value a
	                            	// with label b=c. =x is rejected because the value is empty. A
	                            	// label that does not parse jumps to the SAXException catch,
	                            	// and the options stay unchanged.
	                            	for(int i = 0; i < valuesAndOrLabels.length; i++)
	                            	{
	                            		String vl = valuesAndOrLabels[i];
	                            		String[] val = vl.split("=", 2);
	                            		String value = val[0].trim();
	                            		if(value == null || value.length() == 0)
	                            		{
	                            			control.setEditStatus(control.getEditStatus() | 0x800);
	                            			control.setStatus(ObvefenLocaleResolver.translate(FormsUtil.getLocale(form), "Option syntax is: value=label. The value cannot be empty."));
	                            			error = true;
	                            			break;
	                            		}
	                            		String labl = null;
	                            		if (val.length == 1 || val[1].trim().length() == 0)
	                            			labl = value;
	                            		else
	                            			labl = val[1].trim();
	                            		
	                            		labl = FormsUtil.removeInvalidHTMLChars(labl);
	                            		labl = FormsUtil.makeXSSSafeHtml(labl);
	                            		FormsUtil.parseString("<span>" + labl + "</span>"); // check if valid. throws SAXException
	                            		// modify valuesAndOrLabels array elements to reflect now valid labels
	                            		valuesAndOrLabels[i] = value + "=" + labl;
	                            	}
	                            	if (!error)
	                            	{	
		                            	// Items are rebuilt only when order or content differs
		                            	// from the binding's previous allowed values. Old [a=A,
		                            	// b=B] and new [b=B, a=A] differ in position. Old [a=A,
		                            	// b=B, c=C] and new [a=A, b=B] leave c=C in the copy,
		                            	// which also counts as a change. Rebuilding clears the
		                            	// stored values.
		                            	int index = 0;
		                            	for (String vl : valuesAndOrLabels) {
		                            		if (index != oldAllowedValues.indexOf(vl))
		                            		{
		                            			updated = true;
		                            		}
		                            		index++;
		                            	}
	                            		for (String vl : valuesAndOrLabels) 
		                            	{
		                            		if (!oldAllowedValues.contains(vl))
		                            		{
		                            			updated = true;
		                            			break;
		                            		}
		                            		else
		                            			oldAllowedValues.remove(vl);
		                            	}
		                            	
		                            	if (updated || !oldAllowedValues.isEmpty())
		                            	{
		                            		if (valuesAndOrLabels.length == 1 && valuesAndOrLabels[0].length() == 0)
		                            			valuesAndOrLabels = new String[0];
		                            		Utilities.addSelectItems((SelectControl)control, valuesAndOrLabels);
		                            		control.setValues(null);
		                            	}
	                            	}
                            	}
                            }
                        }
                    }
                    catch(SAXException e)
                    {
                        control.setEditStatus(control.getEditStatus() | 0x800);
                        control.setStatus(ObvefenLocaleResolver.translate(FormsUtil.getLocale(form), "Invalid option(s)"));
                    }
                    catch(JSONException e)
                    {
                        // ignore - we don't set this attribute all the time
                    }
                    
                    // e-role holds a JSON array encoded as a string. Empty role names are skipped,
                    // and an absent key clears all roles.
                    if(!state.isNull("e-role"))
                    {
                        controlType.getRole().clear();
                        JSONArray jarr = new JSONArray(state.getString("e-role"));
                        for(int i = 0; i < jarr.length(); i++)
                        {
                            String s = jarr.getString(i);       
                            if(s != null && s.length() > 0)
                                controlType.getRole().add(s);
                        }
                    }
                    else
                        controlType.getRole().clear();
                    // signable sets only the signable flag, wetSignable sets both flags, and any
                    // other value or absence clears both. mustSign is checked afterwards and
                    // forces signable on whenever the key is present, whatever its value.
                    if(!state.isNull("req-signature"))
                    {
                        String reqSignature = state.optString("req-signature");
                        if(reqSignature.equals("signable"))
                        {
                            controlType.setSignable(true);
                            controlType.setWetSignable(false);
                        }
                        else if (reqSignature.equals("wetSignable"))
                        {
                            controlType.setSignable(true);
                            controlType.setWetSignable(true);
                        }
                        else
                        {
                            controlType.setSignable(false);
                            controlType.setWetSignable(false);
                        }
                    }
                    else
                    {
                        controlType.setSignable(false);
                        controlType.setWetSignable(false);
                    }
                    if(!state.isNull("mustSign"))
                    {
                        controlType.setMustSign(true);
                        controlType.setSignable(true);
                    }
                    else
                        controlType.setMustSign(false);
                    // lockSign and e-show-unauthorized only test for presence. e-show-unauthorized
                    // is inverted: sending it sets hideUnauthorized false, and omitting it sets
                    // hideUnauthorized true.
                    if(!state.isNull("lockSign"))
                    {
                        controlType.setLockSigned(true);
                        
                    }    
                    else
                        controlType.setLockSigned(false);
                    if(!state.isNull("e-show-unauthorized"))
                    {
                        controlType.setHideUnauthorized(false);
                    }    
                    else
                        controlType.setHideUnauthorized(true);
                    // For combo boxes, the user and role sources get fixed tenant-scoped lookup
                    // URLs, and other sources take optionsUrl as sent. An absent source type is
                    // stored as an empty string, and bindPath is null when absent.
                    if (controlType instanceof ComboBoxControlType) 
                    {
                    	ComboBoxControlType comboBox = (ComboBoxControlType)controlType;
                        if (!state.isNull("optionsSrcType"))
                        {
                        	String optionSrcType = state.optString("optionsSrcType");
                        	if(!optionSrcType.equals(comboBox.getOptionsSrcType()))
                                control.setEditStatus(2049);
                        	comboBox.setOptionsSrcType(optionSrcType);
                        	if ("obvefenUsers".equals(optionSrcType))
                        		comboBox.setOptionsUrl("/obvefen/web/tn/{form.tenant.id}/users?match=");
                        	else if ("obvefenRoles".equals(optionSrcType))
                        		comboBox.setOptionsUrl("/obvefen/web/tn/{form.tenant.id}/roles?match=");
                        	else if(!state.isNull("optionsUrl"))
                                comboBox.setOptionsUrl(state.getString("optionsUrl"));
                            else
                                comboBox.setOptionsUrl(null);
                        }
                        else
                        	comboBox.setOptionsSrcType("");
                        comboBox.setBindPath(state.optString("bindPath", null));
                        
                        // getBoolean accepts a JSON boolean or the strings true and false. Any
                        // other value throws a JSONException, which aborts the save.
                        if (!state.isNull("singleValueOnly")){
                            if(state.getBoolean("singleValueOnly")){
                                comboBox.setSingleValueOnly(true);
                            }
                            else {
                                comboBox.setSingleValueOnly(false);
                            }
                        }
                        else {
                            comboBox.setSingleValueOnly(false);                             
                        }
                    }
                    // Columns.get maps the sent column name to an enum value. The grid columns key
                    // requires a panel type, since the cast is unchecked.
                    if(!state.isNull("e-columns"))
                    {
                        String columns = state.getString("e-columns");
                        controlType.setColumns(Columns.get(columns));
                    }
                    if(!state.isNull("e-grid-columns"))
                    {
                        String columns = state.getString("e-grid-columns");
                        ((PanelControlType)controlType).setGridColumns(Columns.get(columns));
                    }
                    // The style helpers derive setter names from these keys, so each key must
                    // match a setter on the style class. A key with no matching setter makes
                    // getMethod throw and fails the whole save.
                    setStringStyleProperty(controlType, state, "e-width");
                    setStringStyleProperty(controlType, state, "e-height");
                    // Switch cases are skipped here, because each case's control width is set from
                    // its switch control's state in the loop below.
                    if (!(controlType instanceof SwitchCaseType))
                        setStringStyleProperty(controlType, state, "e-control-width");
                    setStringStyleProperty(controlType, state, "e-background-color");
                    // Border width, style and colour are always cleared on the edited type, while
                    // the switch case loop below copies them from the state onto each tab.
                    setStringStyleProperty(controlType, (String)null, "e-border-width");
                    setStringStyleProperty(controlType, (String)null, "e-border-style");
                    setStringStyleProperty(controlType, (String)null, "e-border-color");
                    setStringStyleProperty(controlType, state, "e-label-width");
                    setStringStyleProperty(controlType, state, "e-label-color");
                    setStringStyleProperty(controlType, state, "e-label-size");
                    setStringStyleProperty(controlType, state, "e-item-width");
                    setBooleanStyleProperty(controlType, state, "e-label-bold");
                    setBooleanStyleProperty(controlType, state, "e-label-italic");
                    setBooleanStyleProperty(controlType, state, "e-new-line");
                    setBooleanStyleProperty(controlType, state, "e-expandable");
                    setBooleanStyleProperty(controlType, state, "e-show-picker");
                    setBooleanStyleProperty(controlType, state, "e-hide-item-label");
                    setStringStyleProperty(controlType, state, "e-row-borders");
                    setBooleanStyleProperty(controlType, state, "e-row-striping");
                    setBooleanStyleProperty(controlType, state, "e-row-hover");
                    setBooleanStyleProperty(controlType, state, "e-order-column-hilight");
                    setBooleanStyleProperty(controlType, state, "e-compact");
                    setBooleanStyleProperty(controlType, state, "e-wrap");
                    setBooleanStyleProperty(controlType, state, "e-selectable-rows");
                    if (controlType instanceof OutputControlType)
                    {
                    	setBooleanStyleProperty(controlType, state, "e-center");
                    }
                    // A switch control's width, background, border and label styling are copied to
                    // every case type from the same state keys.
                    if (controlType instanceof SwitchControlType)
                    {
                    	for(Object o: ((SwitchControlType)controlType).getSwitchCaseTypes())
                    	{
                    		setStringStyleProperty((ControlType)o, state, "e-control-width");
                    		setStringStyleProperty((ControlType)o, state, "e-background-color");
                    		setStringStyleProperty((ControlType)o, state, "e-border-width");
                    		setStringStyleProperty((ControlType)o, state, "e-border-style");
                    		setStringStyleProperty((ControlType)o, state, "e-border-color");
                    		setStringStyleProperty((ControlType)o, state, "e-label-width");
                    		setStringStyleProperty((ControlType)o, state, "e-label-color");
                    		setStringStyleProperty((ControlType)o, state, "e-label-size");
                    		setBooleanStyleProperty((ControlType)o, state, "e-label-bold");
                    		setBooleanStyleProperty((ControlType)o, state, "e-label-italic");
                    	}
                    }
                    setBooleanStyleProperty(controlType, state, "e-horizontal");
                    // Spaces are stripped from the CSS class before it is stored, and an empty
                    // result stores null.
                    if (!state.isNull("cssClass")){ 
                       String klass = Utilities.stripSpaces(state.getString("cssClass"));
                       controlType.getStyle().setCssClass((klass != null) && (klass.length() > 0) ? klass : null);
                    }
                    else {
                       controlType.getStyle().setCssClass(null);
                    }                    
                    if (!state.isNull("altText"))
                        controlType.setAlternateText(state.getString("altText"));
                    else
                        controlType.setAlternateText(null);
                    
                    // the designer's control shows the type's texts (it becomes the type's default form)
                    control.setLabel(controlType.getLabel());
                    control.setHint(controlType.getHint());
                    control.setHelp(controlType.getHelp());
                    // handleRepeat must run after all property edits, so the repeated copies get
                    // the final binding name, occurs, flags and select items. handleTable then
                    // pushes a header label's properties into every row of its column.
                    handleRepeat(control, form, updateChildRepeatItems, updatedChildRepeatItem);
                    
                    // sync the table column items with their header label
                    handleTable(control);
                    
                    if (updateTableHeader)
                    	handleTableHeader(control); 
                    
                    // For a non-transient image with no value, the name of the first asset becomes
                    // the value.
                    if (controlType instanceof OutputControlType) {
                        if (!state.isNull("transient")) {
                            boolean isTransient = Boolean.valueOf(state.optString("transient"));
                            controlType.setTransient(isTransient);
                            
                            if( !isTransient && (controlType instanceof ImageControlType) && StringUtils.isEmpty((String)control.getValue()))
                                if(controlType.getAssets().size() > 0)
                                        control.setValue(controlType.getAssets().get(0).getName());
                        }
                        else {
                            controlType.setTransient(false);
                        }
                    }

                    // A sent value is checked before it is stored. Link controls need an absolute
                    // URI, and other outputs must parse as XML inside a span. An invalid URL is
                    // still stored and flagged with 0x400, while markup that does not parse leaves
                    // the value unchanged and marks the control invalid.
                    if (!state.isNull("value"))
                    {
                        boolean validURL = true;
                        try
                        {
                            String s =  state.optString("value");
                            if (control instanceof LinkControl)
                            {
                            	validURL = Utilities.isValidAbsoluteURI(s);
                            }
                            else 
                            {
                                FormsUtil.parseString("<span>" + s + "</span>"); // check if valid. throws SAXException
                            }
                            
                            // Empty HTML tags in output values are expanded, except the tags
                            // listed in NO_EXPAND_TAGS.
                            if (control instanceof OutputControl)
                            	s = FormsUtil.expandEmptyHtmlTags(s, NO_EXPAND_TAGS);
                                
                            ((OutputControl)control).setOutputValue(s);
                            ((OutputControlType)controlType).setOutputValue(s);
                            if (!validURL)
                            {
                            	control.setEditStatus(control.getEditStatus() | 0x400);
                                control.setStatus(ObvefenLocaleResolver.translate(FormsUtil.getLocale(form), "Invalid URL. You must use absolute URLs."));
                            }
                        }
                        
                        catch(SAXException e) {
                            control.setValid(false);
                            control.setStatus(ObvefenLocaleResolver.translate(FormsUtil.getLocale(form), "Invalid content: the content must be well-formed HTML."));
                            validationRequired = true;
                        }
                    }
                    else if (control instanceof LinkControl)
                    {
                        // Without a value, a link gets the default link value in both its binding
                        // and its output value.
                        EList values = new BasicEList(1);
                        values.add(com.galranex.util.Constants.LINK_DEFAULT_VALUE);
                        control.getBinding().setValuesAsStringList(values);
                    	((LinkControl)control).setOutputValue(com.galranex.util.Constants.LINK_DEFAULT_VALUE);
                    }
                    else if (!(control instanceof VideoControl) && !(control instanceof ImageControl))
                    {
                        // A form viewer's binding value is the generated form's name. It is
                        // resolved through the flow type when a flow is present and through the
                        // form type otherwise, and a null name is stored as an empty string.
                        if (control instanceof FormViewerControl) {
                            String formGenName = "";
                            if(flow != null){
                                formGenName = FlowsUtil.getGeneratedFormNameFromUri
                                    ((FormGenerationContainer)flow.getType(), 
                                     ((FormViewerControlType)controlType).getGeneratedFormUri());
                            }
                            else {
                                formGenName = FlowsUtil.getGeneratedFormNameFromUri
                                    ((FormGenerationContainer)form.getType(), 
                                     ((FormViewerControlType)controlType).getGeneratedFormUri());
                            }
                            EList values = new BasicEList(1);
                            values.add((formGenName != null)?formGenName:"");
                            control.getBinding().setValuesAsStringList(values);
                        } 
                        else if (control instanceof OutputControl) {
                            // Other output controls, except videos and images, are reset to the
                            // text Message when no value is sent.
                            EList values = new BasicEList(1);
                            values.add("Message");
                            control.getBinding().setValuesAsStringList(values);
                            ((OutputControl)control).setOutputValue("Message");
                        }
                    }
                    
                    if (validationRequired) // validate only if necessary
                        FormValidAnalyzer.validateForm(form, true);
                    
                    // The reply is sent without XHTML, since no control was replaced on this path.
                    generateState(form, accumulator, request, response);
                    
                }
                catch(Exception e)
                {
                    // Any failure is printed to standard error and rethrown wrapped in a
                    // ServletException. The finally block below still unregisters the accumulator.
                    e.printStackTrace();
                    throw new ServletException(e);
                }
                finally
                {
                    AdapterUtil.getEObjectAdapter(form).unregister(accumulator);
                }
            }
           
            // For a page break directly inside a tab, copies its phone and tablet flags and its
            // instance printable value to the first control of every other tab in the same switch.
            // Each of those tabs must begin with a page break, since the first control is cast
            // without a check. A page break outside a tab is left alone.
            public void updatePageBreaksInOtherTabs(PageBreakControl control, PageBreakControlType pbct)
            {
                if (control.getParentControl() instanceof SwitchCase)
                {
                    SwitchCase swc = (SwitchCase)control.getParentControl();
                    if (swc != null)
                    {
                        SwitchControl swco = swc.getSwitchControl();
                        for (SwitchCase sc: swco.getSwitchCases())
                        {
                            if (sc == swc)
                                continue;
                            PageBreakControl pbc = (PageBreakControl)sc.getControls().get(0);
                            ((PageBreakControlType)pbc.getType()).setPhoneBreak(pbct.isPhoneBreak());
                            ((PageBreakControlType)pbc.getType()).setTabletBreak(pbct.isTabletBreak());
                            pbc.setPrintable(control.getPrintable());
                        }
                    }
                }
            }
            
            // Derives the control's name from a label qname: truncates it, renames action to
            // _action and checks it against document siblings. On a clash, names from
            // truncateControlName(qname, i) are tried for i from 2 to 999; the first free one is
            // used and bit 0x80 is set. The name goes to the binding, the extId and the table
            // cells and headers, together with the label. If none is free, bit 1 and a status are
            // set and the label is not stored.
            private void applyUniqueNameFromLabel(User user, Control control,
                                                  ControlType controlType, Form form, 
                                                  String label, String qname)
            {
                qname = Utilities.truncateControlName(qname, 0);

                if ("action".equals(qname))
                    qname = "_action";
                
                Set<Control> l = new HashSet<Control>();
                Utilities.findDocumentSiblings(l, new HashSet<Control>(), control, true);
                // The first clash test also takes the label into account, while the retries check
                // the candidate name alone with isDuplicateName.
                if (Utilities.isDuplicateNameFromLabel(l, control,label, qname))
                {
                    boolean success = false;
                    for (int i=2; i < 1000; i++)
                    {        
                        String newname = Utilities.truncateControlName(qname, i);
                        if(!Utilities.isDuplicateName(l, control, newname)) {
                            // the first non-duplicate name is used
                            control.setEditStatus(control.getEditStatus() | 0x80);
                            if (control.getBinding() != null)
                                control.getBinding().setName(newname);
                            controlType.setExtId(newname);
                            controlType.setLabel(label);
                            Utilities.applyUniqueNameForTableControl(control, newname); //set dom value if its inside a table
                            Utilities.applyUniqueNameForTableHeaderControl(control, newname); //set dom value if its table header control
                            success = true;
                            break;
                        }
                    }
                    if (!success) {
                    	 control.setEditStatus(control.getEditStatus() | 1);
                        control.setStatus(ObvefenLocaleResolver.translate(FormsUtil.getLocale(form), "Could not generate unique name from label:") + " " + label);
                        LOGGER.warn("Could not generate unique name for label after 1000 attempts: " + label + " for control type: " + controlType.getId() + " in formtype: " + form.getType().getId() + " for user: " + user.getId());
                    }   
                    return;
                }
                // no dup? set it.
                if (control.getBinding() != null)
                    control.getBinding().setName(qname);
                controlType.setExtId(qname);
                controlType.setLabel(label);
                Utilities.applyUniqueNameForTableControl(control, qname); //update the dom value of the control
                Utilities.applyUniqueNameForTableHeaderControl(control, qname); //update the dom value of the tableHeaderControl
            }
        });
        
        // DELETE removes either a tab, when the action is removeCase, or the control together with
        // its type. Both paths first clear the form's current.editing bucket value.
        this.handle("DELETE", new TransactedResourceHandler()
        {
            public static final String REMOVE_CASE_ACTION = "removeCase";
            public void handle(String path, final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException 
            {
                Application app = (Application)request.getAttribute("com.galranex.forms.user.Application");
                Control control = (Control)request.getAttribute(controlAttribute);
                ControlType controlType = control.getType();
                Form f = control.getForm();
                FormType ft = f.getType();
                ControlStateAccumulator accumulator = null;
                GenericBucketAdapter.get(f).setValue("current.editing", null);
                
                String action = request.getParameter("action");
                
                if (REMOVE_CASE_ACTION.equals(action))
                {
                    assert control instanceof SwitchCase;
                    // remove the component instance
                    SwitchControl swControl = ((SwitchCase)control).getSwitchControl();
                    // The tab instance and its type are removed from their parent lists. When the
                    // last tab goes, the whole switch control and its type are removed as well.
                    swControl.getSwitchCases().remove(control);
                    // remove the type
                    ((SwitchCaseType)controlType).getSwitchControlType().getSwitchCaseTypes().remove(controlType);
                    
                    if (swControl.getSwitchCases().isEmpty()) // clean up the tabbed page if empty
                    {
                        SwitchControlType swControlType = (SwitchControlType)swControl.getType();
                        FormsUtil.removeControl(swControl); 
                        FormTypeUtil.removeControlType(app, ft, swControlType);
                    }
                    // This branch replies with only the removed tab's id and uses no accumulator.
                    try {
                        JSONObject obj = new JSONObject().put("itemId", control.getId());
                        String json = "x=" + obj.toString();
                        response.setContentType("text/json; charset=utf-8");
                        response.getOutputStream().write(json.getBytes("utf-8"));
                    }
                    catch(Exception e)
                    {
                        throw new ServletException(e);
                    }
                }
                else
                {
                    try { 
                        // The accumulator comes from ControlStateAccumulator.adapt on the form and
                        // is unregistered in the finally block. arr collects every removed control
                        // id for the reply.
                        accumulator = ControlStateAccumulator.adapt(f);
                        JSONObject obj = new JSONObject();
                        JSONArray arr = new JSONArray();
                        obj.put("controls", arr);
        
                        boolean inTable = false;
                        
                        Control tableItem = null;
                        SwitchCase swc = null;
                        boolean inTableInRepeat = false;
                        Set<ControlType> labelTypes = new HashSet<ControlType>();
                        Set<ControlType> tableItemTypes = new HashSet<ControlType>();
                        // Three cases follow: a control inside a repeat, including a header label
                        // of a table that is itself repeated; a header label of a plain table; and
                        // any other control.
                        if (EObjectUtil.getAscendent(control, RepeatControl.class) != null) // repeating 
                        {
                            // a label in a table header: remove the whole column, i.e. the label
                            // and the matching item of every row, in each instance of the table
                            if ((control instanceof LabelControl)
                                && (control.eContainer() instanceof TableHeaderControl))
                            {
                                // Removing a header label of a repeated table removes that column
                                // in every instance of the table. That means the label instance
                                // with the same type id and every instance of the matching row
                                // item.
                                inTableInRepeat = true; // the types are removed below
                                TableHeaderControl tableHeader = FormsUtil.getTableHeaderForLabel((LabelControl)control);
                                TableControl table = FormsUtil.getTableForTableHeader(tableHeader);
                                
                                // now remove the corresponding columns
                                List<Instance> tableInstances = InstanceUtil.allInstancesOf(table.getType(), control.getForm().getRootControl());
                                for (Instance tableInstance: tableInstances)
                                {   
                                    RepeatControl tableRepeat = FormsUtil.getRepeatInTable((TableControl)tableInstance);
                                    TableControl tableControlInstance =  (TableControl)tableInstance;
                                    // grab the table header child
                                    TableHeaderControl tableHeaderControlInstance = tableControlInstance.getTableHeader();
                                    for (Control labelControlInstance: tableHeaderControlInstance.getControls())
                                    {
                                        if (labelControlInstance.getType().getId().equals(control.getType().getId()))
                                        {
                                            // rowIndex is the label's position in the header and
                                            // so the column index in the first row: the third
                                            // label gives index 2, which is the third item of row
                                            // 0.
                                            int rowIndex = tableHeaderControlInstance.getControls().indexOf(labelControlInstance);
                                            SectionControl sc = FormsUtil.getRowInTable((TableControl)tableInstance, 0);
                                            FormsUtil.unsetTableWidth((TableControl)tableInstance);
                                            FormsUtil.removeControl(labelControlInstance);
                                            accumulator.removeControl(labelControlInstance);
                                            arr.put(labelControlInstance.getId());
                                            Control row =  sc.getControls().get(rowIndex);
                                            // remove section control instances
                                            removeAllInstances(row, accumulator, arr, tableRepeat);
                                            // Types are gathered in sets and removed once after
                                            // the loop, because every table instance refers to the
                                            // same label and item types.
                                            labelTypes.add(control.getType());
                                            tableItemTypes.add(row.getType());
                                            break;
                                        }
                                    }
                                }
                            }
                            else 
                                removeAllInstances(control, accumulator, arr, control.getForm().getRootControl()); // remove all the repeats
                        }
                        else if ((control instanceof LabelControl) &&
                                (control.eContainer() instanceof TableHeaderControl))
                        {
                            // In a plain table the header label and the column item go together.
                            // The item is found through the label's index in the header (header
                            // index 1 gives item 1 of row 0), and every instance of it in the
                            // table's repeat is removed.
                            inTable = true;
                            TableHeaderControl thc = FormsUtil.getTableHeaderForLabel((LabelControl)control);
                            int index =  thc.getControls().indexOf(control);
                            TableControl tc = FormsUtil.getTableForTableHeader(thc);
                            SectionControl sc = FormsUtil.getRowInTable(tc, 0);
                            tableItem = sc.getControls().get(index);
                            
                            FormsUtil.unsetTableWidth(tc);
                            FormsUtil.removeControl(control);
                            accumulator.removeControl(control);
                            arr.put(control.getId());
                            removeAllInstances(tableItem, accumulator, arr, FormsUtil.getRepeatInTable(tc));
                        }
                        else // simple case 
                        {
                            // Delete pagebreak
                            if (control instanceof PageBreakControl && control.getParentControl() instanceof SwitchCase)
                            {
                                // grab the swc to delete the pagebreaks in the other tabs
                                swc = (SwitchCase)control.getParentControl();
                            }
                            // A page break directly inside a tab records that tab in swc, so the
                            // page breaks opening the other tabs are removed after the types.
                            FormsUtil.removeControl(control);
                            accumulator.removeControl(control);
                            arr.put(control.getId());
                        }
                        // record the removed assets
                        ConfigurationAdapter ca = ConfigurationAdapter.get(f); 
                        // Removed asset keys are recorded on the flow's configuration adapter when
                        // a flow is present, and on the form's otherwise. Each asset of the
                        // deleted type is then removed from the form type.
                        Flow flow = (Flow)request.getAttribute("flow");
                        if(flow != null) ca = ConfigurationAdapter.get(flow);
                        
                        if(ca != null) 
                            ca.addRemovedAssets(AssetsUtil.getAssetKeys(app, (flow != null?flow.getType():null), ft, controlType.getAssets(), null));
                        
                        for (Asset asset: controlType.getAssets())
                            Utilities.removeChildAsset(asset, ft);
                        
                        // Type removal follows the branch taken. A repeated table column removes
                        // the collected label and item types. Otherwise the control's own type is
                        // removed, plus the item type for a plain table column.
                        if (inTableInRepeat)
                        {
                            for (ControlType lct: labelTypes)
                               FormTypeUtil.removeControlType(app, ft, lct); 
                            for (ControlType tct: tableItemTypes)
                                FormTypeUtil.removeControlType(app, ft, tct); 
                        }
                        else
                        {
                            FormTypeUtil.removeControlType(app, ft, controlType);
                            if (inTable)
                                FormTypeUtil.removeControlType(app, ft, tableItem.getType());
                        }
                        
                        // The first control of each other tab is taken to be a page break and
                        // removed, along with its type and id.
                        if (swc != null)
                        {
                            SwitchControl swco = swc.getSwitchControl();
                            for (SwitchCase sc: swco.getSwitchCases())
                            {
                                if (sc == swc)
                                    continue;
                                PageBreakControl pbc = (PageBreakControl)sc.getControls().get(0);
                                PageBreakControlType pbct = (PageBreakControlType)pbc.getType();
                                FormsUtil.removeControl(pbc);
                                accumulator.removeControl(pbc);
                                arr.put(pbc.getId());
                                FormTypeUtil.removeControlType(app, ft, pbct); 
                            }
                        }
                        // The reply lists the removed ids under controls and the accumulated
                        // changes under accumulatedStates.
                        obj.put("accumulatedStates", Utilities.getFullChangedStates(accumulator));
                        String json = "x=" + obj.toString();
                        response.setContentType("text/json; charset=utf-8");
                        response.getOutputStream().write(json.getBytes("utf-8"));
                    }
                    catch(JSONException e)
                    {
                        throw new ServletException(e);
                    } finally {
                        AdapterUtil.getEObjectAdapter(f).unregister(accumulator);
                    }
                 }
            }
            
            // Removes every instance of the control's type found under root, including the control
            // itself when it lies under root. Each removal is recorded in the accumulator and in
            // the id list.
            private void removeAllInstances(Control control, ControlStateAccumulator accumulator, JSONArray arr, Control root)
            {
                List<Instance> instances = InstanceUtil.allInstancesOf(control.getType(), root); // remove all the repeats
                for (Instance i: instances)
                {    
                    Control repeatItem = (Control)i;
                    FormsUtil.removeControl(repeatItem);
                    accumulator.removeControl(repeatItem);
                    arr.put(repeatItem.getId());
                }
            }
        });
    }
    
    /**
     * Moves the control with id sourceId into or next to destinationControl. Each branch edits the
     * type tree and the instance tree at the same positions, keeping them in step. Returns a JSON
     * string: either the accumulated states, plus XHTML when controls were added, or an object
     * holding an error. A missing source or a circular move throws.
     */
    public static String moveControl(final HttpServletRequest request, 
                                     final HttpServletResponse response,
                                     Control destinationControl, 
                                     ControlType destinationControlType,
                                     String sourceId, 
                                     String where,
                                     ApplicationContainer container) throws ServletException
    {
        Form form = destinationControl.getForm();
        ControlStateAccumulator accumulator = null;
        List<Control> addedControls = null;
        try
        {
            accumulator = new ControlStateAccumulator(); 
            // Registered before the move so the resulting changes are collected, and unregistered
            // in the finally block.
            AdapterUtil.getEObjectAdapter(form).register(accumulator, ControlStateAccumulator.getNotificationStrategy());
            Control sourceControl = Utilities.findControl(destinationControl.getForm(), sourceId);
            if (sourceControl == null)
                throw new ServletException("Could not find source control instance. Id: " + sourceId);
            ControlType sourceControlType = sourceControl.getType();
            // A tab moves between switch controls: it is removed first and then inserted right
            // after the destination tab, so the index is looked up after the removal. The assert
            // is the only check that the destination is a tab.
            if (sourceControlType instanceof SwitchCaseType) {
                assert (destinationControlType instanceof SwitchCaseType);
                // move the type
                SwitchControlType destSwitchControlType = ((SwitchCaseType)destinationControlType).getSwitchControlType();
                SwitchControlType srcSwitchControlType = ((SwitchCaseType)sourceControlType).getSwitchControlType();
                srcSwitchControlType.getSwitchCaseTypes().remove(sourceControlType);
                int index = destSwitchControlType.getSwitchCaseTypes().indexOf(destinationControlType);
                destSwitchControlType.getSwitchCaseTypes().add(index + 1, (SwitchCaseType)sourceControlType);
                // move the component instances
                SwitchControl destSwitchControl = ((SwitchCase)destinationControl).getSwitchControl();
                SwitchControl srcSwitchControl = ((SwitchCase)sourceControl).getSwitchControl();
                srcSwitchControl.getSwitchCases().remove(sourceControl);
                index = destSwitchControl.getSwitchCases().indexOf(destinationControl);
                destSwitchControl.getSwitchCases().add(index + 1, (SwitchCase)sourceControl);
            }
            else if ((destinationControlType instanceof LabelControlType) && 
                     (sourceControlType instanceof LabelControlType) &&
                     (destinationControlType.eContainer() instanceof TableHeaderControlType))
            {
                // moved a label in a table. so get the corresponding section controls
                // and move them along. first... move the labels themselves
                TableHeaderControl thc = FormsUtil.getTableHeaderForLabel((LabelControl)destinationControl);
                TableHeaderControlType thct = (TableHeaderControlType)thc.getType();
                // origSrcIndex is taken before the removal and aIndex after it. With header [A, B,
                // C, D], moving A to the right of C gives origSrcIndex 0; C's index becomes 1
                // after the removal, aIndex is 2, and the header becomes [B, C, A, D]. The same
                // remove(0)/add(2) is applied to the row type and to every row, so the columns
                // stay aligned with the header.
                int origSrcIndex = thct.getControlTypes().indexOf(sourceControlType);
                thct.getControlTypes().remove(sourceControlType);
                // add within same table
                int index = thct.getControlTypes().indexOf(destinationControlType);
                int aIndex = ("right".equals(where)) ? index + 1: index;
                thct.getControlTypes().add(aIndex, sourceControlType);
                thc.getControls().remove(sourceControl);
                thc.getControls().add(aIndex, sourceControl);
                // now the section controls
                TableControl tc = FormsUtil.getTableForTableHeader(thc);
                
                RepeatControl rc = FormsUtil.getRepeatInTable(tc);
                RepeatControlType rct = (RepeatControlType)rc.getType();
                // The row type is the first child type of the table's repeat type.
                SectionControlType sct = (SectionControlType)rct.getControlTypes().get(0);
                // move this repeat's control
                sct.getControlTypes().add(aIndex, sct.getControlTypes().remove(origSrcIndex));
                // and all the instances
                for (Control control: rc.getControls())
                {
                    SectionControl sc = (SectionControl)control;
                    sc.getControls().add(aIndex, sc.getControls().remove(origSrcIndex));
                }
            }
            else if ((destinationControlType instanceof LabelControlType) && 
                    (destinationControlType.eContainer() instanceof TableHeaderControlType))
            {
                
                // A control dropped onto a header label becomes a new column after that label. A
                // copy of the palette label goes into the header, the source goes into the first
                // row, and a deep copy goes into every other row.
                addedControls = new ArrayList<Control>();
                TableHeaderControl thc = FormsUtil.getTableHeaderForLabel((LabelControl)destinationControl);
                // Add a new label control
                int index = thc.getControls().indexOf(destinationControl);
                TableControl tc = FormsUtil.getTableForTableHeader(thc);
                // unset the table's width
                FormsUtil.unsetTableWidth(tc);
                Control parentControl = FormsUtil.getRowInTable(tc, 0);
                ControlType parentControlType = parentControl.getType();
                // detach the source type from its parent
                sourceControlType.getParentControlType().getControlTypes().remove(sourceControlType);
                
                // The moved type, and for a group each of its direct child types, loses its
                // border, decorators and colour and is set to twelve columns.
                setControlTypePropertiesSuitableForInTable(sourceControlType);
                if (sourceControlType instanceof GroupControlType)
                {
                    for (ControlType ct: ((GroupControlType) sourceControlType).getControlTypes())
                        setControlTypePropertiesSuitableForInTable(ct);
                }
                
                // The header label is copied from the palette's label control, and
                // setupTableColumnHeader copies the source's texts and label styling onto it.
                Control label = (Control)InstanceTypeUtil.copy(Utilities.findLabelControlInPalette());
                label.setPrintable(null); // wipe out the printable attribute. User has to explicitly set this.
                ControlType labelType = label.getType();
                setupTableColumnHeader(sourceControl, sourceControlType, label, labelType);
                ((TableHeaderControlType)thc.getType()).getControlTypes().add(index + 1, labelType);
                
                thc.getControls().add(index + 1, label);
                addedControls.add(label);
                // insert the source into the first row
                ((GroupControlType) parentControlType).getControlTypes().add(index + 1, sourceControlType);
                ((GroupControl) parentControl).getControls().add(index + 1, sourceControl);
                addedControls.add(sourceControl);
                
                // add the other instances
                RepeatControl rc = FormsUtil.getRepeatInTable(tc);
                for (Object o: rc.getControls())
                {
                    // The first row already holds the source, so it is skipped. Each other row
                    // gets a copy with fresh ids for the control and its binding, and unsetNodes
                    // is called on the copied binding.
                    if (o.equals(parentControl)) // the first row already has it
                        continue;
                    GroupControl gc = (GroupControl)o;
                    
                    Control copy = EcoreUtil.copy(sourceControl); // deep copy of control and binding
                    copy.setId(UUIDGenerator.generateUUID());
                    if (copy.getBinding() != null)
                    {
                        copy.getBinding().setId(UUIDGenerator.generateUUID());
                        copy.getBinding().unsetNodes();
                    }
                    

                    gc.getControls().add(index + 1, copy);
                    addedControls.add(copy);

                }
                
                // apply new name - side effect - some DOM names might change
                Utilities.applyUniqueName(label, labelType, form, 
                                (User)request.getAttribute("com.galranex.forms.user.User"), 
                                 ((sourceControlType.getExtId() != null) ? sourceControlType.getExtId() : 
                                                                           Utilities.toValidQName(
                                                                                         FormsUtil.convertUnicodeToAsciiEquivalent(
                                                                                                    sourceControlType.getLabel(), "Name"))));
            }
            else if (destinationControlType instanceof GroupControlType)
            {
                // Verify that the source control is able to be moved as a repeat item
                if((destinationControlType instanceof RepeatControlType) && sourceControlType instanceof SectionControlType)
                {      
                    // Moving a section into a repeat is refused with a translated error from
                    // MoveIntoRepeatAnalyzer. Nothing has been changed when this error returns.
                    String error =  new VisitorUtilities().new MoveIntoRepeatAnalyzer().analyzeRepeatItem(sourceControlType);
                    if(error != null && error.length() > 0)
                    {
                        JSONObject obj = new JSONObject();
                        obj.put("error", ObvefenLocaleResolver.translate(FormsUtil.getLocale(form), error));
                        return obj.toString();
                    }
                }
                
                // A switch whose tabs start with page breaks may only be moved into the root
                // control. Otherwise a translated error object is returned before any change.
                if(!destinationControl.getId().equals("root-control") && sourceControlType instanceof SwitchControlType)
                {
                    SwitchControlType swct = (SwitchControlType)sourceControlType;
                    for(Object o: swct.getSwitchCaseTypes())
                    {
                        SwitchCaseType sct = (SwitchCaseType)o;
                        if(!sct.getControlTypes().isEmpty() && sct.getControlTypes().get(0) instanceof PageBreakControlType)
                        {
                            JSONObject obj = new JSONObject();
                            obj.put("error", ObvefenLocaleResolver.translate(FormsUtil.getLocale(form), ObvefenStrings.get(206720)));
                            return obj.toString();
                        }
                    }
                }
                
                sourceControlType.getParentControlType().getControlTypes().remove(sourceControlType);
                
                // reset the cardinality of an item moved out of a repeat
                if (sourceControl.getParentControl() instanceof RepeatControl) {
                    // Leaving a repeat, a section gets min 1 and other controls min 0, both with
                    // max 1. The repeat's whole instance list is cleared, which drops the other
                    // repeated copies along with the source.
                    if (sourceControl.getBinding() != null) {
                        if (sourceControl instanceof SectionControl)
                            sourceControl.getBinding().setMinOccurs((short)1);
                        else
                            sourceControl.getBinding().setMinOccurs((short)0);
                        sourceControl.getBinding().setMaxOccurs((short)1);
                    }
                    sourceControl.getParentControl().getControls().clear();
                }
                else
                    sourceControl.getParentControl().getControls().remove(sourceControl);
                
                
                // For in, the source becomes the group's first child, or the second when the
                // destination tab begins with a page break, so the break stays first.
                if ("in".equals(where))
                {
                    if (destinationControlType instanceof SwitchCaseType)
                    {
                        SwitchCaseType sct = (SwitchCaseType)destinationControlType;

                        if(!sct.getControlTypes().isEmpty() && sct.getControlTypes().get(0) instanceof PageBreakControlType)
                        {
                            ((GroupControlType) destinationControlType).getControlTypes().add(1, sourceControlType);
                            ((GroupControl) destinationControl).getControls().add(1, sourceControl);
                        }
                        else
                        {
                            ((GroupControlType) destinationControlType).getControlTypes().add(0, sourceControlType);
                            ((GroupControl) destinationControl).getControls().add(0, sourceControl);
                        }
                    }
                    else
                    {
                        ((GroupControlType) destinationControlType).getControlTypes().add(0, sourceControlType);
                        ((GroupControl) destinationControl).getControls().add(0, sourceControl);
                    }
                    
                    // no adjustment to cardinality, even for a Section
                    
                    // side effect - DOM names might be changed.
                    if ((sourceControlType.getExtId() != null) && (sourceControlType.getExtId().length() > 0))
                    {
                        // Only sources that have an extId are renamed through applyUniqueName and
                        // added to the accumulator.
                        Utilities.applyUniqueName(sourceControl, sourceControlType, form, 
                                        (User)request.getAttribute("com.galranex.forms.user.User"), 
                                         sourceControlType.getExtId());
                        accumulator.addControl(sourceControl);
                    }
                }
                else {
                    // not "in": place the source next to the destination in the same group
                    if (destinationControlType instanceof SwitchCaseType)
                    {
                        // Dropping beside a tab means dropping beside the whole switch control, so
                        // the destination is swapped for its switch.
                        destinationControlType = ((SwitchCaseType)destinationControlType).getSwitchControlType();
                        destinationControl = ((SwitchCase)destinationControl).getSwitchControl();
                    }
                    
                    // The index is looked up separately in the type parent and in the instance
                    // parent. above and left insert before the destination, and anything else
                    // inserts after it.
                    int index = destinationControlType.getParentControlType().getControlTypes().indexOf(destinationControlType);
                    if ("above".equals(where) ||"left".equals(where))
                    {
                        destinationControlType.getParentControlType().getControlTypes().add(index, sourceControlType);
                        // don't forget to change the model
                        index = destinationControl.getParentControl().getControls().indexOf(destinationControl);
                        destinationControl.getParentControl().getControls().add(index, sourceControl);
                    }
                    else
                    {
                        destinationControlType.getParentControlType().getControlTypes().add(index + 1, sourceControlType);
                        // don't forget to change the model
                        index = destinationControl.getParentControl().getControls().indexOf(destinationControl);
                        destinationControl.getParentControl().getControls().add(index + 1, sourceControl);
                    }
                    
                    // no adjustment to cardinality, even for a Section
                    
                    // side effect - DOM names might be changed.
                    if ((sourceControlType.getExtId() != null) && (sourceControlType.getExtId().length() > 0))
                    {
                        Utilities.applyUniqueName(sourceControl, sourceControlType, form, 
                                        (User)request.getAttribute("com.galranex.forms.user.User"), 
                                         sourceControlType.getExtId());
                        accumulator.addControl(sourceControl);
                    }
                }
            } // dest is group
            // inserting above, below, left, right of a non-group
            else {
                
            	// The same page-break tab restriction as in the group case applies here, tested
            	// against the destination's parent instead of the destination.
            	if (sourceControlType instanceof SwitchControlType && !destinationControl.getParentControl().getId().equals("root-control"))
                {
                    SwitchControlType swct = (SwitchControlType)sourceControlType;
                    for(Object o: swct.getSwitchCaseTypes())
                    {
                        SwitchCaseType sct = (SwitchCaseType)o;
                        if(!sct.getControlTypes().isEmpty() && sct.getControlTypes().get(0) instanceof PageBreakControlType)
                        {
                            JSONObject obj = new JSONObject();
                            obj.put("error", ObvefenLocaleResolver.translate(FormsUtil.getLocale(form), ObvefenStrings.get(206720)));
                            return obj.toString();
                        }
                    }
                
                }
            	
                // first, make sure no circular reference
                if (EObjectUtil.isSelfOrAscendent(destinationControlType, sourceControlType)
                 || EObjectUtil.isSelfOrAscendent(destinationControl, sourceControl))
                {
                    // A move of a control into itself or into one of its descendants is refused,
                    // tested on both the type tree and the instance tree.
                    throw new ServletException("Could not move control: circular reference"); // if circular reference exists
                }
                
                sourceControlType.getParentControlType().getControlTypes().remove(sourceControlType);
                
                // reset the cardinality of an item moved out of a repeat
                if (sourceControl.getParentControl() instanceof RepeatControl) {
                    if (sourceControl.getBinding() != null) {
                        if (sourceControl instanceof SectionControl)
                            sourceControl.getBinding().setMinOccurs((short)1);
                        else
                            sourceControl.getBinding().setMinOccurs((short)0);
                        sourceControl.getBinding().setMaxOccurs((short)1);
                    }
                    sourceControl.getParentControl().getControls().clear();
                }
                else
                    sourceControl.getParentControl().getControls().remove(sourceControl);
                
                // With parent types [X, D, Y] and where set to below, D is at index 1 and the
                // source lands at 2, giving [X, D, S, Y]. The instance index is then looked up
                // again in the instance parent.
                int index = destinationControlType.getParentControlType().getControlTypes().indexOf(destinationControlType);
                boolean before = ("above".equals(where) || "left".equals(where));
                destinationControlType.getParentControlType().getControlTypes().add((before ? index: index+1), sourceControlType);
                // don't forget to change the model
                index = destinationControl.getParentControl().getControls().indexOf(destinationControl);
                destinationControl.getParentControl().getControls().add((before ? index: index+1), sourceControl);
                
                // no adjustment to cardinality, even for a Section
                
                // side effect - DOM names might be changed.
                if ((sourceControlType.getExtId() != null) && (sourceControlType.getExtId().length() > 0))
                {
                    Utilities.applyUniqueName(sourceControl, sourceControlType, form, 
                                    (User)request.getAttribute("com.galranex.forms.user.User"), 
                                     sourceControlType.getExtId());
                    accumulator.addControl(sourceControl);
                }
            }
            
            // Removing privileges on signable controls
            if(sourceControlType instanceof SectionControlType && destinationControlType instanceof RepeatControlType && "in".equals(where))
            {
                // A section moved into a repeat loses its signing settings and roles, and is added
                // to the accumulator so the change is reported.
                sourceControlType.setSignable(false);
                sourceControlType.setMustSign(false);
                sourceControlType.getRole().clear();
                accumulator.addControl(sourceControl);
            }
            
            sourceControl.setValid(sourceControl.isValid());
            JSONObject obj = new JSONObject();
            obj.put("accumulatedStates", Utilities.getFullChangedStates(accumulator));
            // Only the header-column case adds controls, so only that case returns rendered XHTML.
            if (addedControls != null)
                ControlFactoryResource.generateControlXhtml(request, response, addedControls, obj, container);
            return obj.toString();
        }
        catch(Exception e)
        {
            // Every failure, including the ServletExceptions thrown above, is wrapped in a new
            // ServletException.
            throw new ServletException(e);
        }
        finally
        {   
            AdapterUtil.getEObjectAdapter(form).unregister(accumulator);
        }
    }

	/* Copies properties from source control and source controlType to the destination control 
	 * and controlType LabelControl
	 *
	 */
	public static void setupTableColumnHeader(Control sourceControl,
			ControlType sourceControlType, Control label, ControlType labelType) {
		// Texts, flags and label styling are copied from the source type, and hidelabel is forced
		// to false on the header.
		labelType.setLabel(sourceControlType.getLabel());
		labelType.setHint(sourceControlType.getHint()); 
		labelType.setHelp(sourceControlType.getHelp());
		labelType.setValidationMsg(sourceControlType.getValidationMsg());
		labelType.setPassword(sourceControlType.isPassword());
		labelType.setPrintable(sourceControlType.isPrintable());
		labelType.setHidelabel(false);
		labelType.setSensitive(sourceControlType.isSensitive());
		labelType.getStyle().setLabelColor(sourceControlType.getStyle().getLabelColor());
		labelType.getStyle().setLabelSize(sourceControlType.getStyle().getLabelSize());
		labelType.getStyle().setLabelBold(sourceControlType.getStyle().isLabelBold());
		labelType.getStyle().setLabelItalic(sourceControlType.getStyle().isLabelItalic());
		// The binding pattern becomes the label's pattern, and a positive input max length becomes
		// its max length. handleTable later pushes both back onto the column items.
		if (sourceControlType.getBindingType() != null)
        		((LabelControlType) labelType).setPattern(sourceControlType.getBindingType().getPattern());
		
		if (sourceControlType instanceof InputControlType) {
			InputControlType ict = (InputControlType)sourceControlType;
			if(ict.getMaxLength() > 0 )
				((LabelControlType) labelType).setMaxLength(ict.getMaxLength());
		}
		
		// visible and enabled must be set on the instance as well
		label.setVisible(sourceControl.isVisible());
		label.setEnabled(sourceControl.isEnabled());
		
	}

    /**
     * Prepares a type for use as a table cell: no border, label shown, no decorators, twelve
     * columns and, for colored types, colour NONE.
     */
    private static  void setControlTypePropertiesSuitableForInTable(ControlType ct)
    {
        ct.getStyle().setBorderStyle("none");
        ct.setHidelabel(false);
        ct.setUseDefaultDecorator(false);
        ct.setCustomDecorator(null);
        ct.setColumns(Columns.TWELVE);
        if (ct instanceof ColoredControl)
            ((ColoredControl) ct).setControlColor(ControlColors.NONE);
    }
    
    /**
     * Generates a binding from a document type id and/or a node type id and sets it on the
     * instance; the binding's type is set on the control type. Returns the control's freshly
     * generated state, with the select flag set for select controls.
     */
    public static String bindControl(Control c, ControlType ct, String docTypeId, String nodeTypeId) throws ServletException {
        //handle binding to xml schema. Generate a Binding
        Binding b = BindingGenerator.generateBinding(c, docTypeId, nodeTypeId);
        c.setBinding(b);
        ct.setBindingType(b.getType());
        JSONObject j =  ControlStateGenerator.generateState(c, (c instanceof SelectControl));
        return j.toString();
    }
    
    // related control types in tables
    private void handleTable(Control control) throws ServletException
    {
    	// Tables themselves and controls outside tables are left alone. A header label pushes its
    	// label, texts, flags, max length and pattern onto every instance of its column's item
    	// type and clears each item's own label. Any other table cell only copies its visibility
    	// to its header label.
    	if (control instanceof TableControl)
    		return;
    	TableControl tc = EObjectUtil.getAscendent(control, TableControl.class);
    	if (tc != null) {
    		ControlType controlType = control.getType();
    		if (control.eContainer() instanceof TableHeaderControl) 
    		{
    			// The label's index in the header picks the item in the first row, whose type
    			// identifies the column: label index 1 means item 1.
    			int indexInParent = ((TableHeaderControl)control.eContainer()).getControls().indexOf(control);
    			RepeatControl rc = FormsUtil.getRepeatInTable(tc);
    			SectionControl sc = FormsUtil.getRowInTable(tc, 0);
    			Control dc = sc.getControls().get(indexInParent);
    			
    			List<Instance> instances = InstanceUtil.allInstancesOf(dc.getType(), rc);
    			LabelControlType lct = (LabelControlType)controlType;
    			JSONObject j = new JSONObject();
                // The pattern is wrapped in a JSON object so handlePattern can be reused with
                // ignoreInTable false. A null pattern makes put remove the key, and the items'
                // patterns are then cleared.
                try {
                    j.put("pattern", lct.getPattern());
                } catch (JSONException e) {
                    throw new ServletException(e);
                }
    			for (Instance i : instances) 
    			{
    				Control ri = (Control)i;
    				ControlType rit = ri.getType();
    				
    				rit.setLabel(controlType.getLabel());
    				ri.setLabel(null);

    			    // Visibility is copied only when the header is visible, so hiding a header
    			    // does not hide the items. enabled is always copied.
    			    if (control.isVisible()) ri.setVisible(control.isVisible());
    			    ri.setEnabled(control.isEnabled());
                    ri.setPrintable(null);
    			    
    				rit.setHelp(controlType.getHelp());
    				rit.setHint(controlType.getHint());
    				rit.setPrintable(controlType.isPrintable());
    				rit.setPassword(controlType.isPassword());
					rit.setSensitive(controlType.isSensitive());
    				rit.setValidationMsg(controlType.getValidationMsg());
    				
    				if (rit instanceof InputControlType)
    					((InputControlType)rit).setMaxLength(lct.getMaxLength());
    				
                    try {  
                        handlePattern(j, ri, rit, false);
                    } catch (JSONException e) {
                        throw new ServletException(e);
                    }
    			}
    		}
    		else
    		{
    			TableHeaderControl thc = FormsUtil.getTableHeaderForControl(control);
    			// The cell's index in its row is used as the header index, so the third cell maps
    			// to the third label.
    			LabelControl lc = (LabelControl)thc.getControls().get(control.getParentControl().getControls().indexOf(control));
    			lc.setVisible(control.isVisible());
    		}
    			
    	}
    }
    // related control types in tables
    private void handleTableHeader(Control control) throws ServletException
    {
    	// After a header label is renamed, copies the binding name and extId of the first row's
    	// item to every other instance of that item's type in the table.
    	if (control instanceof LabelControl) 
    	{
    		TableHeaderControl thc = FormsUtil.getTableHeaderForLabel((LabelControl)control);
    		if (thc != null) 
    		{
    			int index = thc.getControls().indexOf(control);
    			SectionControl sc = FormsUtil.getRowInTable(FormsUtil.getTableForTableHeader(thc), 0);
    			if (sc != null) {
	    			Control c = sc.getControls().get(index);
	    			ControlType ct = c.getType();
	    			List<Instance> instances = InstanceUtil.allInstancesOf(ct, sc.getParentControl());
	    			for (Instance i : instances) {
	    				Control ri = (Control)i;
	    				if (ri == c)
	    					continue;
	    				// Every other instance must have a binding, since its name is set without
	    				// a null check.
	    				ri.getBinding().setName(c.getBinding().getName());
	    				ControlType rit = ri.getType();
	    				rit.setExtId(ct.getExtId());
	    			}
    			}
    		}
    	}
    }
    
    // Updating repeating control instances in the DOM is expensive, 
    // so update only if necessary.
    private void handleRepeat(Control control, Form form, boolean updateChildRepeatItems, Control updatedChildRepeatItem)
    {
        handleRepeat(control, form, updateChildRepeatItems, updatedChildRepeatItem, false);
    }
    
    /**
     * Works in two passes. For a table with new occurs it copies the first row's item onto the
     * other rows. Then, for a control inside a repeat, it copies the control onto every other
     * instance of its type. The edited control itself is skipped by identity.
     */
    private void handleRepeat(Control control, Form form, boolean updateChildRepeatItems, Control updatedChildRepeatItem, boolean updateValues) 
    {
        if (updateChildRepeatItems && control instanceof TableControl)
        {
            RepeatControl rc = (RepeatControl)((TableControl)control).getControls().get(0);
            List<Instance> instances = InstanceUtil.allInstancesOf(updatedChildRepeatItem.getType(), rc);
            for (Instance i: instances) {
                Control repeatItem = (Control)i;
                if (repeatItem == updatedChildRepeatItem)
                    continue;
                updateRepeatItem(repeatItem, updatedChildRepeatItem, updateValues);
            }
        }
        
        if (EObjectUtil.getAscendent(control, RepeatControl.class) != null) // repeating 
        {
            // This scan covers the whole form, so copies of the type in any repeat are updated.
            List<Instance> instances = InstanceUtil.allInstancesOf(control.getType(), form);
            for (Instance i: instances) {
                Control repeatItem = (Control)i;
                if (repeatItem == control)
                    continue;
                updateRepeatItem(repeatItem, control, updateValues) ;
            }
        }
    }

    /**
     * Copies the binding name and occurs, visibility, enabled state, edit status and instance
     * printable value from the edited control. With updateValues, non-empty values are cleared and
     * set again. For selects the item list is rebuilt as well.
     */
    private void updateRepeatItem(Control repeatItem, Control control, boolean updateValues) 
    {
        if (repeatItem.getBinding() != null)
        {
            repeatItem.getBinding().setName(control.getBinding().getName());
            // Update minOccurs and maxOccurs so that it will be properly flagged as an error when a required control is empty
            repeatItem.getBinding().setMinOccurs(control.getBinding().getMinOccurs());
            repeatItem.getBinding().setMaxOccurs(control.getBinding().getMaxOccurs());
            
        }
        repeatItem.setVisible(control.isVisible());
        repeatItem.setEnabled(control.isEnabled());
        repeatItem.setEditStatus(control.getEditStatus());
        repeatItem.setPrintable(control.getPrintable());
        if (updateValues) { // i.e repeating dropdowns
            List<String> v = repeatItem.getValues();
            if (v != null && !v.isEmpty()) {
                // reset to null first, then set the values again
                repeatItem.setValues(null);
                repeatItem.setValues(v);
            }
        }
        if (control instanceof SelectControl) {
            // must set items also
            SelectControl sc = (SelectControl)control;

            if ( control.getType().getBindingType().isTyped())
            {
                // Select items start with an empty entry, so the arrays hold size - 1 entries read
                // from index 1 on: 4 items give 3 labels.
                String[] labels = new String[sc.getSelectItems().size() - 1];
                // set the labels
                SimpleElementType set = (SimpleElementType)control.getType().getBindingType().getNodeType();
                if (!set.getValueType().getAllowedValues().isEmpty())
                {
                    for (int i=0; i < labels.length; i++)
                    {
                        SelectItem si = sc.getSelectItems().get(i + 1); // skip the empty select item
                        labels[i] = si.getLabel();
                    }
                    FormsUtil.setSelectItemLabels((SelectControl)repeatItem, labels);
                }
                else // a typed dropdown without allowed values
                {
                    // add the labels as well, but delimited as value=label
                    for (int i=0; i < labels.length; i++)
                    {
                        SelectItem si = sc.getSelectItems().get(i + 1);
                        labels[i] = si.getValue() + "=" + si.getLabel();
                    }
                    Utilities.addSelectItems((SelectControl)repeatItem, labels);
                }
            }
            else  // not typed
            {
                String[] valuesAndLabels = new String[sc.getSelectItems().size() - 1];
                for (int i=0; i < valuesAndLabels.length; i++)
                {
                    SelectItem si = sc.getSelectItems().get(i + 1);
                    valuesAndLabels[i] = si.getValue() + "=" + si.getLabel();
                }
                Utilities.addSelectItems((SelectControl)repeatItem, valuesAndLabels);
            }
        }
    }

    /**
     * Decides whether the requested type is a real change; without type it is false. For
     * non-schema controls only select display types count, when they differ. For schema controls,
     * requesting text is a change unless the current display type suits the simple type: email,
     * text or phone for strings, quantity for ints, quantity or number for decimals, number for
     * doubles. Any other request counts when it differs.
     */
    private boolean isDifferentControlType(JSONObject state, Control control, ControlType controlType) throws JSONException{
        
        if (state.isNull("type"))
            return false;
        
        String type  = state.getString("type");
        if (type == null)
            return false;
        
        // not schema backed
        if (!FormsUtil.isControlFromSchema(controlType))
        {
            if (SelectDisplayTypes.getByName(type) != null)
            {
                return !type.equals(controlType.getDisplayType());
            }
            return false;
        }
        if (TextDisplayTypes.TEXT_LITERAL.toString().equals(type))
        {
            XSDSimpleTypeDefinition typeDefinition = (XSDSimpleTypeDefinition)controlType.getBindingType().getTypeDefinition();
            if (controlType.getDisplayType() == null)
                controlType.setDisplayType(ControlTypeCreator.getDefaultDisplayType(typeDefinition));
            String s = controlType.getDisplayType(); // old display type
            if (type.equals(controlType.getDisplayType()))
                return false; // same
            if (XSDSimpleTypes.isStringTypeDefinition(typeDefinition)) {
                if (TextDisplayTypes.EMAIL_LITERAL.toString().equals(s) || 
                    TextDisplayTypes.TEXT_LITERAL.toString().equals(s)  ||
                    TextDisplayTypes.PHONE_LITERAL.toString().equals(s))
                    return false;
            }
            else if (XSDSimpleTypes.isIntTypeDefinition(typeDefinition)) {
                if (TextDisplayTypes.QUANTITY_LITERAL.toString().equals(s))
                    return false;
            }
            else if (XSDSimpleTypes.isDecimalTypeDefinition(typeDefinition)) {
                if (TextDisplayTypes.QUANTITY_LITERAL.toString().equals(s) ||
                    TextDisplayTypes.NUMBER_LITERAL.toString().equals(s))
                    return false;
            }
            else if (XSDSimpleTypes.isDoubleTypeDefinition(typeDefinition)){
                if (TextDisplayTypes.NUMBER_LITERAL.toString().equals(s)){
                    return false;
                }
            }
            return true;
        }
        if (!type.equals(controlType.getDisplayType())){
            return true;
        }
         return false;
    }
    
 
    /**
     * Validates and applies a requested type change. Schema controls record the display type on
     * the element type and are rebuilt by handleFromSchemaControl when isDifferentControlType
     * agrees. Other controls are rebuilt by the input, select or repeating handler, while charts
     * and form viewers only take the new display type. Null means no replacement.
     */
    private Control handleType(JSONObject state, Control control, ControlType controlType) throws JSONException, Exception
    {
        if (!state.isNull("type"))
        {
            String type  = state.getString("type");
            if (type != null)
            {
                // validate the type change first
                ControlTypeHandlers.validateTypeChange(type, control); // throws Exception
                if (FormsUtil.isControlFromSchema(controlType)){
                    // Set the binding Element type displayType here also.
                    if (controlType.getBindingType() != null && controlType.getBindingType().getNodeType() != null) {
                        Object nodeType = controlType.getBindingType().getNodeType();
                        // A node type that is not an element type ends the change with no
                        // replacement.
                        if (!(nodeType instanceof ElementType))
                            return null; 
                        ((ElementType)nodeType).setDisplayType(type);
                    }
                    if (!isDifferentControlType(state, control, controlType)) {
                        return null;
                    }
                    // we return a brand new control 
                    // or at least bring it into the valid configuration space
                    return ControlTypeHandlers.handleFromSchemaControl(type, control);
                } 
                if (type.equals(controlType.getDisplayType())) 
                    return null;
                
                if(control instanceof InputControl) 
                    return ControlTypeHandlers.handleFromScratchInputControl(type, control);
                if (control instanceof SelectControl)
                    return ControlTypeHandlers.handleFromScratchSelectControl(type, control);
                // Charts reach the final return null after their display type is set.
                if (control instanceof ChartControl) {
                    controlType.setDisplayType(type);
                } else if (control instanceof FormViewerControl) {
                    controlType.setDisplayType(type);
                    return null;
                }  else if (control instanceof RepeatControl || control instanceof TableControl) {
                    return ControlTypeHandlers.handleFromScratchRepeatingControl(type, control);
                }
            }
        }
        return null;
    }
    
    /**
     * Returns true when the binding pattern changed, after setting the existing values again so
     * they are revalidated. A new non-empty pattern that differs from the old one is stored, and
     * an absent pattern clears an existing one. An empty or equal pattern changes nothing. With
     * ignoreInTable set, controls inside a table are skipped.
     */
    private boolean handlePattern(JSONObject state, Control control,  ControlType controlType, boolean ignoreInTable) throws JSONException
    {
        // Patterns of controls in a table are not handled here when ignoreInTable is set
        if (ignoreInTable) 
        {
            TableControl tc = EObjectUtil.getAscendent(control, TableControl.class);
            if (tc != null)
                return false;
        }
        // update the pattern and revalidate the values
        if (!state.isNull("pattern"))
        {
            String pattern  = state.getString("pattern");
            // A pattern is set and it is different from the old pattern;
            if (pattern != null && pattern.length() > 0 && !pattern.equals(controlType.getBindingType().getPattern()))
            {
                controlType.getBindingType().setPattern((pattern != null && pattern.length() > 0) ? pattern : null);
                List v = control.getValues();
                if (v != null && !v.isEmpty()){
                    // reset to revalidate
                    control.setValues(null);
                    control.setValues(v);
                }
                return true;
            }
        }
        else if (controlType.getBindingType().getPattern() != null && controlType.getBindingType().getPattern().length() > 0){
           // old pattern is set but no pattern is sent in state
            if (controlType.getBindingType() != null) {
                controlType.getBindingType().setPattern(null);
                List v = control.getValues();
                if (v != null && !v.isEmpty()){
                    // reset to revalidate
                    control.setValues(null);
                    control.setValues(v);
                }
            }
            return true;
        }
        return false;
    }

    private void generateState(Form f, ControlStateAccumulator accumulator, HttpServletRequest request, HttpServletResponse response) 
                              throws ServletException, IOException, JSONException {
        generateState(f,accumulator, request, response, false);
    }
    /**
     * Builds the changed states from the accumulator, optionally rendering XHTML through
     * controlXhtml.xsl with the form as a parameter. It then adds a per-form response counter and
     * writes the x= reply.
     */
    private void generateState(Form f, ControlStateAccumulator accumulator, HttpServletRequest request, HttpServletResponse response, boolean generateXHTML) 
                                  throws ServletException, IOException, JSONException {
        JSONObject obj = new JSONObject();
        if (generateXHTML) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("form", f);
            URL xslUrl = this.getContainer().getServletContext().getResource("/WEB-INF/xsl/app/core/controlXhtml.xsl");
            obj = Utilities.getFullChangedStates(accumulator, true, xslUrl, params);
        } else {
            obj =  Utilities.getFullChangedStates(accumulator);
        }
        // send the current response counter and advance it
        GenericBucketAdapter gba = GenericBucketAdapter.get(f);
        // The counter lives in the form's generic bucket: the first reply sends 0 and stores 1,
        // and the next sends 1 and stores 2.
        Integer counter = (Integer)gba.getValue("counter");
        if (counter == null)
            counter = 0;
        obj.put("counter", counter);
        gba.setValue("counter", ++counter);
        String json = "x=" +  obj.toString();
        response.setContentType("text/json; charset=utf-8");
        response.getOutputStream().write(json.getBytes("utf-8"));
    }
    
    
    /**
     * Drops the e- prefix and camel-cases the rest at hyphens to build the setter name, which is
     * then invoked on the type's style. An absent or empty value passes null and clears the
     * property.
     */
    private void setStringStyleProperty(ControlType controlType, JSONObject state, String property) throws Exception
    {
        String methodName =  property.substring(2);
        methodName = "set" + StringUtil.toCamelCase(methodName, '-');
        Method method = controlType.getStyle().getClass().getMethod(methodName, STRING_ARG);
        if (!state.isNull(property))
        {
            String value = state.getString(property);
            method.invoke(controlType.getStyle(), ((value != null) && (value.length() > 0)) ? value : null);

        }
        else // set to null
        {
            method.invoke(controlType.getStyle(), (String)null);
        }
    }
    
    /**
     * Same setter lookup with the value passed in directly. A null or empty value clears the
     * property.
     */
    private void setStringStyleProperty(ControlType controlType, String value,  String property) throws Exception
    {
        String methodName =  property.substring(2);
        methodName = "set" + StringUtil.toCamelCase(methodName, '-');
        Method method = controlType.getStyle().getClass().getMethod(methodName, STRING_ARG);
        method.invoke(controlType.getStyle(), ((value != null) && (value.length() > 0)) ? value : null);
        
    }
    
    /**
     * The presence of the key, whatever its value, sets true, and its absence sets false. The
     * Boolean is unboxed for the primitive setter found through BOOLEAN_ARG.
     */
    private void setBooleanStyleProperty(ControlType controlType, JSONObject state, String property) throws Exception
    {
    	String methodName =  property.substring(2);
        methodName = "set" + StringUtil.toCamelCase(methodName, '-');
        Method method = controlType.getStyle().getClass().getMethod(methodName, BOOLEAN_ARG);
        if (!state.isNull(property))
        {
            method.invoke(controlType.getStyle(), Boolean.TRUE);
        }
        else
        {
            method.invoke(controlType.getStyle(), Boolean.FALSE);
        }
    }
    
    /**
     * Tags passed to expandEmptyHtmlTags as not to be expanded in output values.
     */
    private static String[] NO_EXPAND_TAGS = {"br"};

}
