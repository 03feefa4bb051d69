/*
 * Runs a wizard that edits which fields of a form or flow type are searchable keys, which are
 * saved and, for flows, which appear in summaries. GET finds the editable type and publishes three
 * things as request attributes for an XSL view: the sorted field ids, their trimmed labels and
 * crumbs, and the current id sets joined by spaces. POST reads a JSON "state" parameter and
 * replaces the key, save and summary id collections of that same type in place. Both handlers go
 * through getKeyedType. That finds a type only for a form in editing mode or for a flow request
 * that carries edit=true.
 */
package com.obvefen.wizards;

import com.galranex.forms.core.Handler;
import com.galranex.forms.core.KeyedType;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.document.type.NodeType;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.flow.type.FormActivityType;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.type.util.BindingTypeSetter;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.ui.util.VisitorUtilities;
import com.galranex.forms.util.DocumentsUtil;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.saxon.om.ListIterator;
import net.sf.saxon.value.TextFragmentValue;

import org.json.JSONArray;
import org.json.JSONObject;

public class KeyAndSavedFieldsWizardResource extends Resource {

	/**
	 * instanceAttribute names the request attribute that holds the Form or Flow instance, and both
	 * handlers read it.
	 */
	public KeyAndSavedFieldsWizardResource(final String instanceAttribute) {
		handle("GET", new Handler() {
			public void handle(String path, HttpServletRequest request,
					HttpServletResponse response) throws ServletException,
					IOException {
				// A null type means no instance was found or it is not being edited, and the
				// request is answered with 403 instead of the wizard page.
				KeyedType keyedType = getKeyedType(request, instanceAttribute);
				if (keyedType == null) {
					response.sendError(HttpServletResponse.SC_FORBIDDEN);
					return;
				}
				request.setAttribute("com.galranex.forms.core.KeyedType",
						keyedType);
				// For a form the offered fields are its controls; for a flow they are document
				// node types that some step form binds to.
				if (keyedType instanceof FormType) {
					setupIdsAndLabels((FormType) keyedType, request);
				} else if (keyedType instanceof FlowType) {
					setupIdsAndLabels((FlowType) keyedType, request);
				}

				// Each id is prefixed with a space and the first character is dropped afterwards,
				// so ids a and b give " a b" and then "a b". With no ids the attribute is left
				// unset rather than set to an empty string.
				StringBuilder sb = new StringBuilder();
				for (Object key : keyedType.getSaveIds()) {
					sb.append(" ");
					sb.append(key);
				}
				if (sb.length() > 0)
					request.setAttribute("saved-ids", sb.toString().substring(1));

				// Summary ids exist only in the flow wizard, so forms never get this attribute.
				if (keyedType instanceof FlowType) {
					sb = new StringBuilder();
					for (Object key : keyedType.getSummaryIds()) {
						sb.append(" ");
						sb.append(key);
					}
					if (sb.length() > 0)
						request.setAttribute("summary-ids", sb.toString()
								.substring(1));
				}

				sb = new StringBuilder();
				for (Object key : keyedType.getKeyIds()) {
					sb.append(" ");
					sb.append(key);
				}
				if (sb.length() > 0)
					request.setAttribute("searchable-ids",
							sb.toString().substring(1));

				// The field docs URL is chosen by type, and nothing is set when the matching
				// configured URL is null.
				if (keyedType instanceof FlowType
						&& ApplicationContainer.FLOW_FIELDS_DOCS_URL != null) {
					request.setAttribute("fields-docs-url",
							ApplicationContainer.FLOW_FIELDS_DOCS_URL);
				} else if (keyedType instanceof FormType
						&& ApplicationContainer.FORM_FIELDS_DOCS_URL != null) {
					request.setAttribute("fields-docs-url",
							ApplicationContainer.FORM_FIELDS_DOCS_URL);
				}
				if (ApplicationContainer.SAVEDFIELDS_DOCS_URL != null) {
					request.setAttribute("savedfields-docs-url",
							ApplicationContainer.SAVEDFIELDS_DOCS_URL);
				}
				new Redirector(
						"/WEB-INF/xsl/app/wizards/keyAndSavedFieldsWizard.xsl")
						.forward().handle(path, request, response);
			}
		});
		handle("POST", new Handler() {

			public void handle(String path, HttpServletRequest request,
					HttpServletResponse response) throws ServletException,
					IOException {

				try {
					// The state is read as arrays "searchableIds" and "saved" plus an object
					// "summary" that maps ids to booleans.
					JSONObject state = Utilities.toJSONObject(request
							.getParameter("state"));
					KeyedType keyedType = getKeyedType(request,
							instanceAttribute);

					// Each collection is cleared before it is refilled, so the posted state
					// replaces the stored ids instead of merging with them.
					keyedType.getKeyIds().clear();
					JSONArray ids = state.getJSONArray("searchableIds");
					for (int i = 0; i < ids.length(); i++) {
						keyedType.getKeyIds().add(ids.getString(i));
					}

					keyedType.getSaveIds().clear();
					ids = state.getJSONArray("saved");
					for (int i = 0; i < ids.length(); i++) {
						keyedType.getSaveIds().add(ids.getString(i));
					}

					keyedType.getSummaryIds().clear();
					JSONObject obj = state.getJSONObject("summary");

					// Only ids whose value is true become summary ids, and ids posted as false are
					// simply left out.
					Iterator<String> iter = obj.keys();
					while (iter.hasNext()) {
						String id = iter.next();
						if (obj.getBoolean(id))
							keyedType.getSummaryIds().add(id);
					}

				} catch (Exception e) {
					// A missing key or bad JSON ends here; collections already cleared and
					// refilled before the failure keep their new contents.
					throw new ServletException(e);
				}
			}
		});
	}

