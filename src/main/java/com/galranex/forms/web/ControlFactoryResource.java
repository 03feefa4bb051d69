/*
 * Handles a POST that inserts a new control into a form open for editing, creating both the
 * control instance and its control type and placing each at matching positions. The handler builds
 * the new control in one of two ways: createControlType copies a built-in or user palette control,
 * and createControlTypeFromNode generates controls from a schema node type. Both return a Kontext
 * holding the added controls and a JSON state. While either runs, a ControlStateAccumulator is
 * registered on the form's adapter to collect changes into accumulatedStates, and a finally block
 * unregisters it. generateControlXhtml then renders each added control through control.xsl into
 * the same JSON, which is written as the response body prefixed with "x=".
 */
package com.galranex.forms.web;

import com.obvefen.locale.ObvefenLocaleResolver;
import com.obvefen.locale.ObvefenStrings;
import com.obvefen.security.Subject;
import com.galranex.ecore.ETraversor;
import com.galranex.ecore.ETraversorStrategy;
import com.galranex.ecore.EVisitor;
import com.galranex.ecore.EVisitorContext;
import com.galranex.forms.core.CoreFactory;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Resource;
import com.galranex.forms.core.SaxonServlet;
import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.document.type.NodeType;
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
import com.galranex.forms.form.instance.SubmitControl;
import com.galranex.forms.form.instance.SwitchCase;
import com.galranex.forms.form.instance.SwitchControl;
import com.galranex.forms.form.instance.TableControl;
import com.galranex.forms.form.instance.TableHeaderControl;
import com.galranex.forms.form.instance.TextareaControl;
import com.galranex.forms.form.instance.TriggerControl;
import com.galranex.forms.form.instance.UploadControl;
import com.galranex.forms.form.instance.VideoControl;
import com.galranex.forms.form.instance.util.ControlTypeAssetSetter;
import com.galranex.forms.form.instance.util.FormValidAnalyzer;
import com.galranex.forms.form.type.ColoredControl;
import com.galranex.forms.form.type.ContentDisplayTypes;
import com.galranex.forms.form.type.ControlColors;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.GroupControlType;
import com.galranex.forms.form.type.LabelControlType;
import com.galranex.forms.form.type.PageBreakControlType;
import com.galranex.forms.form.type.RepeatControlType;
import com.galranex.forms.form.type.SectionControlType;
import com.galranex.forms.form.type.SelectControlType;
import com.galranex.forms.form.type.SubmitControlType;
import com.galranex.forms.form.type.SwitchCaseType;
import com.galranex.forms.form.type.SwitchControlType;
import com.galranex.forms.form.type.TableControlType;
import com.galranex.forms.form.type.TableHeaderControlType;
import com.galranex.forms.locale.FormLocaleResolver;
import com.galranex.forms.submission.service.TemplatesService;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.ui.util.VisitorUtilities;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.User;
import com.galranex.forms.user.util.UserUtil;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.util.IllegalGenerationException;
import com.galranex.forms.util.adapter.ControlStateAccumulator;
import com.galranex.util.AdapterUtil;
import com.galranex.util.ConfigurationAdapter;
import com.galranex.util.EObjectUtil;
import com.galranex.util.GenericBucketAdapter;
import com.galranex.util.InstanceTypeUtil;
import com.galranex.util.UUIDGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

/**
 * ControlFactoryResource
 *
 * Adds new controls to a form being edited, along with their control types.
 * 
 * Positions are given from the user's perspective: inserting above a submit control places the new type
 * before the first submit control type of the parent type, not at the index of the submit instance.
 */
public class ControlFactoryResource extends Resource {	
	/**
	 * Values of the "where" request parameter, relative to the destination control; addControlType
	 * and addControl turn them into list indexes, e.g. RIGHT inserts at index + 1 and LEFT at
	 * index.
	 */
	public static final String ABOVE = "above";
	/**
	 * BELOW is never compared directly; it falls into the final branch of addControlType and
	 * addControl, which for a destination at index 3 inserts at 4.
	 */
	public static final String BELOW = "below";
	public static final String LEFT = "left";
	public static final String RIGHT = "right";

	/**
	 * For IN onto a group, addControl resets the index to -1, so in a non-empty container the
	 * final branch inserts at -1 + 1 = 0, the top of the list.
	 */
	public static final String IN = "in";
	
