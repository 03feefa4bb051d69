/*
 * Builds a read-only summary page for a flow and sends it to either a desktop or a mobile page
 * renderer. The GET handler turns off the flow's change tracking, builds a summary document from
 * every form activity before the current one, stores it as the Saxon source, adds step-progress
 * attributes, and then restores tracking whatever happens. createSummaryDocument walks the
 * activities, and FlowSummaryCreator visits each form's control tree, adding one name/value entry
 * for each control whose bound node type is listed in the flow type's summary ids. The static
 * helpers resolve attachment names, check summary membership, and append entries.
 */
package com.obvefen.flows;

import com.obvefen.flows.service.FlowService;
import com.obvefen.flows.util.FlowsUtil;
import com.obvefen.locale.ObvefenLocaleResolver;
import com.obvefen.locale.ObvefenStrings;
import com.obvefen.security.Subject;
import com.galranex.ecore.ETraversor;
import com.galranex.ecore.ETraversorStrategy;
import com.galranex.ecore.EVisitor;
import com.galranex.ecore.EVisitorContext;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.core.SaxonServlet;
import com.galranex.forms.document.instance.Attachment;
import com.galranex.forms.document.instance.ComplexElement;
import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.instance.DocumentFactory;
import com.galranex.forms.document.instance.SimpleElement;
import com.galranex.forms.document.instance.Value;
import com.galranex.forms.document.type.NodeType;
import com.galranex.forms.flow.instance.Activity;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.instance.FormActivity;
import com.galranex.forms.flow.instance.SummaryActivity;
import com.galranex.forms.flow.type.FlowKind;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.flow.type.FormActivityType;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.ImageControl;
import com.galranex.forms.form.instance.LinkControl;
import com.galranex.forms.form.instance.OutputControl;
import com.galranex.forms.form.instance.Select1Control;
import com.galranex.forms.form.instance.SelectControl;
import com.galranex.forms.form.instance.SelectItem;
import com.galranex.forms.form.instance.UploadControl;
import com.galranex.forms.form.instance.VideoControl;
import com.galranex.forms.form.type.BindingType;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.locale.FlowLocaleResolver;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.UserAgents;
import com.galranex.forms.user.Application;
import com.galranex.forms.web.FormResource;
import com.galranex.util.ConfigurationAdapter;
import com.galranex.util.StringUtil;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.emf.ecore.EObject;

/**
 * Serves only GET; the two redirectors render the same document for desktop and for phone or
 * tablet clients.
 */
public class FlowSummaryResource extends Resource {

    public FlowSummaryResource(final Redirector flowSummaryPage, final Redirector mobileFlowSummaryPage) {

        handle("GET", new Handler() {

            @Override
            public void handle(String path, HttpServletRequest request, HttpServletResponse response)
                    throws ServletException, IOException {
                // The application and flow are read from request attributes, so they must be set
                // before this handler runs.
                Application app = (Application)request.getAttribute("com.galranex.forms.user.Application");
                Flow flow = (Flow)request.getAttribute("flow");
                try {
                    // Tracking is switched off before anything else, and the finally block below
                    // restores it on both success and failure.
                    FlowsUtil.saveAndSetChangeTracking(flow, false);
                    Subject subject = AuthUtil.getSubjectApiKey(request, flow.getId(), null);
                    request.setAttribute(SaxonServlet.SOURCE_ATTR,
                            createSummaryDocument(request, app, flow, subject));
                    
                    if(FlowsUtil.isReadOnly(flow)){
                    	request.setAttribute("readonly", true);
                    }
                    
                    Activity activity = flow.getCurrent();
                    // curIndex is zero-based, so with five activities and the third one current,
                    // flow_step_cur is 3 and flow_step_tot is 5.
                    int curIndex = flow.getActivities().indexOf(activity);
                    int flowSize = flow.getActivities().size();

                    request.setAttribute("flow_step_tot", flowSize);
                    request.setAttribute("flow_step_cur", curIndex+1);
                    // Only percent-style flows get a percentage, which counts completed steps:
                    // index 2 of 5 gives 2/5 = 0.4, formatted as "40%" because fraction digits are
                    // capped at 0.
                    if (flow.getType().getFlowKind().equals(FlowKind.PERCENT_LITERAL)) {
                        NumberFormat percentFormat = NumberFormat.getPercentInstance();
                        percentFormat.setMaximumFractionDigits(0);
                        request.setAttribute("flow_step_pct", percentFormat.format((double)curIndex/flowSize));
                    }

                    // Set up back button
                    ConfigurationAdapter ca = ConfigurationAdapter.get(flow);
                    FormResource.setupBackUrl(request, 
                                              flow.getType().getId(),
                                              FlowLocaleResolver.get(flow).getLocale(),
                                              ca,
                                              UserAgents.isTablet(ca, request));

                    // A client that is neither phone nor tablet gets the desktop page; every other
                    // client gets the mobile page.
                    if (!ca.isPhone() && !ca.isTablet()) {
                        flowSummaryPage.handle(path, request, response);
                    } else {
                        mobileFlowSummaryPage.handle(path, request, response);
                    }

                } catch (Exception e) {
                    // Any failure in the steps above is reported as an IllegalStateException
                    // carrying a localized message taken from the flow's locale.
                    throw new IllegalStateException(ObvefenLocaleResolver.translate(FlowsUtil.getLocale(flow),ObvefenStrings.get(294915)));
                }finally{
                      FlowsUtil.restoreChangeTracking(flow);
                }

            }

        });
    }

