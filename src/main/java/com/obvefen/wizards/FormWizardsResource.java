/*
 * Renders the form-actions and document-actions wizard pages for a form or flow that is being
 * edited. The GET handler finds a Form or Flow under a configurable request attribute and uses its
 * type as the ActionTypeContainer only when editing. It then fills request attributes with the
 * current actions, documentation URLs and lists of offered wizard names, and forwards to one XSL
 * page. Each list comes from one of eight create methods. These prefer the user's own wizard JSON,
 * then a per-tenant cached list built from the tenant's JSON or from a comma-separated context
 * parameter. The eight caches are static maps keyed by tenant id, and all access to them holds the
 * class lock.
 */
package com.obvefen.wizards;

import com.obvefen.security.DefaultSubject;
import com.obvefen.security.Subject;
import com.obvefen.security.util.SecurityUtil;
import com.galranex.forms.action.type.ActionTypeContainer;
import com.galranex.forms.action.type.ActionTypeFactory;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.core.ResourceContainer;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.web.ApplicationContainer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.saxon.value.StringValue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resource to create wizards in forms, flows.
 *
 */
public class FormWizardsResource extends Resource {

	/**
	 * Selects which page the GET handler builds: form and error actions, or document, URI and
	 * email actions.
	 */
	public enum Wizards {
		FormActionsWizard,
		DocActionsWizard
	}

	/**
	 * actionContainerAttribute names the request attribute expected to hold either a Form or a
	 * Flow.
	 */
	public FormWizardsResource(final Wizards wizards, final
			String actionContainerAttribute) {
		/**
		 * instantiate wizards and forward request to xsl file
		 *
		 * for the selected wizard
		 */
		handle("GET", new Handler() {
			@Override
			public void handle(final String path, final HttpServletRequest request,
					HttpServletResponse response)
							throws ServletException, IOException {

				ActionTypeContainer actionTypeContainer = null;
				Form form = null;
				Flow flow = null;
				// Any other value, including null, leaves both form and flow null, so no container
				// is found and nothing is forwarded.
				Object attribute =
						request.getAttribute(actionContainerAttribute);
				if (attribute instanceof Form) {
					form = (Form) attribute;
				} else if (attribute instanceof Flow) {
					flow = (Flow) attribute;
				}
				if (form != null) {
					// Forms count as being edited through FormsUtil.isEditing, while flows need
					// the request parameter edit=true.
					if (FormsUtil.isEditing(form)) {
						actionTypeContainer =
								(ActionTypeContainer) form.getType();
					}
				} else if (flow != null) {
					String edit = request.getParameter("edit");
					if ("true".equals(edit)) {
						actionTypeContainer =
								(ActionTypeContainer) flow.getType();
					}
				}
				try {
					// With no container the handler returns without writing or forwarding
					// anything.
					if (actionTypeContainer != null) {
						Tenant tenant = Utilities.getRequestTenant(request);
						Subject subject = AuthUtil.getCurrentSubject(request);
						// The confluence flag is set only when the subject carries that custom
						// property; otherwise the attribute stays absent.
						if(SecurityUtil.getCustomProperty(subject, "obvefen.confluence.client") != null)
							request.setAttribute("obvefen.confluence.client", true);
						switch (wizards) {
						case FormActionsWizard: {
							request.setAttribute("form-action",
									actionTypeContainer.getFormAction().
									getAction().toString());
							request.setAttribute("form-actions-docs-url",
									ApplicationContainer.FORM_ACTIONS_DOCS_URL);
							// The form-or-flow choice picks the create method, and with it the
							// JSON key, the cache map and the context parameter used.
							request.setAttribute("form-actions-wizards",
									form != null ? createFormActionWizards(subject , tenant,
											getContainer()) :
											createFlowFormActionWizards(subject, tenant,
													getContainer()));
							// A missing error action is created and stored on the container before
							// it is read, so the container keeps it after this request.
							if(actionTypeContainer.getErrorAction() == null)
								actionTypeContainer.setErrorAction(ActionTypeFactory.
										eINSTANCE.createErrorActionType());
							request.setAttribute("error-action",
									actionTypeContainer.getErrorAction().
									getAction().toString());
							request.setAttribute("error-actions-docs-url",
									ApplicationContainer.ERROR_ACTIONS_DOCS_URL);
							request.setAttribute("error-actions-wizards",
									form != null ? createErrorActionWizards(subject , tenant,
											getContainer()) :
											createFlowErrorActionWizards(subject, tenant,
													getContainer()));
							go("formActionsWizard.xsl", path, request, response);
							break;
						}
						case DocActionsWizard:
							request.setAttribute("doc-action",
									actionTypeContainer.getDocumentAction().
									getAction().toString());
							request.setAttribute("doc-actions-docs-url",
									ApplicationContainer.DOC_ACTIONS_DOCS_URL);
							request.setAttribute("uri-action",
									actionTypeContainer.getUriAction().
									getAction().toString());
							request.setAttribute("uri-actions-docs-url",
									ApplicationContainer.URI_ACTIONS_DOCS_URL);
							// Only the document-action list is filtered through isAvailable; the
							// URI lists are passed on unfiltered.
							List<StringValue> docActionWizards = form != null ?
									createDocActionWizards(subject , tenant,
											getContainer()) :
											createFlowDocActionWizards(subject, tenant,
													getContainer());
							// The stream collects into a new list, so filtering never changes the
							// cached or per-subject list.
							request.setAttribute("doc-actions-wizards",
									docActionWizards.stream().
									filter(w -> isAvailable(w.getStringValue(), tenant, request)).
									collect(Collectors.toList()));
							request.setAttribute("doc-uris-wizards",
									form != null ? createDocURIWizards(subject , tenant,
											getContainer()) :
											createFlowDocURIWizards(subject, tenant,
													getContainer()));
							// The email-action attribute is set only when an email address exists;
							// otherwise the page sees no attribute at all.
							if(actionTypeContainer.getEmailAction().
									getEmailAddress() != null)
								request.setAttribute("email-action",
										actionTypeContainer.getEmailAction().
										getAction().toString());
							request.setAttribute("email-actions-docs-url",
									ApplicationContainer.EMAIL_ACTIONS_DOCS_URL);
							go("docActionsWizard.xsl", path, request, response);
							break;
						}
					}						
				} catch (JSONException e) {
					throw new ServletException(e);
				}
			}
		});
	}