	/**
	 * A Form's type is returned only while FormsUtil.isEditing holds, and a Flow's type only when
	 * the edit parameter is exactly "true"; otherwise the result is null. Any attribute that is
	 * not a Form is cast to Flow, so a null attribute yields null.
	 */
	private KeyedType getKeyedType(HttpServletRequest request,
			String instanceAttribute) {
		KeyedType keyedType = null;
		Flow flow = null;
		Form form = null;
		Object o = request.getAttribute(instanceAttribute);
		if (o instanceof Form) {
			form = (Form) o;
		} else {
			flow = (Flow) o;
		}
		if (form != null) {
			if (FormsUtil.isEditing(form))
				keyedType = (KeyedType) form.getType();
		} else if (flow != null) {
			String edit = request.getParameter("edit");
			if ("true".equals(edit)) {
				keyedType = (KeyedType) flow.getType();
				// Marks the request so the view renders in flow mode.
				request.setAttribute("flowWizard", true);
			}
		}
		return keyedType;
	}

	/**
	 * Lists every control under the root, sorts them by label and publishes three parallel lists,
	 * so index i in ids, labels and crumbs always describes the same control.
	 */
	public static void setupIdsAndLabels(FormType editFormType,
			HttpServletRequest request) {
		List<ControlType> controlTypes = new VisitorUtilities().new ControlTypesLister()
				.listControlTypes(editFormType.getRootControlType());
		Collections.sort(controlTypes, new Comparator<ControlType>() {
			public int compare(ControlType c1, ControlType c2) {
				// This is a plain String compareTo, so the order is case sensitive.
				return c1.getLabel().compareTo(c2.getLabel());
			}
		});
		List<TextFragmentValue> ids = new ArrayList<TextFragmentValue>();
		List<TextFragmentValue> labels = new ArrayList<TextFragmentValue>();
		List<TextFragmentValue> crumbs = new ArrayList<TextFragmentValue>();
		for (ControlType ct : controlTypes) {
			ids.add(new TextFragmentValue(ct.getId(), null));
			// Labels are shortened to 35 characters for display, while the ids stay whole.
			labels.add(new TextFragmentValue(StringUtil.trim(ct.getLabel(), 35),
					null));
			crumbs.add(new TextFragmentValue(FormsUtil
					.getFormCrumbsForControlType(ct), null));
		}
		// The attribute names match the flow overload, so one XSL view renders either case.
		request.setAttribute("control-ids", new ListIterator(ids));
		request.setAttribute("control-labels", new ListIterator(labels));
		request.setAttribute("control-form-crumbs", new ListIterator(crumbs));
	}

	public static void setupIdsAndLabels(FlowType editFlowType,
			HttpServletRequest request) {

		Map<String, Set<ControlType>> ntToCtmap = new HashMap<String, Set<ControlType>>();
		// For each form step this builds a map from node type id to the controls bound to it. With
		// putAll, a later step's entry for the same id replaces an earlier one, but only the
		// presence of the key is used below.
		for (ActivityType at : editFlowType.getActivityTypes()) {
			if (at instanceof FormActivityType) {
				FormActivityType fat = (FormActivityType) at;
				if (fat.getFormType() != null) {
					FormType ft = fat.getFormType().getFormType();
					// the binding types of a step's form point into the flow's document types
					BindingTypeSetter.setAllBindingTypes(ft, editFlowType.getDocumentTypeSet().getDocumentTypes());
					// Binding types were set just before, so the backlinks point at this flow's
					// document node types.
					Map<String, Set<ControlType>> backlinkMap = new VisitorUtilities().new BindingBackLinkageBuilder()
							.build(ft);
					ntToCtmap.putAll(backlinkMap);
				}
			}
		}
		
		List<NodeType> nodeTypes = new ArrayList<NodeType>();
		// Every node type of every document type is walked, and the ones no step control binds to
		// are not offered.
		for (Object o : editFlowType.getDocumentTypeSet().getDocumentTypes()) {
			List<NodeType> nts = new VisitorUtilities().new NodeTypesLister().listNodeTypes((DocumentType) o);
			for ( NodeType nt : nts ) {
				if ( ntToCtmap.containsKey(nt.getId()) ) {
					nodeTypes.add(nt);
				}
			}
		}
		
		// Node types are ordered by name with a case-sensitive compareTo.
		Collections.sort(nodeTypes, new Comparator<NodeType>() {
			public int compare(NodeType n1, NodeType n2) {
				return n1.getName().compareTo(n2.getName());
			}
		});
		List<TextFragmentValue> ids = new ArrayList<TextFragmentValue>();
		List<TextFragmentValue> labels = new ArrayList<TextFragmentValue>();
		List<TextFragmentValue> crumbs = new ArrayList<TextFragmentValue>();
		for (NodeType nt : nodeTypes) {
			ids.add(new TextFragmentValue(nt.getId(), null));
			labels.add(new TextFragmentValue(StringUtil.trim(nt.getName(), 35),
					null));
			crumbs.add(new TextFragmentValue(DocumentsUtil
					.getDocCrumbsForNodeType(nt), null));
		}
		// Labels here are node names rather than control labels, but the attribute names stay the
		// same as for forms.
		request.setAttribute("control-ids", new ListIterator(ids));
		request.setAttribute("control-labels", new ListIterator(labels));
		request.setAttribute("control-form-crumbs", new ListIterator(crumbs));
	
	}
}