    /*
     * Document getter
     */
    public static Document createSummaryDocument(HttpServletRequest request,
                                                 Application application, Flow flow,
                                                 Subject subject) throws IOException {
        // Creating document object
        Document document = DocumentFactory.eINSTANCE.createDocument();

        // Creating root element
        ComplexElement rootElement = DocumentFactory.eINSTANCE.createComplexElement();
        // The summary of each form becomes one child of this root, in the order the activities are
        // listed.
        rootElement.setName("rootElement");
        document.setRootElement(rootElement);

        // Adding form elements to the document
        for (Object o : flow.getActivities()) {
            Activity activity = (Activity)o;
            // Only activities before the current one are summarized; the loop stops at the current
            // one, so the current activity and everything after it are left out.
            if (activity.equals(flow.getCurrent())) {
                break;
            }
            // activities may be skipped based on activity rules.
            if (activity.isSkipped()) {
                continue;
            }
            if (activity instanceof SummaryActivity) {
                continue;
            }

            if (!activity.getType().isViewable()) {
                continue;
            }

            if (!( activity instanceof FormActivity) ) {
                continue;
            }
            FormActivity fa = (FormActivity)activity;
            Form form = fa.getForm();
            // A form that does not exist yet is built now, and its configuration adapter is tied
            // to this flow and activity.
            if (form == null) {
                // Show form
                form = FlowService.makeForm(request, application, (FormActivityType)fa.getType(),
                                            flow, "false", subject, false);
                ConfigurationAdapter fc = ConfigurationAdapter.get(form);
                fc.setFlow(flow);
                fc.setFormActivity(fa);
            } else {
                // An existing form is refreshed with its rules turned off, and its previous rules
                // setting is put back afterwards.
                boolean rulesDisabled = fa.getForm().isRulesDisabled();
                fa.getForm().setRulesDisabled(true);
                FlowService.updateForm(request, flow, fa, subject);
                fa.getForm().setRulesDisabled(rulesDisabled);
            }
            if (form != null) {
                FormActivityType fat = (FormActivityType)fa.getType();
                // Each form's entries are grouped under an element named after the activity type
                // and given the activity type's id.
                ComplexElement ce = FlowSummaryCreator.createSummary(flow,
                              form.getRootControl(), fa.getType().getId(), fat.getName());

                ((ComplexElement)document.getRootElement())
                            .getChildElements()
                            .add(ce);
            }
        }

        return document;
    }

    /**
     * Visitor that collects the summary entries of one form into formRoot, one entry per included
     * control, in traversal order.
     */
    public static final class FlowSummaryCreator extends EVisitor<Control> {

        /**
         * Accumulates entries during traversal; createSummary returns it once traversal ends.
         */
        private ComplexElement formRoot;

        /**
         * Supplies the summary ids that decide which controls are included.
         */
        private FlowType flowType;

        /**
         * Used to look up attachment names for upload controls.
         */
        private Flow flow;