	/**
	 * wizard is a file name resolved under the wizards XSL directory, for example
	 * "docActionsWizard.xsl".
	 */
	private void go(String wizard, String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {	
		// forward to the wizard's xsl page
		Redirector wizardsRedirector = new Redirector("/WEB-INF/xsl/app/wizards/" + wizard);
		wizardsRedirector.forward().handle(path, request, response);
	}

	/**
	 * Creates the list of StringValues containing the names of the form action
	 * wizards. The subject's or the tenant's wizard configuration is used when
	 * present, otherwise the obvefen.formaction.wizards context parameter.
	 *
	 * @return the list of all available wizards
	 */
	private List<StringValue> createFormActionWizards(Subject subject, Tenant t, ResourceContainer rc)
			throws JSONException {
		// A DefaultSubject with its own wizard JSON gets a new list on every call. That list is
		// never cached and skips the tenant lookup, and "fa" selects its section of the JSON.
		List<StringValue> wizards = null;
		if (subject != null && subject instanceof DefaultSubject) {
			DefaultSubject ds = (DefaultSubject) subject;
			if (ds.getWizards() != null && ds.getWizards().length() > 0) {
				wizards = new ArrayList<StringValue>();
				return makeWizards(Utilities.toJSONObject(ds.getWizards()), wizards, "fa");
			}
		}
		// The class lock is shared by all eight create methods and by the static synchronized
		// clearWizards, so cache creation, lookup, filling and clearing never interleave.
		synchronized (FormWizardsResource.class) {
		// The map is created lazily on the first lookup; until then clearWizards skips it as null.
		if (FormWizardsResource.formActionWizards == null)
			FormWizardsResource.formActionWizards =
			new HashMap<String, List<StringValue>>(1);
		wizards =
				FormWizardsResource.formActionWizards.get(t.getId());
		// The cached list instance itself is returned, so every later request for this tenant gets
		// the same object.
		if (wizards != null) {
			return wizards;
		} else {
			// The empty list is registered before it is filled; the lock keeps other threads from
			// seeing it half built.
			wizards = new ArrayList<StringValue>();
			FormWizardsResource.formActionWizards.put(t.getId(), wizards);
		}

		// Tenant JSON takes precedence over the context parameter, and whatever makeWizards
		// appends stays cached for the tenant.
		if (t.getWizards() != null && t.getWizards().length() > 0) {
			return makeWizards(Utilities.toJSONObject(t.getWizards()), wizards, "fa");
		}

		String param =
				rc.getContextParam("obvefen.formaction.wizards", null);

		// trim applies to the whole value only: "  save,email " becomes "save,email" and splits
		// into "save" and "email", but "save, email" keeps the leading space in " email".
		String names[] = param.trim().split(",");

		for (String name : names)
			wizards.add(new StringValue(name));

		return wizards;
		}
	}

	/**
	 * Each call builds the error-action list for a form.
	 */
	private List<StringValue> createErrorActionWizards(Subject subject, Tenant t, ResourceContainer rc)
			throws JSONException {
		// Same lookup order as createFormActionWizards, using key "ea", the errorActionWizards
		// cache and obvefen.erroraction.wizards.
		List<StringValue> wizards = null;
		if (subject != null && subject instanceof DefaultSubject) {
			DefaultSubject ds = (DefaultSubject) subject;
			if (ds.getWizards() != null && ds.getWizards().length() > 0) {
				wizards = new ArrayList<StringValue>();
				return makeWizards(Utilities.toJSONObject(ds.getWizards()), wizards, "ea");
			}
		}
		synchronized (FormWizardsResource.class) {
		if (FormWizardsResource.errorActionWizards == null)
			FormWizardsResource.errorActionWizards =
			new HashMap<String, List<StringValue>>(1);
		wizards =
				FormWizardsResource.errorActionWizards.get(t.getId());
		if (wizards != null) {
			return wizards;
		} else {
			wizards = new ArrayList<StringValue>();
			FormWizardsResource.errorActionWizards.put(t.getId(), wizards);
		}

		if (t.getWizards() != null && t.getWizards().length() > 0) {
			return makeWizards(Utilities.toJSONObject(t.getWizards()), wizards, "ea");
		}
		String param =
				rc.getContextParam("obvefen.erroraction.wizards", null);
		String names[] = param.trim().split(",");

		for (String name : names)
			wizards.add(new StringValue(name));

		return wizards;
		}
	}

	/**
	 * Each call builds the document-action list for a form; the GET handler filters its result
	 * through isAvailable.
	 */
	private List<StringValue> createDocActionWizards(Subject subject, Tenant t, ResourceContainer rc)
			throws JSONException {
		// Same lookup order as createFormActionWizards, using key "da", the docActionWizards cache
		// and obvefen.docaction.wizards.
		List<StringValue> wizards = null;
		if (subject != null && subject instanceof DefaultSubject) {
			DefaultSubject ds = (DefaultSubject) subject;
			if (ds.getWizards() != null && ds.getWizards().length() > 0) {
				wizards = new ArrayList<StringValue>();
				return makeWizards(Utilities.toJSONObject(ds.getWizards()), wizards, "da");
			}
		}
		synchronized (FormWizardsResource.class) {
		if (FormWizardsResource.docActionWizards == null)
			FormWizardsResource.docActionWizards =
			new HashMap<String, List<StringValue>>(1);
		wizards =
				FormWizardsResource.docActionWizards.get(t.getId());
		if (wizards != null) {
			return wizards;
		} else {
			wizards = new ArrayList<StringValue>();
			FormWizardsResource.docActionWizards.put(t.getId(), wizards);
		}
		if (t.getWizards() != null && t.getWizards().length() > 0) {
			return makeWizards(Utilities.toJSONObject(t.getWizards()), wizards, "da");
		}
		String param =
				rc.getContextParam("obvefen.docaction.wizards", null);
		String names[] = param.trim().split(",");

		for (String name : names)
			wizards.add(new StringValue(name));

		return wizards;
		}
	}

	/**
	 * Each call builds the document-URI list for a form; its result is not filtered.
	 */
	private List<StringValue> createDocURIWizards(Subject subject, Tenant t, ResourceContainer rc)
			throws JSONException {
		// Same lookup order as createFormActionWizards, using key "ua", the docURIWizards cache
		// and obvefen.docuri.wizards.
		List<StringValue> wizards = null;
		if (subject != null && subject instanceof DefaultSubject) {
			DefaultSubject ds = (DefaultSubject) subject;
			if (ds.getWizards() != null && ds.getWizards().length() > 0) {
				wizards = new ArrayList<StringValue>();
				return makeWizards(Utilities.toJSONObject(ds.getWizards()), wizards, "ua");
			}
		}
		synchronized (FormWizardsResource.class) {
		if (FormWizardsResource.docURIWizards == null)
			FormWizardsResource.docURIWizards =
			new HashMap<String, List<StringValue>>(1);
		wizards =
				FormWizardsResource.docURIWizards.get(t.getId());
		if (wizards != null) {
			return wizards;
		} else {
			wizards = new ArrayList<StringValue>();
			FormWizardsResource.docURIWizards.put(t.getId(), wizards);
		}
		if (t.getWizards() != null && t.getWizards().length() > 0) {
			return makeWizards(Utilities.toJSONObject(t.getWizards()), wizards, "ua");
		}
		String param =
				rc.getContextParam("obvefen.docuri.wizards", null);
		String names[] = param.trim().split(",");

		for (String name : names)
			wizards.add(new StringValue(name));

		return wizards;
		}
	}

	/*
	 * Flows
	 */
	private List<StringValue> createFlowFormActionWizards(Subject subject, Tenant t, ResourceContainer rc)
			throws JSONException {
		// Same lookup order as createFormActionWizards, using key "ffa", the flowFormActionWizards
		// cache and obvefen.flows.formaction.wizards.
		List<StringValue> wizards = null;
		if (subject != null && subject instanceof DefaultSubject) {
			DefaultSubject ds = (DefaultSubject) subject;
			if (ds.getWizards() != null && ds.getWizards().length() > 0) {
				wizards = new ArrayList<StringValue>();
				return makeWizards(Utilities.toJSONObject(ds.getWizards()), wizards, "ffa");
			}
		}
		synchronized (FormWizardsResource.class) {
		if (FormWizardsResource.flowFormActionWizards == null)
			FormWizardsResource.flowFormActionWizards =
			new HashMap<String, List<StringValue>>(1);
		wizards =
				FormWizardsResource.flowFormActionWizards.get(t.getId());
		if (wizards != null) {
			return wizards;
		} else {
			wizards = new ArrayList<StringValue>();
			FormWizardsResource.flowFormActionWizards.put(t.getId(), wizards);
		}
		if (t.getWizards() != null && t.getWizards().length() > 0) {
			return makeWizards(Utilities.toJSONObject(t.getWizards()), wizards, "ffa");
		}
		String param =
				rc.getContextParam("obvefen.flows.formaction.wizards", null);
		String names[] = param.trim().split(",");

		for (String name : names)
			wizards.add(new StringValue(name));

		return wizards;
		}
	}

	/**
	 * Each call builds the error-action list for a flow.
	 */
	private List<StringValue> createFlowErrorActionWizards(Subject subject, Tenant t, ResourceContainer rc)
			throws JSONException {
		// Same lookup order as createFormActionWizards, using key "efa", the
		// flowErrorActionWizards cache and obvefen.flows.erroraction.wizards.
		List<StringValue> wizards = null;
		if (subject != null && subject instanceof DefaultSubject) {
			DefaultSubject ds = (DefaultSubject) subject;
			if (ds.getWizards() != null && ds.getWizards().length() > 0) {
				wizards = new ArrayList<StringValue>();
				return makeWizards(Utilities.toJSONObject(ds.getWizards()), wizards, "efa");
			}
		}
		synchronized (FormWizardsResource.class) {
		if (FormWizardsResource.flowErrorActionWizards == null)
			FormWizardsResource.flowErrorActionWizards =
			new HashMap<String, List<StringValue>>(1);
		wizards =
				FormWizardsResource.flowErrorActionWizards.get(t.getId());
		if (wizards != null) {
			return wizards;
		} else {
			wizards = new ArrayList<StringValue>();
			FormWizardsResource.flowErrorActionWizards.put(t.getId(), wizards);
		}
		if (t.getWizards() != null && t.getWizards().length() > 0) {
			return makeWizards(Utilities.toJSONObject(t.getWizards()), wizards, "efa");
		}
		String param =
				rc.getContextParam("obvefen.flows.erroraction.wizards", null);
		String names[] = param.trim().split(",");

		for (String name : names)
			wizards.add(new StringValue(name));

		return wizards;
		}
	}

	/**
	 * Each call builds the document-action list for a flow, which is also filtered through
	 * isAvailable.
	 */
	private List<StringValue> createFlowDocActionWizards(Subject subject, Tenant t, ResourceContainer rc)
			throws JSONException {
		// Same lookup order as createFormActionWizards, using key "dfa", the flowDocActionWizards
		// cache and obvefen.flows.docaction.wizards.
		List<StringValue> wizards = null;
		if (subject != null && subject instanceof DefaultSubject) {
			DefaultSubject ds = (DefaultSubject) subject;
			if (ds.getWizards() != null && ds.getWizards().length() > 0) {
				wizards = new ArrayList<StringValue>();
				return makeWizards(Utilities.toJSONObject(ds.getWizards()), wizards, "dfa");
			}
		}
		synchronized (FormWizardsResource.class) {
		if (FormWizardsResource.flowDocActionWizards == null)
			FormWizardsResource.flowDocActionWizards =
			new HashMap<String, List<StringValue>>(1);
		wizards =
				FormWizardsResource.flowDocActionWizards.get(t.getId());
		if (wizards != null) {
			return wizards;
		} else {
			wizards = new ArrayList<StringValue>();
			FormWizardsResource.flowDocActionWizards.put(t.getId(), wizards);
		}
		if (t.getWizards() != null && t.getWizards().length() > 0) {
			return makeWizards(Utilities.toJSONObject(t.getWizards()), wizards, "dfa");
		}
		String param =
				rc.getContextParam("obvefen.flows.docaction.wizards", null);
		String names[] = param.trim().split(",");

		for (String name : names)
			wizards.add(new StringValue(name));

		return wizards;
		}
	}

	/**
	 * Only "saveToSharePoint" is restricted. It needs an https request and a tenant configuration
	 * with a SharePoint connector. Every other name returns true.
	 */
	private boolean isAvailable(String wizardName, Tenant t, HttpServletRequest req) {
		 switch(wizardName) {
		 case "saveToSharePoint":
			 if(!"https".equals(req.getScheme())
					||t.getConfiguration() == null
					 || t.getConfiguration().getSharePointConnector() == null)
				 return false;
		 }
		 return true;
	}

	/**
	 * Each call builds the document-URI list for a flow.
	 */
	private List<StringValue> createFlowDocURIWizards(Subject subject, Tenant t, ResourceContainer rc)
			throws JSONException {
		// Same lookup order as createFormActionWizards, using key "ufa", the flowDocURIWizards
		// cache and obvefen.flows.docuri.wizards.
		List<StringValue> wizards = null;
		if (subject != null && subject instanceof DefaultSubject) {
			DefaultSubject ds = (DefaultSubject) subject;
			if (ds.getWizards() != null && ds.getWizards().length() > 0) {
				wizards = new ArrayList<StringValue>();
				return makeWizards(Utilities.toJSONObject(ds.getWizards()), wizards, "ufa");
			}
		}
		synchronized (FormWizardsResource.class) {
		if (FormWizardsResource.flowDocURIWizards == null)
			FormWizardsResource.flowDocURIWizards =
			new HashMap<String, List<StringValue>>(1);
		wizards =
				FormWizardsResource.flowDocURIWizards.get(t.getId());
		if (wizards != null) {
			return wizards;
		} else {
			wizards = new ArrayList<StringValue>();
			FormWizardsResource.flowDocURIWizards.put(t.getId(), wizards);
		}
		if (t.getWizards() != null && t.getWizards().length() > 0) {
			return makeWizards(Utilities.toJSONObject(t.getWizards()), wizards, "ufa");
		}
		String param =
				rc.getContextParam("obvefen.flows.docuri.wizards", null);
		String names[] = param.trim().split(",");

		for (String name : names)
			wizards.add(new StringValue(name));

		return wizards;
		}
	}

	/**
	 * Reads obj[kind].w as an array of integer codes, maps each through WizardConstants.get and
	 * appends the results to the given list, which may be a cached one. For {"fa":{"w":[3,7]}}
	 * with kind "fa", two names are added in that order. A missing section or array leaves the
	 * list unchanged. A JSONException, for example from a non-integer entry, is swallowed, and
	 * names added before it stay.
	 */
	private List<StringValue> makeWizards(JSONObject obj, List<StringValue> wizards, String kind) {
		try {
			obj = obj.optJSONObject(kind);
			if (obj != null) {
				JSONArray arr = obj.optJSONArray("w");
				for (int i = 0; arr != null && i < arr.length(); i++) {
					int value = arr.getInt(i);
					wizards.add(new StringValue(WizardConstants.get(value)));
				}
			}
		} catch (JSONException e) {
		}
		return wizards;
	}

	/**
	 * Removes one tenant's entry from each of the eight caches under the class lock, so that
	 * tenant's next request rebuilds every list from the current subject, tenant or context
	 * configuration.
	 */
	public static synchronized void clearWizards(Tenant t){
		doClearWizards(FormWizardsResource.formActionWizards, t);
		doClearWizards(FormWizardsResource.errorActionWizards, t);
		doClearWizards(FormWizardsResource.docActionWizards, t);
		doClearWizards(FormWizardsResource.docURIWizards, t);
		doClearWizards(FormWizardsResource.flowFormActionWizards, t);
		doClearWizards(FormWizardsResource.flowErrorActionWizards, t);
		doClearWizards(FormWizardsResource.flowDocActionWizards, t);
		doClearWizards(FormWizardsResource.flowDocURIWizards, t);
	}

	/**
	 * A cache that was never created is null and is skipped.
	 */
	private static void doClearWizards(final Map<String, List<StringValue>> wizards, Tenant t){
		if(wizards !=  null){
			wizards.remove(t.getId());
		}
	}

	/**
	 * These eight caches are created lazily by their create methods and map a tenant id to that
	 * tenant's list of wizard names.
	 */
	private static Map<String, List<StringValue>> flowFormActionWizards = null;
	private static Map<String, List<StringValue>> flowErrorActionWizards = null;
	private static Map<String, List<StringValue>> flowDocActionWizards = null;
	private static Map<String, List<StringValue>> flowDocURIWizards = null;
	private static Map<String, List<StringValue>> formActionWizards = null;
	private static Map<String, List<StringValue>> errorActionWizards = null;
	private static Map<String, List<StringValue>> docActionWizards = null;
	private static Map<String, List<StringValue>> docURIWizards = null;
}