    // this class handles both adding a new dom node to the xhtml, along with the corresponding control/type instances
	public ControlFactoryResource(final String formAttribute, final String controlAttribute, final String controlUrl) {
		
		// insert form control
		handle("POST", new Handler() {
			public void handle(String pathInfo, HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
				// The subject is captured for the transactional user palette lookup in
				// createControlType.
				final Subject subject = AuthUtil.getCurrentSubject(req);
				
				// The application's owner decides the trial rule and supplies the naming counter,
				// and its ids form genFormBaseUrl.
				Application app = (Application)req.getAttribute("com.galranex.forms.user.Application");
				Form form = (Form)req.getAttribute(formAttribute);
				Control destination = (Control)req.getAttribute(controlAttribute);
				// Palette labels and most error messages are translated with this form locale.
				final String locale = FormLocaleResolver.get(form).getLocale();
				
				// where is passed through unchanged and may be null; a null value takes the same
				// inside branch as IN or BELOW in addControlType and addControl.
				String where = req.getParameter("where");
				// Inserting is only allowed while the form is in edit mode; otherwise the request
				// fails before any model change.
				if (!FormsUtil.isEditing(form))
					throw new ServletException("Internal Error: ControlFactory POST requires edit=true. We should not get here.");
					
				else {
					// typeId selects a palette control; docTypeId is read only together with
					// nodeTypeId on the schema path.
					String typeId = req.getParameter("typeId");	
					String docTypeId = req.getParameter("documentTypeId");
					String nodeTypeId = req.getParameter("nodeTypeId");
					// At least one of typeId or nodeTypeId must be non-empty.
					if ((typeId == null || typeId.length() == 0) && (nodeTypeId == null || nodeTypeId.length() == 0))
						throw new ServletException("Internal Error: No type specified for insert control.");
										
					try {
						// k receives the Kontext from either path; its state becomes the response
						// JSON.
						Kontext k;
						boolean trialAcount = false;
						// The palette path runs only when the nodeTypeId parameter is absent or empty.
						// Otherwise the controls are generated from a schema node type.
						if (nodeTypeId == null || nodeTypeId.length() == 0) {
						    // Trial owners may not add image or video palette controls; for them
						    // an error response is written and the handler returns before any
						    // model change.
						    if(app.getOwner().isTrial()) {
						        if(typeId.equals(ContentDisplayTypes.IMAGE_LITERAL.toString())
						                || typeId.equals(ContentDisplayTypes.VIDEO_LITERAL.toString())) {
						            trialAcount = true;
						        }
						    }
						    if(!trialAcount) {
                                User owner= app.getOwner();
                                // The owner's unique counter numbers new palette labels, e.g.
                                // counter 7 gives a label ending in " 7", and gives custom names
                                // the prefix "C7".
                                int count = UserUtil.getUniqueCounter(owner);
                                k = createControlType(subject, owner, form, typeId, destination, where, count, locale);
						}
						else {
                            JSONObject j = new JSONObject();                            
                            // errType is set on the request just before reportError.xsl is
                            // evaluated against it, and the rendered error is sent as errorXhtml.
                            req.setAttribute("errType", "trialiv");    
                            j.put("error", true);
                            j.put("errorXhtml", ((ApplicationContainer)getContainer()).evaluateTemplate (req, resp, "/WEB-INF/xsl/app/reportError.xsl"));
                            // Responses are JSON prefixed with "x=", written as UTF-8 bytes with a
                            // text/json content type.
                            String json = "x="+j.toString();
                            resp.setContentType("text/json; charset=utf-8");
                            resp.getOutputStream().write(json.getBytes("utf-8"));
                            return;    
                        }
						}
						else {
							// On the schema path, controls are generated from the node type, not
							// expanded. Here destination is used only when table header labels are
							// added, and where is not used.
							k = createControlTypeFromNode(form, docTypeId, nodeTypeId, destination, false);
						}
					
						// set the generated form base url for a flow or a form
						ConfigurationAdapter ca = ConfigurationAdapter.get(form);		
						// genFormBaseUrl is a request attribute built as
						// /tn/{tenant}/user/{owner}/app/{app}, followed by /flow/{flowId} when the
						// form's configuration has a flow and /form/{formId} otherwise.
						if(ca.getFlow() != null) {
							req.setAttribute("genFormBaseUrl", "/tn/" + app.getOwner().getTenant().getId() + "/user/" + app.getOwner().getId() + "/app/" + app.getId() 
								+ "/flow/" + ca.getFlow().getId());
						}
						else {
							req.setAttribute("genFormBaseUrl", "/tn/" + app.getOwner().getTenant().getId() + "/user/" + app.getOwner().getId() + "/app/" + app.getId() 
								+ "/form/" + form.getId());
						}
					
						// Only the schema path sets error, and then controls is null, so rendering
						// is skipped. Palette errors keep error false with an empty control list,
						// so their JSON still gains an empty "controls" array beside "error" and
						// "errorXhtml".
						JSONObject j = k.state;
						if(!k.error)
						generateControlXhtml(req, resp, k.controls, j, (ApplicationContainer)getContainer());
					
						String json = "x="+j.toString();				
						resp.setContentType("text/json; charset=utf-8");
						resp.getOutputStream().write(json.getBytes("utf-8"));
	                    
						} 
						catch(JSONException e) {
						    // JSON building failures are rethrown as ServletException.
						    throw new ServletException(e);    
						}
						finally {
							// itemIndex and the XSL source are per-control attributes set by
							// generateControlXhtml; removing them keeps them out of later template
							// evaluation on this request.
							req.removeAttribute("itemIndex");
							req.removeAttribute(SaxonServlet.SOURCE_ATTR);
						}
				} 
			}
		});
	}

	/**
	 * Renders each control in sources and appends one JSON object per control, in source order, to
	 * a new "controls" array in j. Every control must have a parent control, because its position
	 * and the XSL source both come from that parent.
	 */
	public static void generateControlXhtml(HttpServletRequest req, HttpServletResponse resp, List<Control> sources, JSONObject j, ApplicationContainer container)
			throws JSONException, ServletException {
		JSONArray controls = new JSONArray();					
		j.put("controls", controls);
		req.setAttribute("edit", true); // force edit mode always for this
		
		for (Iterator i = sources.iterator(); i.hasNext(); ) {
			Control c = (Control)i.next();
			// for xsl templates
			req.setAttribute("itemIndex", c.getParentControl().getControls().indexOf(c) + 1);
			// rcId names the nearest enclosing repeat; a repeat control itself skips the ancestor
			// lookup.
			if(!(c instanceof RepeatControl)) {
				RepeatControl rc = EObjectUtil.getAscendent(c, RepeatControl.class);
				if(rc != null) {
					req.setAttribute("rcId", rc.getId());
				}
			}
			req.setAttribute(SaxonServlet.SOURCE_ATTR, c.getParentControl());	// transform relative to the parentControl
			
			JSONObject cx = new JSONObject();
			// control.xsl is evaluated with the request attributes set above, and its output is
			// stored as controlXhtml.
			cx.put("controlXhtml", container.evaluateTemplate(req, resp, "/WEB-INF/xsl/app/core/control.xsl"));			
			cx.put("parentControlId", c.getParentControl().getId());
			// afterControlId is the id of the previous sibling and is omitted for the first child;
			// a control at index 2 gets the id of the control at index 1.
			int cIndex = c.getParentControl().getControls().indexOf(c);
			if(cIndex > 0) {
				cx.put("afterControlId", c.getParentControl().getControls().get(cIndex-1).getId());
			}
			
			// Label controls are also flagged with type "label".
			if(c instanceof LabelControl)
				cx.put("type", "label");			
			
			// index of the enclosing repeat item, if any
			Control ri = FormsUtil.getRepeatItemForControl(c);
			// index is the 0-based position of the enclosing repeat item among its repeat's items,
			// e.g. 1 for the second row.
			if (ri != null)
				cx.put("index", ri.getParentControl().getControls().indexOf(ri));
			
			controls.put(cx);
		}		
	}
	
