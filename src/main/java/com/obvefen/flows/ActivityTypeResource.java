/*
 * Serves requests on one activity of a flow. A PUT handler rewrites the activity type's settings
 * from a JSON "state" parameter and echoes that state back. A POST handler uses an "action"
 * parameter to move the activity, redirect to a form editor for it, or stream a zip download of
 * its form. A DELETE handler unlinks the activity unless a virtual activity type points at it.
 * Editing and download both build an editing form type through createEditingFormType. Activities
 * form a chain through previous/next, alongside parallel activity and activity type lists that
 * moveActivity and the delete handler update together.
 */
package com.obvefen.flows;

import com.obvefen.flows.util.FlowsUtil;
import com.galranex.ecore.ETraversor;
import com.galranex.ecore.ETraversorStrategy;
import com.galranex.ecore.EVisitor;
import com.galranex.ecore.EVisitorContext;
import com.galranex.forms.action.type.ActionTypeFactory;
import com.galranex.forms.action.type.URIActionType;
import com.galranex.forms.action.type.UriActions;
import com.galranex.forms.action.type.util.ActionTypeUtil;
import com.galranex.forms.core.Asset;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Resource;
import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.document.type.DocumentTypeContainer;
import com.galranex.forms.flow.instance.Activity;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.type.ActivityRuleType;
import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.flow.type.EmailWaitNotifyActivityType;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.flow.type.FormActivityType;
import com.galranex.forms.flow.type.HttpWaitNotifyActivityType;
import com.galranex.forms.flow.type.util.FlowTypeUtil;
import com.galranex.forms.form.instance.DocumentBinding;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.DocumentBindingType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.ImageControlType;
import com.galranex.forms.form.type.VideoControlType;
import com.galranex.forms.rule.util.RuleProcessor;
import com.galranex.forms.rule.util.RuleValidator;
import com.galranex.forms.service.FormTypeService;
import com.galranex.forms.storage.FormTypeWrapper;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.storage.util.ArquivoPersister;
import com.galranex.forms.storage.util.Downloader;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.User;
import com.galranex.forms.util.AssetsUtil;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.FormTypeResource2;
import com.galranex.util.ConfigurationAdapter;
import com.galranex.util.Initializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.emf.ecore.EObject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityTypeResource extends Resource {

	private static final Logger LOGGER = LoggerFactory.getLogger(ActivityTypeResource.class);
	/**
	 * JSON state key for the decorator choice; the value "icon-default" selects the prepend
	 * computed by FlowsUtil.getDefaultPrepend rather than a literal value.
	 */
	private static final String JSON_E_CUSTOM_DECORATOR = "e-custom-decorator";

    /**
     * Passes one Handler each for the "PUT", "POST" and "DELETE" method strings; each reads its
     * activity from the "activity" request attribute, so that attribute must be set before a
     * handler runs.
     */
    public ActivityTypeResource() {
    	
		// Works only when edit=true, otherwise throws ServletException. Each setting is rewritten
		// from state: a missing or empty key clears the field to null or false, so a state that
		// omits a key resets that setting.
		handle("PUT", new Handler() {
			@Override
			public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
				Activity a = (Activity)request.getAttribute("activity");
				ActivityType at = a.getType();
				String edit = request.getParameter("edit");
				if ("true".equals(edit)) {
					try {
						String stateParameter = request.getParameter("state");
						// With no state the handler only logs and returns: nothing is changed and
						// no response body is written.
						if (stateParameter == null || stateParameter.length() == 0) {
							LOGGER.warn("Null state parameter for request : " + request.getRequestURI());
							return;
						}
						JSONObject state = new JSONObject(stateParameter);
						// optString yields "" for a missing key, so the length check is what
						// separates present from absent.
						String s = state.optString("e-role");
						if (s != null && s.length() > 0) {
							// Roles are replaced, not merged: the list is cleared and refilled
							// from a JSON array held as a string, skipping empty entries;
							// "[\"a\",\"\",\"b\"]" leaves roles a and b.
							at.getRole().clear();
							JSONArray jarr = new JSONArray(state.getString("e-role"));
							for (int i = 0; i < jarr.length(); i++) {
								String s1 = jarr.getString(i);
								if (s1 != null && s1.length() > 0) {
									at.getRole().add(s1);
								}
							}
						} else {
							at.getRole().clear();
						}
						
						s = state.optString("e-dynamic-role");
						if (s != null && s.length() > 0) {
							at.setDynamicRole(s);
						} else {
							at.setDynamicRole(null);
						}
						
						s = state.optString("e-user");
						if (s != null && s.length() > 0) {
							at.setUser(s);
						} else {
							at.setUser(null);
						}
						
						// Geolocation settings come from the same state object and are copied by
						// FormTypeResource2.setupGeoLocation.
						FormTypeResource2.setupGeoLocation(state, at);
						
						s = state.optString("name");
						if (s != null && s.length() > 0) {
							// Names over 60 characters are cut to the first 60, and the cut value
							// is written back into state so the echoed response shows the stored
							// name.
							if (s.length() > 60) {
								s = s.substring(0, 60);
								state.put("name", s);
							}
							at.setName(s);
						} else {
							at.setName(null);
						}
						
						s = state.optString("e-button-label");
						if (s != null && s.length() > 0) {
							at.setButtonLabel(s);
						} else {
							at.setButtonLabel(null);
						}
						
						s = state.optString("e-button-label-save");
						if (s != null && s.length() > 0) {
							at.setButtonLabelSave(s);
						} else {
							at.setButtonLabelSave(null);
						}
						
						s = state.optString("e-class");
						if (s != null && s.length() > 0) {
							at.setCssClass(s);
						} else {
							at.setCssClass(null);
						}
						s = state.optString("e-task-template");
						if (s != null && s.length() > 0) {
							at.setTaskTemplate(s);
						} else {
							at.setTaskTemplate(null);
						}

						if (at instanceof HttpWaitNotifyActivityType) {
							s = state.optString("e-url");
							if (s != null && s.length() > 0) {
								((HttpWaitNotifyActivityType)at).setUrl(s);
							} else {
								((HttpWaitNotifyActivityType)at).setUrl(null);
							}
						}

						// The email variant reads the same "e-url" key as the HTTP variant and
						// stores its value as the email address.
						if (at instanceof EmailWaitNotifyActivityType) {
							s = state.optString("e-url");
							if (s != null && s.length() > 0) {
								((EmailWaitNotifyActivityType)at).setEmailAddress(s);
							} else {
								((EmailWaitNotifyActivityType)at).setEmailAddress(null);
							}
						}

						// When the key is present, useDefaultDecorator is set false and the custom
						// decorator is stored. When absent, only the custom decorator is cleared;
						// useDefaultDecorator keeps its previous value.
						s = state.optString(JSON_E_CUSTOM_DECORATOR);
						if (s != null && s.length() > 0) {
							String customPrepend = state.getString(JSON_E_CUSTOM_DECORATOR);
							if ("icon-default".equals(customPrepend)) {
								at.setUseDefaultDecorator(false);
								at.setCustomDecorator(FlowsUtil.getDefaultPrepend(at));
							} else {
								at.setUseDefaultDecorator(false);
								at.setCustomDecorator((customPrepend != null && customPrepend.length() > 0) ? customPrepend : null);
							}
						} else {
							at.setCustomDecorator(null);
						}
						
						s = state.optString("e-display-message");
						if (s != null && s.length() > 0) {
							at.setDisplayMessage(s);
						} else {
							at.setDisplayMessage(null);
						}

						s = state.optString("e-history-message");
						if (s != null && s.length() > 0) {
							at.setHistoryMessage(s);
						} else {
							at.setHistoryMessage(null);
						}
						
						// Only the literal "yes" turns these flags on; any other non-empty value,
						// such as "true", turns them off.
						s = state.optString("showPrint");
						if (s != null && s.length() > 0) {
							at.setPrintable("yes".equals(s));
						} else {
							at.setPrintable(false);
						}

						s = state.optString("fastForward");
						if (s != null && s.length() > 0) {
							at.setFastForward("yes".equals(s));
						} else {
							at.setFastForward(false);
						}

						s = state.optString("signaturePad");
						if (s != null && s.length() > 0) {
							at.setSignaturePad("yes".equals(s));
						} else {
							at.setSignaturePad(false);
						}

						s = state.optString("saveToRole");
						if (s != null && s.length() > 0) {
							at.setSaveToRole("yes".equals(s));
						} else {
							at.setSaveToRole(false);
						}
						
						s = state.optString("saveToUser");
						if (s != null && s.length() > 0) {
							at.setSaveToUser("yes".equals(s));
						} else {
							at.setSaveToUser(false);
						}
						
						// Unlike the flags above, any non-empty value turns the save switch on,
						// even "no".
						s = state.optString("showSaveSwitch");
						if (s != null && s.length() > 0) {
							at.setShowSaveSwitch(true);
						} else {
							at.setShowSaveSwitch(false);
						}
						String preConditionCode = state.optString("e-precondition");
						// The activity id is added to the echoed state so the client can tell
						// which item the precondition results belong to.
						state.put("preconditionItemId", a.getId());
						if (preConditionCode != null && preConditionCode.length() > 0) {
							// A non-empty code always builds a fresh rule. The old rule is
							// captured first so that, when code edit mode is off, its DSL can be
							// carried over to the new rule.
							ActivityRuleType oldArt = at.getPrecondition(); //null unless already exists
							ActivityRuleType art = RuleProcessor.INSTANCE.makeActivityPrecondition(at, preConditionCode);
							String ss = state.optString("e-preconditionCodeEditMode");
							// Boolean.valueOf is true only for "true", ignoring case; a missing
							// value means false.
							boolean codeEditMode = ((ss != null && ss.length() > 0) ? Boolean.valueOf(ss):false);
							art.setCodeEditMode(codeEditMode);
							if (!codeEditMode && oldArt != null) {
								art.setDsl(oldArt.getDsl());
							}
							// The new rule is installed before validation, so it is kept whatever
							// the validation reports; the results are only echoed under
							// preconditionValidation.
							at.setPrecondition(art);
							// precondition data validation.
							RuleValidator.RuleValidationResults ruleValidationResults = RuleValidator.validatePrecondition(art.getId(), preConditionCode, a.getFlow());
							state.put("preconditionValidation", ruleValidationResults.toJsonObject());
						} else {
							// Reached only with empty code. del is true when e-precondition-del is
							// "true", or when the e-precondition key is present but empty:
							// {"e-precondition":""} deletes, while an absent key does not.
							boolean del = "true".equals(state.optString("e-precondition-del")) 
										|| (state.has("e-precondition") && preConditionCode != null && preConditionCode.trim().length() == 0);
							s = state.optString("e-preconditionCodeEditMode");
							ActivityRuleType art = at.getPrecondition();
							if (s != null && s.length() > 0) {
						    	// In code edit mode a precondition is made to exist (created with
						    	// empty code if needed), its DSL is dropped, and with del its rule
						    	// and statement are cleared; any remaining rule text is echoed as
						    	// e-precondition.
						    	if (Boolean.valueOf(s)) {
									if (art == null){
										art = RuleProcessor.INSTANCE.makeActivityPrecondition(at, "");
									}	
									art.setCodeEditMode(true);
									if (del) {
										art.setRule(null);
										art.setStatement(null);
									}	
									art.setDsl(null);
									state.put("e-hasDsl", false);
									at.setPrecondition(art);
									if (art.getRule() != null) {
										state.put("e-precondition", art.getRule());
									}	
								} else {
									// With edit mode off or absent, an existing rule only has its
									// flag turned off; its rule text is kept.
									if (art != null){
										art.setCodeEditMode(false);
									}
								}
							} else {
				    			if (art != null){
									art.setCodeEditMode(false);
				    			}
							}
						}						
						s = state.optString("description");
						if (s != null && s.length() > 0) {
							at.setDescription(state.getString("description"));							
						} else {
							at.setDescription(null);
						}	
						// The body is "x=" followed by the state JSON, including the values this
						// handler added or changed, such as a truncated name and validation
						// results.
						final String json = "x=" + state.toString();
						response.setContentType("text/json; charset=utf-8");
						response.getOutputStream().write(json.getBytes("utf-8"));
					} catch (JSONException e) {
						throw new ServletException(e);
					}
				} else {
					throw new ServletException("Service not available.");
				}
			}
		});
		
		// Any "before" parameter, even an empty one, means insert before. A missing or unknown
		// action does nothing and writes no body.
		handle("POST", new Handler() {
			private static final String MOVE_ACTION = "move";
			private static final String EDIT_ACTION = "edit";
			private static final String DOWNLOAD_ACTION = "download"; 
			@Override
			public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
				User u = (User)request.getAttribute("com.galranex.forms.user.User");
		        Application app = (Application)request.getAttribute("com.galranex.forms.user.Application");
				Flow f = (Flow)request.getAttribute("flow");
				Activity a = (Activity)request.getAttribute("activity");
				ActivityType at = a.getType();
				String action = request.getParameter("action");
		        boolean before = false;
				if(null != request.getParameter("before")){
					before = true;
				}
		        if(MOVE_ACTION.equals(action)){
		        	// moveActivity always returns null; a sourceId that matches no activity leaves
		        	// the flow unchanged.
		        	moveActivity(a, at, request.getParameter("sourceId"), before);
		        } else if(EDIT_ACTION.equals(action)){
		        	editActivityType(u, app, f, a, at, request, response);
		        } else if(DOWNLOAD_ACTION.equals(action)){
		        	downloadActivityType(u, app, f, a, at, request, response);
		        }
			}
		});

		// Checks every activity type before changing anything. If a virtual type's virtual node is
		// the one being deleted, an error JSON is written and the flow is left untouched.
		handle("DELETE", new Handler() {
			@Override
			public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		        Application app = (Application)request.getAttribute("com.galranex.forms.user.Application");
				Activity da = (Activity)request.getAttribute("activity");
				ActivityType dat = da.getType();
				Flow f = da.getFlow();
				FlowType flt = f.getType();
				
				try {
					for (Object o : flt.getActivityTypes()) {
						ActivityType at = (ActivityType) o;
						if (at != dat && at.isVirtual() && at.getVirtualNode() == dat) {
							JSONObject state = new JSONObject();
							state.put("error", "This activity cannot be removed since there are other activities in the flow linked to it.");
							final String json = "x=" + state.toString();
							response.setContentType("text/json; charset=utf-8");
							response.getOutputStream().write(json.getBytes("utf-8"));
							return;
						}
					}
				} catch (JSONException e) {
					throw new ServletException(e);
				}
				
				ConfigurationAdapter ca = ConfigurationAdapter.get(f);
				if (ca != null) {
			        // Asset keys of the deleted type are recorded as removed, but only when the
			        // flow has a configuration adapter.
			        ca.addRemovedAssets(AssetsUtil.getAssetKeys(app, flt, dat, null));
				}

				// Neighbours are relinked around the deleted activity: for A<->B<->C, deleting B
				// sets A.next to C and C.previous to A. The deleted activity's own links are not
				// cleared. Success writes no response body.
				List<Activity> as = f.getActivities();
				List<ActivityType> ats = flt.getActivityTypes();
				ats.remove(dat);
				
				Activity a = null;
				if ((a = da.getPrevious()) != null) {
					a.setNext(da.getNext());
				} 
				if ((a = da.getNext()) != null) {
					a.setPrevious(da.getPrevious());
				} 
				as.remove(da);
				// Only non-virtual form activities pass their form type and flow to
				// FlowsUtil.fixDeletedFormType.
				if (dat instanceof FormActivityType && !dat.isVirtual()) {
				    FlowsUtil.fixDeletedFormType( ((FormActivityType)dat).getFormType().getFormType(), f);
				}				
			}
		});
	}

	/**
	 * Only form activities can be edited; any other type throws IllegalStateException before
	 * anything is written. The editing form type's id is passed as both form type id and form id.
	 * Its default form is given a next-page URL back to the flow view, the flow and the activity
	 * type, and then the client is redirected to the form URL.
	 */
	public static void editActivityType(User u, Application a, Flow fl, Activity ac, 
			ActivityType at, HttpServletRequest rq, HttpServletResponse rs) throws IOException {
		String formUrl = null;
		if (at instanceof FormActivityType) {
			FormType editingFormType = createEditingFormType(rq, u, a, fl, 
					(FormActivityType)at);
			ConfigurationAdapter fc = ConfigurationAdapter.get(fl);
			formUrl = getEditingFormUrl(rq, u.getTenant().getId(), u.getUuid(), a.getId(), fl.getId(),
					editingFormType.getId(), editingFormType.getId(), null, true, "true".equals(fc.getEmbed()));
			
			ConfigurationAdapter ca = ConfigurationAdapter.get(editingFormType.getDefaultForm());
			String editFormNextPageUrl = ApplicationContainer.generateUrl(rq, "");
			// Arguments map to {0} context path and {1} servlet path (not used by the template),
			// {2} user, {3} app, {4} flow, {5} flow type, {6} tenant, {7} embed, {8} view. Tenant
			// t1, user u1, app a1, flow f1, type ft1, not embedded gives
			// "/tn/t1/u/u1/app/a1/flow/f1?typeId=ft1&edit=true&embed=&showview=flow-view".
			editFormNextPageUrl += MessageFormat.format(EDITING_FLOW_URL_TEMPLATE,
					rq.getContextPath(), rq.getServletPath(), u.getUuid(), a.getId(),
					fl.getId(), fl.getType().getId(), u.getTenant().getId(),
					(("true".equals(fc.getEmbed())) ? "true" : ""), "flow-view");
			ca.setEditFormNextPageUrl(editFormNextPageUrl);
			ca.setFlow(fl);
			ca.setFormActivityType((FormActivityType) at);			
		}
		else {
			throw new IllegalStateException("Don't know how to edit an activity of type: " +at.getClass().getName());
		}
		rs.sendRedirect(formUrl);
	}

	/**
	 * Document types bound by the form type whose grandparent container is a FlowType, and
	 * documents whose grandparent is a Flow, are added to the form's own sets for the
	 * FormTypeService call. The finally block adds them back to the flow's sets and reinitializes
	 * the form type and form in the flow, even if the call throws.
	 */
	@SuppressWarnings("unchecked")
	public static FormType createEditingFormType(HttpServletRequest req, User u, Application app,
			Flow fl, FormActivityType fat) {
		
		FormType ft = fat.getFormType().getFormType(); 
		Form f = ft.getDefaultForm();
		List<DocumentType> borrowedDT = new ArrayList<DocumentType>(1);
		for (Object o : ft.getDocumentBindingType()) {
			DocumentBindingType dbt = (DocumentBindingType) o;
			DocumentType dt = dbt.getDocumentType();
			if (dt != null && dt.eContainer().eContainer() instanceof FlowType) {
				ft.getDocumentTypeSet().getDocumentTypes().add(dt);
				borrowedDT.add(dt);
			}
		}
		List<Document> borrowedD = new ArrayList<Document>(1);
		for (Object o : f.getDocumentBinding()) {
			DocumentBinding db = (DocumentBinding) o;
			Document d = db.getDocument();
			if (d != null && d.eContainer().eContainer() instanceof Flow) {
				f.getDocumentSet().getDocuments().add(d);
				borrowedD.add(d);
			}
		}
		FlowType flt = fl.getType();
		try {
			return FormTypeService.createEditingFormType(req, ft, app);
		} finally {
			for (DocumentType dt : borrowedDT) {
				flt.getDocumentTypeSet().getDocumentTypes().add(dt);
			}
			for (Document d : borrowedD) {
				fl.getDocumentSet().getDocuments().add(d);
			}
			Initializer.initFormTypeInFlow(ft, flt);
			Initializer.initFormInFlow(f, fl);
		}
	}

	/**
	 * Collects the image and video controls below a control type.
	 */
	public static class AssetControlsLister extends EVisitor<ControlType> {
		
		/**
		 * Results accumulate across calls, so calling listControlTypes twice on one instance also
		 * returns the controls found earlier.
		 */
		List<ControlType> controlTypes = new ArrayList<ControlType>();
		
		public List<ControlType> listControlTypes(ControlType controlType) {
			new ETraversor(this, ETraversorStrategy.VISIT_CONTROL_TYPE_STRATEGY)
				.traverse(controlType, null);
			return controlTypes;
		}

		public EObject visitIn(ControlType controlType, EVisitorContext<EObject> ctx) {
			if (controlType instanceof ImageControlType ||
				controlType instanceof VideoControlType)
				controlTypes.add(controlType);
			return null;
		}
	}
	
	/**
	 * Builds an editing form type named "<flow>_<activity>" with the flow's version and the
	 * activity's actions, print, signature, save-switch, task template and position settings. Its
	 * URI action is set to no action and document resource types are cleared. Custom types, the
	 * form type and assets are then placed in a temporary ArquivoPersister, and a zip is streamed
	 * from it. Non-form types throw IllegalStateException.
	 */
	public static void downloadActivityType(User u, Application a, Flow fl, Activity ac, 
			ActivityType at, HttpServletRequest rq, HttpServletResponse rs) throws IOException, ServletException {
		if (at instanceof FormActivityType) {
			Set<String> xsdFiles = null;
			FlowType flt = fl.getType();

			FormType editingFormType = createEditingFormType(rq, u, a, fl, (FormActivityType)at);			
			editingFormType.setName(flt.getName() + "_" + at.getName());
			editingFormType.setVersion(flt.getVersion());
			ActionTypeUtil.copyActions(at, editingFormType);
			URIActionType uriActionType = null;
			uriActionType = ActionTypeFactory.eINSTANCE.createURIActionType();
			uriActionType.setAction(UriActions.NO_ACTION_LITERAL);
			editingFormType.setUriAction(uriActionType);
			for (Object o: ((DocumentTypeContainer) editingFormType).getDocumentTypeSet().getDocumentTypes()) {
				DocumentType dt = (DocumentType) o;
				dt.setResourceType(null);
				dt.setWriteResourceType(null);
			}
			editingFormType.setShowSaveSwitch(at.isShowSaveSwitch());
			editingFormType.setPrintable(at.isPrintable());
			editingFormType.setSignaturePad(at.isSignaturePad());
			editingFormType.setTaskTemplate(at.getTaskTemplate());
			editingFormType.setPositionInterval(at.getPositionInterval());
			editingFormType.setPositionPeriod(at.getPositionPeriod());
			editingFormType.setPositionTimeout(at.getPositionTimeout());
			editingFormType.setPositionEnhanced(at.isPositionEnhanced());

			FormTypeService.handleEditFinish(rq, u, a, editingFormType, editingFormType.getDefaultForm(), editingFormType.getId());			
			ArquivoPersister p = new ArquivoPersister();
			try {
				a.getOwner();
				Downloader d = p.getDownloader();
				// save custom types to arquivo persister so that download can get them
			    if (flt != null && flt.getCustomTypes() != null) {
			        // copy flow types to formtype since the copy is used by dl below
			        FlowTypeUtil.copyCustomTypeDefinitionsToExtractedFormType(flt, editingFormType);
			        
			        // Custom types are stored under the key "<formTypeId>_types" in the temporary
			        // persister.
			        p.save(a.getOwner(), a, editingFormType.getId() + "_types", editingFormType.getCustomTypes());
			    }
			    p.onNewFormType(a, editingFormType); // add editingFormType to arquivo persister
				// For non-virtual form activities whose form type id equals the editing form
				// type's id, each named child of each asset is read fully into memory from the
				// main persister and added to the temporary one. Unnamed children and the
				// top-level assets themselves are not copied.
				for (Object o : flt.getActivityTypes()) {
					if (o != null && o instanceof FormActivityType && !((ActivityType)o).isVirtual()) {
						FormActivityType fat = (FormActivityType)o;
						FormTypeWrapper ftw = fat.getFormType();
						if (ftw.getFormType().getId().equals(editingFormType.getId()) &&
							!ftw.getFormType().getAssets().isEmpty()) {
							for (Asset a1: ftw.getFormType().getAssets()) {
					            for (Asset a2: a1.getChildren()) {
						            if (a2.getName() != null && a2.getName().length() > 0) {
						            	ByteArrayOutputStream baos = new ByteArrayOutputStream();
						    			PersisterManager.getPersister().loadAsset(a, flt, ftw.getFormType().getId(), a2.getName(), baos);
						    			final ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
						    			p.onNewAsset(a, editingFormType, a2.getName(), bais);
						            }
					            }								
							}
						}
					}
				}
				// Schemas from both sources are gathered in a set, so a schema reported twice
				// reaches the downloader only once.
				xsdFiles = new HashSet<String>();
		    	xsdFiles.addAll(PersisterManager.getPersister().getDownloader().extractReferencedSchemas(a, editingFormType, p));
		    	
				rs.setStatus(HttpServletResponse.SC_OK);
				rs.setContentType("application/zip");
				// Flow "Orders", version "2" and activity "Review" produce
				// FormsUtil.toValidQName("Ordersv2_Review") + "_form.zip"; without a version the
				// "v" part is left out.
				rs.setHeader("Content-Disposition", "attachment; filename=" + 
						FormsUtil.toValidQName(flt.getName() + 
								((editingFormType.getVersion() != null) ? "v" + editingFormType.getVersion() : "") +
								"_" +
								at.getName()) + "_form.zip");
				rs.setHeader("Cache-control", "private, max-age=0, must-revalidate");
				rs.setHeader("Pragma", "");
				rs.setHeader("Expires", null);
				xsdFiles.addAll(Downloader.getReferencedSchemas(a, p, editingFormType, null,  d.getLogger()));
		    	d.downloadActivityFormType(a, editingFormType, new ArrayList<String>(xsdFiles), rs.getOutputStream());
			} finally {
	            p.delete();
	            rs.flushBuffer();
	        }
		}
		else {
			throw new IllegalStateException("Don't know how to edit an activity of type: " +at.getClass().getName());
		}
	}
	
	public static final String EDITING_FLOW_URL_TEMPLATE
			= "/tn/{6}/u/{2}/app/{3}/flow/{4}?typeId={5}&edit=true&embed={7}&showview={8}";	
	/**
	 * Argument positions: {2} user, {3} app, {4} flow, {5} form type, {6} form, {7} tenant, {8}
	 * embed; {0} and {1} are passed but not used.
	 */
	private static final String EDITING_FORM_URL_TEMPLATE
			= "/tn/{7}/u/{2}/app/{3}/flow/{4}/form/{6}?typeId={5}&edit=true&embed={8}";	
	/**
	 * Copies every request parameter except _method, _data, locale and edit onto the URL as
	 * "&key=value", with values URL-encoded as UTF-8 and keys left as they are. A multi-valued key
	 * repeats once per value. Parameter order follows the HashMap and is not fixed.
	 */
	private static String getEditingFormUrl(HttpServletRequest rq, String tenantId, String userUuid, String appId, String flowId, 
			String formTypeId, String formId, String locale, boolean isNew, boolean embed) throws UnsupportedEncodingException {
		Map<String, String[]> parameters = new HashMap<String, String[]>(rq.getParameterMap());
		parameters.remove("_method");
		parameters.remove("_data");
		parameters.remove("locale");
		String formUrl = ApplicationContainer.generateUrl(rq, "");
		formUrl += MessageFormat.format(EDITING_FORM_URL_TEMPLATE,
				rq.getContextPath(), rq.getServletPath(), userUuid, appId,
				flowId, formTypeId, formId, tenantId,
				(embed? "true" : ""));
		final StringBuilder query = new StringBuilder();
		if (parameters != null && parameters.size() > 0) {
			for (Iterator<Map.Entry<String, String[]>> iter = 
					parameters.entrySet().iterator(); iter.hasNext();) {
				Map.Entry<String, String[]> entry = iter.next();
				if (!"edit".equals(entry.getKey())) {
					query.append('&');
					String[] values = entry.getValue();
					for (int i = 0; i < values.length; i++) {
						if (i > 0) {
							query.append('&');
						}
						query.append(entry.getKey()).append('=').append(URLEncoder.encode(values[i], "utf-8"));
					}
					// A "print" parameter also adds "&dispose=true" unless the request already has
					// dispose; print=1 with x=a b gives "&print=1&dispose=true&x=a+b", in either
					// order.
					if ("print".equals(entry.getKey()) && !parameters.containsKey("dispose")) {
						query.append("&dispose=true");
					}
				}
			}
			formUrl += query.toString();
		}
		
		return formUrl;
	}

    /**
     * Moves the activity with id sId next to da. The source is removed from both lists and from
     * the chain, spliced in before or after da, and reinserted at da's index (or one past it) in
     * both lists. sId should name an activity other than da, because da's index is looked up after
     * the source is removed.
     */
    public static String moveActivity(Activity da, ActivityType dat, String sId, boolean before) {
    	Flow f = da.getFlow();
    	FlowType ft = f.getType();
		Activity sa = findActivity(f, sId);
    	if (sa == null) {
    		return null;
		}
		ActivityType sat = sa.getType();
		Activity a = null;
    	List<Activity> as = f.getActivities();
		List<ActivityType> ats = ft.getActivityTypes();
		// For chain A B C D, moving D before B first detaches D (C.next becomes null), then sets
		// A.next=D, D.next=B and B.previous=D, and inserts D at B's index 1, giving A D B C.
		as.remove(sa);
		ats.remove(sat);
		if ((a = sa.getPrevious()) != null) {
			a.setNext(sa.getNext());
		} 
		if ((a = sa.getNext()) != null) {
			a.setPrevious(sa.getPrevious());
		} 
    	if (before) {
			if ((a = da.getPrevious()) != null) {
				a.setNext(sa);
				sa.setPrevious(a);
			} 
    		da.setPrevious(sa);
    	    sa.setNext(da);
			as.add(as.indexOf(da), sa);
			// The type list is indexed by dat's own position, so the activity and type lists must
			// stay in the same order for the two inserts to match.
			ats.add(ats.indexOf(dat), sat);
    	} else {
 			if ((a = da.getNext()) != null) {
				a.setPrevious(sa);
				sa.setNext(a);
			} 
			da.setNext(sa);
    	    sa.setPrevious(da);
			as.add(as.indexOf(da) + 1, sa);
			ats.add(ats.indexOf(dat) + 1, sat);
    	} 
    	return null;
    }

    /**
     * Linear search returning the first activity with the given id; a null or empty id returns
     * null without scanning.
     */
    private static Activity findActivity(Flow f, String id) {
    	if (id == null || id.length() == 0) {
    		return null;
    	}
    	for (Object o : f.getActivities()) {
    		Activity a = (Activity) o;
    		if (id.equals(a.getId())) {
    			return a;
    		}
    	}
    	return null;
    }
}