        /**
         * The constructor is private, so instances are created only through createSummary, which
         * uses a fresh visitor for each form.
         */
        private FlowSummaryCreator(Flow flow, String id, String name) {
            this.flow = flow;
            this.flowType = flow.getType();
            this.formRoot = DocumentFactory.eINSTANCE.createComplexElement();
            this.formRoot.setName(name);
            this.formRoot.setId(id);
        }

        /**
         * Walks the control tree from the given root with the control-visiting strategy and
         * returns the filled element.
         */
        public static ComplexElement createSummary(Flow flow, Control control, String id, String name) {
            FlowSummaryCreator fsc = new FlowSummaryCreator(flow, id, name);
            ETraversor traversor = new ETraversor(fsc, ETraversorStrategy.VISIT_CONTROL_STRATEGY);
            traversor.traverse(control, null);
            return fsc.formRoot;
        }


         /**
          * The visitor also calls this overload for subtypes that have their own visitIn below, so
          * those are skipped here to avoid a second entry for the same control.
          */
         public EObject visitIn(Control control, EVisitorContext<EObject> ctx) {

            if (control instanceof SelectControl)
                return null;
            if (control instanceof UploadControl)
                return null;
            if (control instanceof OutputControl)
                return null;

            ControlType ct = control.getType();
            if (isIncludeInSummary(flowType, ct)) {
                // Password controls are always shown as eight asterisks and their value is never
                // read.
                if (ct.isPassword()) {
                    addSimpleElement(this.formRoot, control.getType().getLabel(), "********");
                } else {
                    control.getBinding().unsetNodes();
                    Object value = control.getValue();

                    if (value == null) {
                        value = "";
                        addSimpleElement(this.formRoot, control.getType().getLabel(), "");
                    } else if (value.getClass().isArray()) {
                        Object[] values = (Object[])value;
                        addSimpleElement(this.formRoot, control.getType().getLabel(), StringUtil.arrayToString(values, " "));
                    } else {
                        addSimpleElement(this.formRoot, control.getType().getLabel(), value.toString());
                    }
                }
            }
            return null;
        }

        /**
         * Images and videos add nothing; links are labelled with their label, while other outputs
         * are labelled with the type's ext id.
         */
        public EObject visitIn(OutputControl control, EVisitorContext<EObject> ctx) {

            if (control instanceof ImageControl)
                return null;

            if (control instanceof VideoControl)
                return null;

            ControlType ct = control.getType();
            if (isIncludeInSummary(flowType, ct)) {
                Object value = control.getValue();
                if (value == null) {
                    value = "";
                }
                if (control instanceof LinkControl) {
                    addSimpleElement(this.formRoot, control.getType().getLabel(), value.toString());
                } else {
                    addSimpleElement(this.formRoot, control.getType().getExtId(), value.toString());
                }
            }
            
            return null;
        }

        /**
         * Attachment ids are mapped to file names through the flow's document set; several ids are
         * joined with ", ", so two ids might become "report.pdf, photo.png".
         */
        public EObject visitIn(UploadControl control, EVisitorContext<EObject> ctx) {
            ControlType ct = control.getType();
            if (isIncludeInSummary(flowType, ct)) {
                control.getBinding().unsetNodes();
                Object value = control.getValue();
                Object[] values;
                if (value instanceof Object[]) {
                    values = (Object[])control.getValue();
                    if (values != null) {
                        StringBuilder sb = new StringBuilder();
                        boolean first = true;
                        for (Object o : values) {
                    		String s = getAttachmentName(flow, (String)o);

                    		if (!first) {
                    			sb.append(", ");
                    		}
                    		sb.append(s);
                    		first = false;
                        }
                        addSimpleElement(formRoot, ct.getLabel(), sb.toString());
                    } else {
                    	addSimpleElement(formRoot, ct.getLabel(), "");
                    }
                } else {
                	addSimpleElement(formRoot, ct.getLabel(), getAttachmentName(flow, value != null ? value.toString() : null));
                }
            }
            
            return null;
        }