	/**
	 * Stamps the start control's id onto each control the traversal visits that is not itself
	 * read-only.
	 */
	public static class ReadOnlyControlVisitor extends EVisitor<Control> {
		// assumption that id is set if we're looking at it.
		String id;
		
		public static void setReadOnlyIds(Control control) {
			// The root's own id is captured before traversal, so descendants that are not
			// read-only point back to the root.
			ReadOnlyControlVisitor rv = new ReadOnlyControlVisitor(control.getId());
			ETraversor t = new ETraversor(rv, ETraversorStrategy.VISIT_CONTROL_STRATEGY);
			t.traverse(control, null);
		}
		
		public ReadOnlyControlVisitor(String id) {
			this.id = id;
		}
		
		public EObject visitIn(Control c, EVisitorContext<Control> ctx) {
			// Controls that are already read-only keep their current readOnlyParentId.
			if(!c.isReadOnly()) {
				c.setReadOnlyParentId(id);
			}
			return null;
		}		
	}
	
	/**
	 * Strips signing and role settings from each control type the traversal visits;
	 * createControlType runs it on custom controls dropped into a repeat.
	 */
	public static class ClearSectionSecurityVisitor extends EVisitor<ControlType> {
		public static void clearSectionsSecurity(ControlType controlType) {
			ClearSectionSecurityVisitor rv = new ClearSectionSecurityVisitor();
			ETraversor t = new ETraversor(rv, ETraversorStrategy.VISIT_CONTROL_TYPE_STRATEGY);
			t.traverse(controlType, null);
		}
		
		public EObject visitIn(ControlType ct, EVisitorContext<ControlType> ctx) {
			// Both signing flags are turned off and the role list is emptied.
			ct.setSignable(false);
			ct.setMustSign(false);
			ct.getRole().clear();
			return null;
		}
	}
	
	/*
	 * Kontext packages the changed state and the control results
	 */
	public static class Kontext {	
		/**
		 * Added controls in insertion order, including table header labels and repeat-item copies;
		 * empty on palette errors and null on schema generation errors.
		 */
		public List<Control> controls;
		/**
		 * JSON sent back to the client: accumulatedStates on success, or error details on failure.
		 */
		public JSONObject state;
		/**
		 * error is set only by createControlTypeFromNode when generation fails; the handler then
		 * skips rendering.
		 */
		public boolean error = false;
	}
	
	/**
	 * Copies a palette or user palette control, inserts its type and its instance relative to
	 * destination according to where, applies per-kind defaults and returns the changes.
	 * Rejections come back as a Kontext with an empty control list rather than as exceptions.
	 * destination may be reassigned when the target is a repeat.
	 */
	public static Kontext createControlType(final Subject subject,final User user, Form form, final String typeId, Control destination, String where, int counter, String locale)
		throws JSONException, ServletException {
		ControlStateAccumulator accumulator = null;
		// forTable is set when destination is a label in a table header; a column header label is
		// then built and inserted alongside the new control.
		boolean forTable = false;
		// custom marks the user palette path and keeps the default table rows at the end from
		// being added.
		boolean custom = false;
		TableHeaderControl thc = null;
		TableControl tc = null;
		List<Control> addedControls = new ArrayList(1);	// special treatment: includes repeat items
		// a repeat's item, copied for each entry, holds what is added into the repeat: a section
		// made for it when the repeat has none yet
		if(IN.equals(where) && destination instanceof RepeatControl && Utilities.findPaletteControl(typeId) != null) {
			RepeatControl rc = (RepeatControl)destination;
			if(rc.getControls().isEmpty() && !typeId.equals("palette-Section") && Utilities.findPaletteControl("palette-Section") != null)
				createControlType(subject, user, form, "palette-Section", rc, IN, counter, locale);
			// When the repeat's first item is a group, new content goes into that item rather than
			// directly into the repeat.
			if(!rc.getControls().isEmpty() && rc.getControls().get(0) instanceof GroupControl)
				destination = rc.getControls().get(0);
		}
		try {
			accumulator = new ControlStateAccumulator();
			// The accumulator is registered before any model change so it records every later
			// change until the finally block.
			AdapterUtil.getEObjectAdapter(form).register(accumulator, ControlStateAccumulator.getNotificationStrategy());
						
			// insertion in a lookup table include both a table header item and a table column, handle differently
			// insertion into a repeat control includes some special handling for types and those controls
			GroupControl parentControl = null;
			GroupControlType parentControlType = null;
			// index is the destination type's position in parentControlType's list, -1 for root
			// and IN drops, or the label's position in the header for table headers.
			int index = -1;
				// A root destination always makes the root the parent, whatever where says.
				if(destination == form.getRootControl()) {
					parentControl = (GroupControl) destination;
					parentControlType = (GroupControlType)destination.getType();
				}
				else if(destination instanceof LabelControl && 
						(destination.eContainer() instanceof TableHeaderControl)) {	
					// For a table header label, the new column goes into the table's first row at
					// the header label's index, so column types and header labels stay aligned.
					thc = FormsUtil.getTableHeaderForLabel((LabelControl)destination);
					index = thc.getControls().indexOf(destination);
					tc = FormsUtil.getTableForTableHeader(thc);
					parentControl = FormsUtil.getRowInTable(tc, 0);
					parentControlType = (SectionControlType)parentControl.getType();
					forTable = true;			
				}				
				else if(IN.equals(where) && destination instanceof GroupControl) {
					// drop into a container, but not table or table header label
					parentControl = (GroupControl)destination;
					parentControlType = (GroupControlType)destination.getType();
				}
				else if(LEFT.equals(where) || RIGHT.equals(where)) {
					// if left or right but not table or table header label
					parentControl = destination.getParentControl(); // always has a parent in this case? (sections, root, etc.)
					parentControlType = (GroupControlType)parentControl.getType();
					// For left or right, index is the position of the destination's type in its
					// parent's type list.
					index = parentControlType.getControlTypes().indexOf(destination.getType());
				}
				else if(destination instanceof SwitchCase) {	// Must be dropped into the center
					// This branch covers a SwitchCase that is not dropped IN, because IN onto a
					// case, which is a GroupControl, is handled above. The new control is
					// positioned relative to the whole switch control within the switch's parent.
					final SwitchCase sc = (SwitchCase)destination;
					parentControl = sc.getSwitchControl().getParentControl();
					parentControlType = (GroupControlType)parentControl.getType();
					index = parentControlType.getControlTypes().indexOf(sc.getSwitchControl().getType());
				}
				else {
					// In every other case, the new control becomes a sibling of destination at its
					// type index.
					parentControl = destination.getParentControl();
					parentControlType = (GroupControlType)parentControl.getType();
					index = parentControlType.getControlTypes().indexOf(destination.getType());							
				}					
			
			
			ControlType controlType = null;
			Control control = null;			
			Control label = null;
			ControlType labelType = null;
			
			// A hit in the built-in palette takes the first branch; otherwise typeId is looked up
			// in the user's palette.
			Control orig= Utilities.findPaletteControl(typeId);
			boolean formDecorated = FormsUtil.isDecorated(form);
			if (orig != null){
				// The copy is modified, so the palette entry itself stays unchanged.
				control = (Control) InstanceTypeUtil.copy(orig);
				controlType = control.getType();
				// The label is the translated palette label, a space and the counter.
				controlType.setLabel(ObvefenLocaleResolver.translate(locale,orig.getLabel()) + " " + counter);

				// the default is an undecorated control for table or column headers
				if(forTable || !formDecorated) {
					// Undecorated means the default decorator is off and the custom decorator is
					// cleared.
					controlType.setUseDefaultDecorator(false);
					controlType.setCustomDecorator(null);
				}
					
				if(forTable){
					// table headers/column headers
					controlType.getStyle().setBorderStyle("none"); // for spanned type?
					
					if (controlType instanceof ColoredControl) {
						((ColoredControl)controlType).setControlColor(ControlColors.NONE);					
					}
						
					// The column header label is copied from the palette label control and paired
					// with the new column's type by setupTableColumnHeader before both types are
					// inserted.
					label = (Control) InstanceTypeUtil.copy(Utilities.findLabelControlInPalette());
					labelType = label.getType();
					// sets up label+row width in column header table.
					ControlTypeResource.setupTableColumnHeader(control,controlType,label,labelType);
					// The row type and the header type receive the column type and the label type
					// at the same index.
					addControlType(parentControlType, controlType, index, where,(TableHeaderControlType)thc.getType(),(LabelControlType)labelType);
				}				
				else {
					// normal addition to an existing container
					if(!validateAddControlType(parentControlType, controlType,where)) {
						JSONObject obj = new JSONObject();	
						obj.put("error", true); 
						obj.put("errorXhtml", ObvefenLocaleResolver.translate(locale,ObvefenStrings.get(206721))); 		
						
						Kontext k = new Kontext();		
						k.controls = Collections.EMPTY_LIST;	
						k.state = obj;
						return k;
					}	
					addControlType(parentControlType, controlType, index, where);
				}
				
				// number the column headers
				if(controlType instanceof TableControlType) {
					// Each header label gets a unique name derived from its label as a valid
					// QName.
					for(Iterator i = ((TableControl)control).getTableHeader().getControls().iterator() ; i.hasNext() ; ) {
						Control c = (Control)i.next();
						if(c instanceof LabelControl) {
							Utilities.applyUniqueNameForTableHeaderControl(c, Utilities.toValidQName(c.getLabel()));
						}
					}		
				}
				
				// id validations for fields that link by name attribute (number of digits in counter >= 1)
				if(controlType instanceof TableControlType || controlType instanceof RepeatControlType) {
					// Tables and repeats take the QName form of their label as extId and get a
					// unique name from it.
					String validName = Utilities.toValidQName(control.getLabel());
					controlType.setExtId(validName);
					Utilities.applyUniqueNameForTableControl(control, validName);
				}
							
				// expanded by default always
				if(controlType instanceof GroupControlType) {
					((GroupControl)control).setExpanded(true);
				}
				
				// clear the role for drop paste from palette
				controlType.getRole().clear();

				// This matches only typeId exactly "Tabs"; every SwitchControl also gets its first
				// case selected after both paths.
				if(typeId.equals("Tabs")) {
					// special handling to select first case of switch control
					SwitchCase swCase = ((SwitchControl) control).getSwitchCases().get(0);
					swCase.setSelected(true);
				}
				
				if(forTable) {
					// The column control goes into row 0 and the label into the header at the same
					// index, and the header label is named from the control's label.
					addControl(addedControls, destination, parentControl, control, index, where, thc, (LabelControl)label);
					Utilities.applyUniqueNameForTableHeaderControl(label, Utilities.toValidQName(control.getLabel()));				}
				else {	
					addControl(addedControls, destination, parentControl, control, index, where);					
				}
				
				// if this is a page break in a case, the other cases need to be kept in sync.
				if(parentControl instanceof SwitchCase) {
					if(control instanceof PageBreakControl) {
						// need to add pagebreaks to all the other cases						
						final SwitchControl swc = ((SwitchCase)parentControl).getSwitchControl();
						for(Iterator i = swc.getSwitchCases().iterator() ; i.hasNext() ;) {

							final SwitchCase sc = (SwitchCase)i.next();
							if(sc == parentControl)
								continue;
							control = (Control) InstanceTypeUtil.copy(orig);
							controlType = control.getType();
							controlType.setLabel(ObvefenLocaleResolver.translate(locale,orig.getLabel()) + " " + counter);
							addControlType((GroupControlType)sc.getType(), controlType, index, where);
							addControl(addedControls, sc, sc, control, index, where);
						}
					}
				}
				
				// special cases per control kind
				if(control instanceof LinkControl) {
					// Link controls are seeded with LINK_DEFAULT_VALUE as both binding value and
					// output value, and are decorated and transient.
					EList values = new BasicEList(1);
					values.add(com.galranex.util.Constants.LINK_DEFAULT_VALUE);																
					control.getBinding().setValuesAsStringList(values);
					controlType.setUseDefaultDecorator(true);
					((LinkControl)control).setOutputValue(com.galranex.util.Constants.LINK_DEFAULT_VALUE);
					controlType.setTransient(true);
				 }
				else if(control instanceof FormViewerControl) {					
					controlType.setUseDefaultDecorator(true);
					controlType.setTransient(true);
				}							
				else if(control instanceof VideoControl || control instanceof ImageControl) {					
					controlType.setTransient(true);
				}	
				else if(control instanceof TriggerControl) {
					
					// On an undecorated form a trigger gets no color; its type is cast to
					// ColoredControl for this.
					if(!formDecorated) {
						// default is no color
						((ColoredControl)controlType).setControlColor(ControlColors.NONE);
					}
						// default is decorated/outlined
				}		
				else if(control instanceof OutputControl) {						
						// Output controls get "Message" as binding and output value. Any
						// OutputControl already in addedControls, including repeat-item copies
						// made by addControl, gets the same output value.
						EList values = new BasicEList(1);
						values.add("Message");
						control.getBinding().setValuesAsStringList(values);	
						((OutputControl)control).setOutputValue("Message");	
						for(Iterator i = addedControls.iterator() ; i.hasNext() ; ) {
							Control c = (Control)i.next();
							if(c instanceof OutputControl)										
								((OutputControl)c).setOutputValue("Message");	
						}
						controlType.setTransient(true);			
						// transient types default to no decoration outside of a table
						if(!forTable && form.getType().isDecorated()) {							
							controlType.setCustomDecorator(FormsUtil.getDefaultPrepend(controlType));
						}
						else {
							((ColoredControl)controlType).setControlColor(ControlColors.NONE);							
							controlType.setCustomDecorator(null);	// NONE means undecorated for ColorControlTypes
						}							
					}
				else if(control instanceof InputControl || control instanceof SelectControl || control instanceof TextareaControl) {
					// Input, select and textarea controls have their sample values cleared.
					control.getBinding().setValuesAsStringList(null);	// remove the samples. 
				}					
				else if(control instanceof UploadControl) {	
					// Uploads become optional with minOccurs 0 and have their sample values
					// cleared.
					control.getBinding().setMinOccurs((short)0); // default optional
					control.getBinding().setValuesAsStringList(null);	// remove the samples. 
				}
				else if(control instanceof SectionControl) {					
					control.getBinding().setMinOccurs((short)1); //default required content to a valid tree out of the box
				}				
				 			
			}
			 else  {
				 	custom = true;
				 	final TemplatesService ts=ApplicationContainer.getTemplatesService();
					// The user palette lookup runs inside a Spring transaction through the
					// container's template, using the subject and templates service captured as
					// finals.
					orig = ApplicationContainer.getTransactionTemplate().execute(new TransactionCallback<Control>() {
						public Control doInTransaction(TransactionStatus status) {
						return Utilities.findUserPaletteControl(subject, ts, user, typeId);
					}});
				 	if(orig == null) {
				 		// A custom control that no longer exists is removed from the user's
				 		// palette and reported with an untranslated English message.
				 		PaletteItemResource.removeCustomControl(user, typeId);// tell front end to remove this control
				 		JSONObject obj = new JSONObject();
				 		obj.put("error", true);
				 		obj.put("errorXhtml", "This custom control was removed from the system and has been removed from your palette."); 
				 		
				 		Kontext k = new Kontext();
				 		k.controls = Collections.EMPTY_LIST;	
				 		k.state = obj;
				 		return k;				 		
				 	} 
				 	
				 	// custom sections dropped into a repeat must pass the repeat item analysis
		        	if(parentControlType instanceof RepeatControlType && (orig.getType() instanceof SectionControlType)) {
		        		// A custom section dropped into a repeat is checked by
		        		// MoveIntoRepeatAnalyzer. A non-empty message aborts the insert and is
		        		// translated with FormsUtil.getLocale(form) rather than the locale
		        		// parameter.
		        		String error = new VisitorUtilities().new MoveIntoRepeatAnalyzer().analyzeRepeatItem(orig.getType());
		        		if(error != null && error.length() > 0) {
		        			JSONObject obj = new JSONObject();
		        			obj.put("error", true);
		        			obj.put("errorXhtml", ObvefenLocaleResolver.translate(FormsUtil.getLocale(form), error));
		        			
		        			Kontext k = new Kontext();
		        			k.controls = Collections.EMPTY_LIST;
		        			k.state = obj;
		        			return k;	 
		        		}		        		
		        	}	                    
		               
		               /* ControlType orig pulled from custom palette , we copy it */
		              
		               control = (Control) InstanceTypeUtil.copy(orig);
		               controlType = control.getType(); // set type label below
		               // Custom labels are translated but get no counter suffix.
		               controlType.setLabel(ObvefenLocaleResolver.translate(locale,orig.getLabel()));		// no numbering for custom types
		               
		   			// the default is an undecorated control for table or column headers
		   			if(forTable || !formDecorated) {
		   				controlType.setUseDefaultDecorator(false);
		   				controlType.setCustomDecorator(null);
		   			}	                    	
		   			
		   			if(forTable){
		   				// table headers/column headers
		   				controlType.getStyle().setBorderStyle("none"); // for spanned type?
		   				
		   				if(control instanceof OutputControl) {							
		   					((ColoredControl)controlType).setControlColor(ControlColors.NONE);			
		   				}
		   				
		   				label = (Control) InstanceTypeUtil.copy(Utilities.findLabelControlInPalette());
		       			labelType = label.getType();
		       			
		       			// The header label mirrors the control's read-only flag.
		       			if(control.isReadOnly()) {
		       				label.setReadOnly(true);
		       			}
		       			labelType.setCustom(true); // so that the name substitution works below the same way as with controls 		       		
		       			
		       			ControlTypeResource.setupTableColumnHeader(control,controlType,label,labelType);
		   				addControlType(parentControlType, controlType, index, where,(TableHeaderControlType)thc.getType(),(LabelControlType)labelType);
		   			}
		               	else {
		               		addControlType(parentControlType, controlType, index, where);
		               			// need to register new control/type to current form
		               }			
					if(control.isReadOnly()) {
						// For a read-only custom control, every control the traversal visits that
						// is not itself read-only gets this control's id as readOnlyParentId.
						ReadOnlyControlVisitor.setReadOnlyIds(control);
					}					
					
		               // This runs only when the form type has no assets: one new asset is created
		               // and passed to ControlTypeAssetSetter with the new control type. Forms
		               // that already have assets skip this step.
		               if(form.getType().getAssets().isEmpty()) {	// use one asset
		            	        form.getType().getAssets().add(CoreFactory.eINSTANCE.createAsset());	            	            
 		            	        ControlTypeAssetSetter.setAssets(controlType, form.getType().getAssets().get(0));
		               }
		               if(forTable) {
		               	addControl(addedControls, destination, parentControl, control, index, where, thc, (LabelControl)label);
		               }
		               else {
		                	addControl(addedControls, destination, parentControl, control, index, where);
		               }
					
				if(parentControlType instanceof RepeatControlType) {
				// Custom types placed under a repeat lose their signing flags and roles.
				ClearSectionSecurityVisitor.clearSectionsSecurity(controlType);
		        }
				
				// Custom types get the prefix "C" plus counter, e.g. "C12", instead of a form-wide
				// unique name. For a table header, the label gets a unique name from the column's
				// extId; otherwise the control gets one.
				if(controlType.isCustom()) {
					// avoid global unique names for custom types and controls
					Utilities.applyNamePrefix(control, controlType, "C" + counter);
				}
				else if(forTable) {
					// special case for table headers to look up the table for uniqueness
				Utilities.applyUniqueName(label, labelType, form, user, controlType.getExtId()); 
				}
	                else {
					Utilities.applyUniqueName(control, controlType, form, user, controlType.getExtId());
				}
	
				// patterns and validations to client for layout
				   VisitorUtilities pev = new VisitorUtilities();
			       		// Pattern type definitions are set on the new type for the client layout.
			       		pev.new PatternTypeDefinitionSetter().setPatternTypeDefinitions(controlType);
			}			
			
			/*
			 *  If control is inserted to the left or right of existing controls 
			 *  use the columns of the existing control and keep the new control on the same line.
			*/
			if(!forTable && (LEFT.equals(where) || RIGHT.equals(where))
		 			&& !(controlType instanceof SectionControlType)
			 			&& !(controlType instanceof TableControlType)
			 				&& !(controlType instanceof RepeatControlType)
			 					&& !(controlType instanceof SwitchControlType)) {
	            //We set with existing control type column attribute, to put new control in the same line with others.   
	            controlType.setColumns(destination.getType().getColumns());
	            controlType.getStyle().setNewLine(false);
			}
			
			/*
			 * For paste/drop into tables, unset the table width
			 */
			if(forTable && tc != null) {
				// The table width is unset after a column is inserted into it.
				FormsUtil.unsetTableWidth(tc);
			}
			
			/*
			 * base binding for select type
			 */
			if(control instanceof SelectControl) {
				// For selects, the allowed values are copied into a new list that becomes the node
				// type of the context, label and value binding types.
				EList e = new BasicEList();
				for(Object o : control.getBinding().getAllowedValues()) {
					e.add(o);
				}
				((SelectControlType)controlType).getSelectItemType().getContextBindingType().setNodeType(e);
				((SelectControlType)controlType).getSelectItemType().getLabelBindingType().setNodeType(e);
				((SelectControlType)controlType).getSelectItemType().getValueBindingType().setNodeType(e);
			}
			
			// select first case			
			if(control instanceof SwitchControl) {
				// Switch controls from either path get their first case selected, if they have
				// one.
				final List<SwitchCase> cases = ((SwitchControl)control).getSwitchCases();
				if(!cases.isEmpty()) {
					cases.get(0).setSelected(true);
				}
				
			}
			// add 2 new rows by default when adding a new table
			if(!custom && (control instanceof TableControl)) {
				// A new palette table labels the first item of its repeat "Table N", e.g. "Table
				// 4" for counter 4. addRepeatItem(1) and addRepeatItem(2) then add two more items,
				// and all three rows are made optional.
				RepeatControl rc = (RepeatControl)((TableControl)control).getControls().get(0);
				SectionControl sc0 = (SectionControl)rc.getControls().get(0);
				sc0.setLabel("Table " + counter);
				SectionControl sc1 = (SectionControl)rc.addRepeatItem(1);
				SectionControl sc2 = (SectionControl)rc.addRepeatItem(2);

				// make the default rows optional
				sc0.getBinding().setMinOccurs((short)0);
				sc1.getBinding().setMinOccurs((short)0);
				sc2.getBinding().setMinOccurs((short)0);
			}
			
			JSONObject obj = new JSONObject();	
			// accumulatedStates comes from the full changed states; inTable marks an insert
			// through a table header.
			obj.put("accumulatedStates", Utilities.getFullChangedStates(accumulator));
			if(forTable) {
				obj.put("inTable", true);
			}
			
			Kontext k = new Kontext();		
			k.controls = addedControls;
			k.state = obj;
			return k;
		}
		finally {
			// The accumulator is always unregistered, including on the early error returns.
			AdapterUtil.getEObjectAdapter(form).unregister(accumulator);
		}
		
	}
		