        /**
         * Covers multi-select controls: the chosen values are matched against the select items and
         * their labels are listed.
         */
        public EObject visitIn(SelectControl control, EVisitorContext<EObject> ctx) {

        	// this method is also invoked for Select1Control. Skip it.
        	if (control instanceof Select1Control)
        		return null;

            ControlType ct = control.getType();

            if (isIncludeInSummary(flowType, ct)) {

                control.getBinding().unsetNodes();

                Object[] value = null;

                Object objVal = control.getValue();

                if (objVal != null) {
                    // A single value is wrapped in a one-element array so that both shapes take
                    // the same matching path.
                    if (!(objVal instanceof Object[])) {
                        value = new Object[]{objVal};
                    } else {
                        value = (Object[])objVal;
                    }
                }
                if (value != null) {
                    List<String> values = new ArrayList<String>();
                    for (Object val : value) {
                        values.add(val.toString());
                    }
                    StringBuilder sb = new StringBuilder();
                    boolean first = true;
                    // Labels come out in select-item order, not selection order: with items 1:Red,
                    // 2:Green, 3:Blue and a value of {"3", "1"}, the result is "Red, Blue".
                    for (Object o : control.getSelectItems()) {
                        SelectItem si = (SelectItem)o;
                        if (values.contains(si.getValue())) {
                            if (!first) {
                                sb.append(", ");
                            }
                            sb.append(si.getLabel());
                            first = false;
                        }
                    }
                    addSimpleElement(this.formRoot, control.getType().getLabel(), sb.toString());
                } else {
                    addSimpleElement(this.formRoot, control.getType().getLabel(), "");
                }

            }

            return null;
        }

        /**
         * Adds the label of the first item whose value equals the selected string; a value that
         * matches no item adds no entry at all, while a null value adds an empty one.
         */
        public EObject visitIn(Select1Control control, EVisitorContext<EObject> ctx) {
            ControlType ct = control.getType();
            if (isIncludeInSummary(flowType, ct)) {
                control.getBinding().unsetNodes();
                String value = (String)control.getValue();
                if (value != null) {
                    for (Object o : control.getSelectItems()) {
                        SelectItem si = (SelectItem)o;
                        if (value.equals(si.getValue())) {
                            addSimpleElement(this.formRoot, control.getType().getLabel(), si.getLabel());
                            break;
                        }
                    }
                } else {
                    addSimpleElement(this.formRoot, control.getType().getLabel(), "");
                }
            }
            return null;
        }
    }

    /*
     * returns the attachment filename based on the attachment id
     */
    private static String getAttachmentName(Flow flow, String aId){
    	// A null or empty id yields null, and so does an id with no matching attachment.
    	if ((aId == null) || (aId.length() == 0)) {
    		return null;
    	}
    	int iLock;
    	String name;
    	for (Object o : flow.getDocumentSet().getAttachments()) {
    		Attachment attachment = (Attachment) o;
			if(aId.equals(attachment.getId())){
				// A file name in the content type wins over the attachment's own name: for
				// "application/pdf; filename=a.pdf; size=10", skipping the 9 characters of
				// "filename=" leaves "a.pdf; size=10", which is cut at ';' to "a.pdf".
				iLock = attachment.getContentType().indexOf("filename=");
				if( iLock > 0 ) {
					name = attachment.getContentType().substring(iLock + 9);
					iLock = name.indexOf((int) ';');
					if(iLock > 0){
						return name.substring(0, iLock);
					}else{//filename is the last param of content-type
						return name;
					}
				}else{//no filename in the content type
					return attachment.getName();
				}
			}
		}
    	return null;		
    }    
    /*
     * Returns true if binding type has a related node type and 
     * node type is in summary
     */
    private static boolean isIncludeInSummary(FlowType flowType, ControlType ct) {
        // A control counts only if it has a binding type with a node type, and that node type's id
        // is among the flow type's summary ids.
        BindingType bt = ct.getBindingType();
        if (bt == null) {
            return false;
        }
        NodeType nt = (NodeType)(ct.getBindingType().getNodeType());
        if (nt == null) {
            return false;
        }
        if (flowType.getSummaryIds().contains(nt.getId())) {
            return true;
        } else {
            return false;
        }
    }

    /*
     * Adds field to document
     */
    private static void addSimpleElement(ComplexElement c, String name, String value) {
        // The element is appended to c before it is named, and it holds exactly one value;
        // children appear in call order.
        SimpleElement s1 = DocumentFactory.eINSTANCE.createSimpleElement();
        c.getChildElements().add(s1);
        s1.setName(name);

        Value v1 = DocumentFactory.eINSTANCE.createValue();
        v1.setValue(value);
        s1.getValues().add(v1);
    }

}