	/**
	 * Returns the position of the first SubmitControlType, or 0 when there is none. For [Text,
	 * Submit] this gives 1; for no submit it gives 0, which puts the new type at the top.
	 */
	private static int findFirstSubmitTypeIndex(GroupControlType parent) {
		for(Iterator i = parent.getControlTypes().iterator() ; i.hasNext() ; ) {
			ControlType c = (ControlType)i.next();
			if(c instanceof SubmitControlType) {
				return parent.getControlTypes().indexOf(c);
			}
		}
		// done so this will pass on empty
		return 0;
	}
	
	/**
	 * Same rule on instances: the position of the first SubmitControl, or 0 when there is none.
	 */
	private static int findFirstSubmitIndex(GroupControl parent) {
		for(Iterator i = parent.getControls().iterator() ; i.hasNext() ; ) {
			Control c = (Control)i.next();
			if(c instanceof SubmitControl) {
				return parent.getControls().indexOf(c);
			}
		}
		// done so this will pass on empty
		return 0;
	}
	
	/**
	 * The only rejection is a page break dropped IN a switch case whose first type is already a
	 * page break; any other combination is valid.
	 */
	private static boolean validateAddControlType(GroupControlType parent, ControlType c, String where) {
		// invalid end case
		if(IN.equals(where) && parent instanceof SwitchCaseType) {
			if(parent.getControlTypes().isEmpty()) {
				// no problem to always add/paste 1 page break... blank container or slide
				return true;
			}
			if(parent.getControlTypes().get(0) instanceof PageBreakControlType
					&& c instanceof PageBreakControlType) {
				return false;
			}
		}
		return true;
	}
	
	private static void addControlType(GroupControlType parent, ControlType c, int index, String where) {		
		addControlType(parent, c, index, where, null, null);
	}
		
	/**
	 * Maps where and index to an insertion point: RIGHT gives index + 1 and LEFT gives index.
	 * Every other value that is not ABOVE, including IN, BELOW and null, uses the inside branch.
	 */
	private static void addControlType(GroupControlType parent, ControlType c, int index, String where, TableHeaderControlType thct, LabelControlType lct) {				
		if(RIGHT.equals(where)) 
			doAddControlType(parent, c, thct,lct, index + 1);
		else if(LEFT.equals(where)) 
			doAddControlType(parent, c, thct,lct, index );			
		else if(ABOVE.equals(where)) {
			// ABOVE with a negative index comes from a root destination. Types directly under the
			// form type go before the first submit unless the new type is itself a submit, and
			// other types are appended.
			if(index < 0) {
				// need to figure out where submit is in the tree which index off
				if(parent.eContainer() instanceof FormType && !(c instanceof SubmitControlType)) {
					index = findFirstSubmitTypeIndex(parent);
					doAddControlType(parent, c, thct, lct, index);
				}
				else {
					doAddControlType(parent, c, thct, lct, parent.getControlTypes().size());
				}
			}
			else {
				doAddControlType(parent, c, thct, lct, index);
			}
		}
		else { // inside
			// When the parent is empty, the type goes to 0. In a case that starts with a page
			// break and has index -1, it goes to 1, after the page break. Otherwise it goes to
			// index + 1, so -1 gives 0 and a destination at 2 gives 3.
			if(parent.getControlTypes().size() == 0) {
				doAddControlType(parent, c, thct, lct, 0);
			}
			else if(parent instanceof SwitchCaseType &&
						parent.getControlTypes().get(0) instanceof PageBreakControlType &&
							index == -1) {
				doAddControlType(parent, c, thct, lct, index + 2);
			}			
			else {
				doAddControlType(parent, c, thct, lct, index + 1);
			}			
		}
	}
	
	/**
	 * The type and the header label type are inserted at the same index when each pair is
	 * non-null, which keeps table columns aligned with their header labels.
	 */
	private static void doAddControlType(GroupControlType pgct, ControlType ct, TableHeaderControlType thct, LabelControlType lct, int index) {
		if(pgct != null && ct != null) {
			pgct.getControlTypes().add(index, ct);
		}
		if(thct != null && lct != null) {
			thct.getControlTypes().add(index, lct);
		}
	}
	
	private static void addControl(List<Control> addedControls, Control destination, GroupControl parent, Control c, int index, String where) {
		addControl(addedControls, destination, parent, c, index, where, null, null);
	}

	/**
	 * The index is recomputed from the instance list. IN onto a group gives -1, and any
	 * destination other than a label gives its own instance position. A label destination keeps
	 * the caller's header index. The same where rules as addControlType then apply.
	 */
	private static void addControl(List<Control> addedControls, Control destination, GroupControl parent, Control c, int index, String where, TableHeaderControl thc, LabelControl lc) {
		if(IN.equals(where) && destination instanceof GroupControl) {
			// at the end of the top-level
			index = -1;
		}
		else if(destination != null && !(destination instanceof LabelControl)) {
			index = parent.getControls().indexOf(destination);	
		}
		if(RIGHT.equals(where))
			doAddControl(addedControls, parent, c, thc, lc, index + 1);
		else if(LEFT.equals(where))
			doAddControl(addedControls, parent, c,thc, lc,  index );			
		else if(ABOVE.equals(where)) {
			if(index < 0) {
				// need to figure out where submit is in the tree which index off
				if(parent.eContainer() instanceof Form && !(c instanceof SubmitControl)) {
					index = findFirstSubmitIndex(parent);
					doAddControl(addedControls, parent, c,thc, lc, index);
				}
				else
					doAddControl(addedControls, parent, c,thc, lc,  parent.getControls().size());
			}
			else {
				doAddControl(addedControls, parent, c,thc, lc,  index);
			}
		}
		else { // inside
			if(parent.getControls().size() == 0) {
				doAddControl(addedControls, parent,c,  thc, lc, 0);
			}
			else if(parent instanceof SwitchCase
					 && parent.getControls().get(0) instanceof PageBreakControl 
					 	&& index == -1) {
				doAddControl(addedControls, parent,c, thc, lc, index + 2);
			}			
			else {
				doAddControl(addedControls, parent, c,thc, lc, index + 1);
			}			
		}
	}
	
	/**
	 * Inserts the control and the header label, records both in addedControls, then mirrors the
	 * control into sibling repeat items.
	 */
	private static void doAddControl(List<Control> addedControls, GroupControl pgc, Control c, TableHeaderControl thc, LabelControl lc ,int index) {
		if(pgc != null && c != null) {
			pgc.getControls().add(index, c);
			addedControls.add(c);
		}		
		if(thc != null && lc != null) {
			thc.getControls().add(index, lc);
			addedControls.add(lc);
		}
		
		// repeat support
		handleRepeat(addedControls, pgc, c, index);		
	}
	
	/**
	 * If the parent is a repeat item, the child is copied into every other item of the same repeat
	 * at the same index. For a repeat with 3 items and an insert into one item at 2, the other two
	 * items each get a copy at 2, and addedControls grows by 3.
	 */
	private static void handleRepeat(List<Control> addedControls, GroupControl repeatItem, Control child, int index) {
		if(repeatItem == null || child == null)
			return;
				
		if(FormsUtil.isRepeatItem(repeatItem)) {
			RepeatControl rc = (RepeatControl)repeatItem.getParentControl();
			for(Iterator i = rc.getControls().iterator() ; i.hasNext() ; ) {
				Object o = i.next();
				if(o.equals(repeatItem))
					continue;
				GroupControl gc = (GroupControl)o;
				// EcoreUtil.copy deep-copies the child along with its contained objects; the copy
				// then gets a fresh UUID, and its binding gets a new id and cleared nodes.
				Control copy = EcoreUtil.copy(child); 
				copy.setId(UUIDGenerator.generateUUID()); // make sure unique
				if(copy.getBinding() != null) {
					copy.getBinding().setId(UUIDGenerator.generateUUID());	// in order to get bindingValue right
					copy.getBinding().unsetNodes(); // to create new ones
				}
				gc.getControls().add(index, copy);
				addedControls.add(copy);
			}
		}
	}
	
	/**
	 * Generates controls for a schema node type, adds table header labels where needed and
	 * revalidates the form. destination matters only for those labels, and expanded is passed on
	 * to the generator.
	 */
	public static Kontext createControlTypeFromNode(Form form, String docTypeId, String nodeTypeId, Control destination, final boolean expanded) 
		throws ServletException, JSONException {
		
		FormType formType = form.getType();
		// The document type is looked up by id and the node type within it; a missing node type
		// raises a ServletException before any change.
		DocumentType documentType = formType.getDocumentTypeSet().getDocumentType(docTypeId);
		NodeType nodeType = FormsUtil.findNodeType(documentType, nodeTypeId);
		if(nodeType == null) {
			throw new ServletException("Internal Error: Could not find node type for id:" + nodeTypeId);
		}
		
		ControlStateAccumulator accumulator = new ControlStateAccumulator();
		final List<Control> controls;
		
		// The accumulator is registered before generation so the generated controls' changes are
		// captured.
		AdapterUtil.getEObjectAdapter(form).register(accumulator, ControlStateAccumulator.getNotificationStrategy());
		try {
			// This is the WD document instance, but if we're using it other 
			// than as a tree/schema model, it might need to be cached. 
			Document document = FormsUtil.findDocumentInstance(form, nodeType.getDocumentType());
			try {
				controls = FormsUtil.makeControlsForNodeType(nodeType, form, formType, document, expanded);
			}
			catch(IllegalGenerationException e) {
				// A generation failure returns a Kontext whose error flag is set, whose "error"
				// holds the message string and whose controls stay null.
				Kontext k = new Kontext();
				k.error = true;
				JSONObject j = new JSONObject();
                j.put("error", e.getMessage());
				k.state = j;
				return k;		// report the message and stop
			}
			if(!controls.isEmpty()) {
				// The enclosing tables of generated controls are collected as a set so each table
				// is handled once. Collection is skipped when the first generated control is
				// itself a table.
				final Set<TableControl> tableControls = new HashSet();
	            for (Control control : controls) {
	            	final TableControl tc = EObjectUtil.getAscendent(control, TableControl.class);
	            	if(tc != null && !(controls.get(0) instanceof TableControl)) {
	            		// prevents us from touching a first level table.    
	            		tableControls.add(tc);
	            	}
	            }
	            
	            for(TableControl tc : tableControls) {
	        			// For each table, the first generated control's type loses its border, and
	        			// a palette label copy takes that type's label as its header text.
	        			ControlType controlType = controls.get(0).getType();
	        			controlType.getStyle().setBorderStyle("none");
	        			Control label = (Control) InstanceTypeUtil.copy(Utilities.findLabelControlInPalette());
	        			ControlType labelType = label.getType();
	        			labelType.setLabel(controlType.getLabel());
	        			addControlType(null, null, 0, ABOVE, (TableHeaderControlType)tc.getTableHeader().getType(), (LabelControlType)labelType);// build headings for tables
	        			// Because parent and control are null, only the header branch of
	        			// doAddControl can insert: the label goes to index 0 of the table header
	        			// and is appended to controls for rendering.
	        			addControl(controls, destination, null, null, 0, ABOVE, tc.getTableHeader(), (LabelControl)label); // from schema, no counter-numbering
	        		}
	            		
	            final boolean decorated = FormsUtil.isDecorated(form);
	            // On decorated forms, FromSchemaControlDecorator runs on each generated control's
	            // type.
	            if(decorated) {
	            	for (Control control : controls) {
	                	VisitorUtilities pev = new VisitorUtilities();
                    	pev.new FromSchemaControlDecorator().decorateFromSchemaControls(control.getType());
	            	}
	            }
			}
			
			/**
			 * Revalidate the form after the generated controls were added.
			 */
			FormValidAnalyzer.validateForm(form);
			
			Kontext k = new Kontext();
			k.controls = controls;
			JSONObject j = new JSONObject();
			// This path sends getChangedStates, whereas createControlType sends
			// getFullChangedStates.
			j.put("accumulatedStates", Utilities.getChangedStates(accumulator));
			// current.insertion is read from the form's bucket, its id is sent, and the value is
			// then cleared so later requests do not repeat it.
			Control curInsertion = (Control)GenericBucketAdapter.get(form).getValue("current.insertion");
			if(curInsertion != null) {
				j.put("current.insertion", curInsertion.getId());
				GenericBucketAdapter.get(form).setValue("current.insertion", null);
			}
			k.state = j;
			return k;
		}
		finally {
			// The accumulator is always unregistered, including on the generation error return.
			AdapterUtil.getEObjectAdapter(form).unregister(accumulator);
		}						
	}
}
