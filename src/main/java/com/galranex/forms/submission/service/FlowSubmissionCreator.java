/*
 * Builds a FlowSubmission record from a live Flow, or rebuilds one in place. The static create
 * stamps an id, date and type, adds one ActivitySubmission per activity, then walks every document
 * in the flow's document set with an ETraversor that uses a fresh instance of this class as its
 * visitor. The visitor turns saved simple elements into ControlSubmissions nested under
 * GroupControlSubmissions made for complex elements, and copies key-field values into the
 * submission's five key slots. Submitter, location and quick-view data are set afterwards, and
 * document submissions are delegated to FormSubmissionCreator. The visitor's parent field is a
 * stack that the complex-element visitIn and visitOut calls push and pop.
 */
package com.galranex.forms.submission.service;

import com.obvefen.flows.util.FlowParameterResolver;
import com.galranex.ecore.ETraversor;
import com.galranex.ecore.ETraversorStrategy;
import com.galranex.ecore.EVisitor;
import com.galranex.ecore.EVisitorContext;
import com.galranex.forms.core.DeployState;
import com.galranex.forms.document.instance.ComplexElement;
import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.instance.Element;
import com.galranex.forms.document.instance.Node;
import com.galranex.forms.document.instance.SimpleElement;
import com.galranex.forms.document.type.ComplexElementType;
import com.galranex.forms.document.type.SimpleElementType;
import com.galranex.forms.flow.instance.Activity;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.locale.FlowLocaleResolver;
import com.galranex.forms.submission.instance.ActivitySubmission;
import com.galranex.forms.submission.instance.ControlSubmission;
import com.galranex.forms.submission.instance.DocumentSubmission;
import com.galranex.forms.submission.instance.FlowSubmission;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.submission.instance.FormSubmissionState;
import com.galranex.forms.submission.instance.GroupControlSubmission;
import com.galranex.forms.submission.instance.SubmissionFactory;
import com.galranex.forms.submission.type.ActivitySubmissionType;
import com.galranex.forms.submission.type.ControlSubmissionType;
import com.galranex.forms.submission.type.FlowSubmissionType;
import com.galranex.forms.user.Application;
import com.galranex.forms.util.FormsUtil;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public class FlowSubmissionCreator
extends EVisitor<Object> {

	private FlowType flowType;
	private FlowSubmission flowSubmission;
	/**
	 * Group control that is currently open during traversal; it is null at the top level.
	 */
	private GroupControlSubmission parent;

	/**
	 * Only the flow's type is kept, and it supplies the save and key id sets.
	 */
	public FlowSubmissionCreator(final Flow f, FlowSubmission fs) {
		this.flowType = f.getType();
		this.flowSubmission = fs;
	}

	public static FlowSubmission createFlowSubmission(
			Application app, Flow flow, FlowSubmissionType fst, String submitterId, String submitterInfo, String submitterIp, String tenantId, Integer version,
			boolean ignoreControls, byte[] flowPdf, boolean skipPdfGen) {

		FlowSubmission fs = (FlowSubmission) create(fst, flow, ignoreControls);

		fs.setSubmitterId(submitterId);
		// The submitter info is stored as the string returned by the flow's locale resolver, not
		// as the raw argument.
		fs.setSubmitterInfo((FlowLocaleResolver.get(flow)).getString(submitterInfo));
		fs.setSubmitterIp(submitterIp);
		fs.setTenantId(tenantId);
		fs.setVersion(version);
		fs.setState(FormSubmissionState.SUBMITTED_LITERAL);
		fs.setLatitude(flow.getLatitude());
		fs.setLongitude(flow.getLongitude());
		fs.setAccuracy(flow.getAccuracy());
		fs.setPositionErrorCode(flow.getPositionErrorCode());
		fs.setPositionErrorMessage(flow.getPositionErrorMessage());

		// Quick view follows the current activity's type, and its summary template is resolved
		// against the flow's parameters.
		ActivityType at = flow.getCurrent().getType();
		if (at.isQuickViewEnabled()) {
			fs.setQuickEnabled(true);
			fs.setQuickData(FormsUtil.resolveTemplate(at.getQuickViewSummary(), FlowParameterResolver.get(flow)));
		} else {
			fs.setQuickEnabled(false);
		}

		createDocumentSubmissions(fs, app, flow, flowPdf, skipPdfGen);

		return fs;
	}

	protected static List<DocumentSubmission> createDocumentSubmissions(
			FlowSubmission fs, Application app, Flow flow, byte[] flowPdf, boolean skipPdfGen) {

		// FormSubmissionCreator adds the documents to fs, and the list is then read back from fs.
		FormSubmissionCreator.createDocumentSubmissions(fs, flow, flowPdf, skipPdfGen);

		List<DocumentSubmission> docSubmissions = fs.getDocuments();
		return (docSubmissions);
	}

	protected static FormSubmission create(FlowSubmissionType fst, Flow flow, boolean ignoreControls) {
		// For a new submission the created date is copied from the submitted date, so the two are
		// equal.
		FormSubmission fs = create(SubmissionFactory.eINSTANCE.createFlowSubmission(),
				                        fst, flow, ignoreControls);

		// FIXME - Do we really need both submitted date and created date?
		fs.setCreated(fs.getSubmittedDate());

		return fs;
	}

	protected static FlowSubmission create(FlowSubmission fs, FlowSubmissionType fst, Flow flow, boolean ignoreControls) {

		FlowType flowType = flow.getType();

		// Every call assigns a new random id and the current date, including when updateSubmission
		// passes an existing submission.
		fs.setId(UUID.randomUUID().toString());
		fs.setFormId(flow.getId());
		fs.setSubmittedDate(new Date());
		fs.setFormType(fst);

		if (flowType != null) {
			// The production flag is written only when the flow has a type; otherwise it keeps its
			// previous value.
			fs.setProduction(flowType.getDeployState() == DeployState.PRODUCTION);
		}

		for (Activity a : flow.getActivities()) {

			ActivitySubmission as = null;
			as = findById(fs,a.getId());
			// The lookup runs against activities already added to fs, so two activities sharing an
			// id in one flow make this throw.
			if (as != null) {
				throw (new IllegalStateException("Activity submission cannot already exist. We should never get here"));
			} else {
				as = SubmissionFactory.eINSTANCE.createActivitySubmission();
				as.setId(UUID.randomUUID().toString());
				as.setActivityId(a.getId());
				as.setCurrentState(a.getCurrentState().toString());
				as.setIgnoreRole(a.isIgnoreRole());
				as.setSkipped(a.isSkipped());
				as.setResetDate(a.getResetDate());
				as.setSubmitterId(a.getPerformedBy());
				// Null when the submission type lists no activity type with this id.
				as.setActivityType(findTypeById(fst,a.getType().getId()));
				fs.getActivities().add(as);
			}
		}

		// Each call gets a new visitor, so the group parent starts at null for every traversal.
		FlowSubmissionCreator c = new FlowSubmissionCreator(flow,fs);
		ETraversor<Object> t = new ETraversor<Object>(c,  ETraversorStrategy.VISIT_NODE_STRATEGY);

		for (Document document : flow.getDocumentSet().getDocuments()) {
			t.traverse(document,null);
		}

		return fs;
	}

	/**
	 * Linear scan that returns the first match or null; id must not be null.
	 */
	private static final ActivitySubmissionType findTypeById(final FlowSubmissionType fst, final String id) {
		for (ActivitySubmissionType ast : fst.getActivityTypes()) {
			if (id.equals(ast.getActivityId())) {
				return ast;
			}
		}

		return null;
	}

	private static final ActivitySubmission findById(final FlowSubmission fs, final String id) {

		for (ActivitySubmission as : fs.getActivities()) {
			if (id.equals(as.getActivityId())) {
				return as;
			}
		}

		return null;
	}

	public static void updateSubmission(Application app, Flow flow, FlowSubmission fs, String submitterId, String submitterIp, String tenantId, Integer version,
			boolean ignoreControls, byte[] flowPdf, boolean skipPdfGen) {

		// FIXME - Do we really need both submitted date and created date?
		fs.setSubmittedDate(new Date());
		// Controls are cleared so the traversal rebuilds them instead of appending to the old set.
		fs.getControls().clear();

		Date created = fs.getCreated();
		create(fs, (FlowSubmissionType)fs.getFormType(), flow, ignoreControls);
		// Checks that create kept the original created date; this runs only when assertions are
		// enabled.
		assert(created != null &&
			   created.equals(fs.getCreated()));

		fs.setSubmitterId(submitterId);
		fs.setSubmitterIp(submitterIp);
		fs.setVersion(version);
		fs.setTenantId(tenantId);

		createDocumentSubmissions(fs, app, flow, flowPdf, skipPdfGen);
	}

	/**
	 * A root complex element, which has no parent, gets no group; any other complex element
	 * creates a group under the current parent and becomes the new parent.
	 */
	public Object visitIn(ComplexElement e, EVisitorContext<Node> ctx) {
		if (e.getParent() == null) {
			return null;
		}

		ComplexElementType set = (ComplexElementType)e.getType();

		parent = (GroupControlSubmission) create(flowSubmission,
				               SubmissionFactory.eINSTANCE.createGroupControlSubmission(),
				               getControlSubmissionType(set.getId()),
				               parent, null);
		return null;
	}

	public Object visitOut(ComplexElement e, EVisitorContext<Node> ctx) {
		if ((parent == null)) {
			return null;
		}

		// Pops the current group. A group that collected no controls is removed from the
		// submission's list and from its grandparent. For example, if group A holds only group B
		// and B has no saved fields, leaving B removes B from A, and leaving A then removes A as
		// well.
		GroupControlSubmission grandParent = parent.getGroupControl();

		if (parent.getControls().size() == 0) {
			flowSubmission.getControls().remove(parent);
			if (grandParent != null) {
				grandParent.getControls().remove(parent);
			}
		}

		parent = grandParent;

		return null;
	}

	public Object visitIn(SimpleElement sse, EVisitorContext<Node> ctx) {

		return createAndSetFSKey(sse,ctx);

	}

	/**
	 * The joined value is computed at most once and reused when a field is both a key field and a
	 * save field.
	 */
	private ControlSubmission createAndSetFSKey(SimpleElement sse,
			EVisitorContext<Node> ctx) {

		String value = null;

		SimpleElementType set = (SimpleElementType)sse.getType();

		if (isKeyField(sse)) {
		    // The element's values are joined with a single space as separator.
		    value = FlowSubmissionUtil.join(sse.getValues()," ",null);
			setFSKeys(set.getName(),value);
		}
		if (isSaveField(sse)) {

		    if (value == null) {
		        value = FlowSubmissionUtil.join(sse.getValues()," ",null);
		    }

			ControlSubmission cs = create(flowSubmission,
					                              SubmissionFactory.eINSTANCE.createControlSubmission(),
					                              getControlSubmissionType(set.getId()),
					                              parent, value);
			return (cs);
		}
		return null;
	}

	protected ControlSubmission create(FlowSubmission fs,
			                               ControlSubmission cs,
			                               ControlSubmissionType cst,
			                               GroupControlSubmission parent,
			                               String value) {

		cs.setId(UUID.randomUUID().toString());
		cs.setControlType(cst);
		cs.setForm(fs);

		// Attaching to the parent here is what visitOut counts when it decides whether a group is
		// empty.
		if (parent != null) {
			parent.getControls().add(cs);
		}

		// A null or empty value leaves the control without a value. A sensitive type stores the
		// hex form of a digest of the value's default-charset bytes instead of the text itself.
		if (value != null && value.length() > 0) {
			if (cst.isSensitive()) {
				cs.setValue(Long.toHexString(FormSubmissionUtil.digest(value.getBytes())));
			} else {
				cs.setValue(value);
			}
		}
		return cs;
	}

	/**
	 * The name is matched against key names 1 to 5 in order, the first match wins, and a name that
	 * matches none is ignored.
	 */
	private void setFSKeys(String name, String value) {
		// OK. we know we are setting keys in a flow.

		FlowSubmissionType flowSubmissionType =(FlowSubmissionType) flowSubmission.getFormType();

		if (name.equals(flowSubmissionType.getKey1Name())) {
			flowSubmission.setKey1Value(value);
		} else if (name.equals(flowSubmissionType.getKey2Name())) {
			flowSubmission.setKey2Value(value);
		} else if (name.equals(flowSubmissionType.getKey3Name())) {
			flowSubmission.setKey3Value(value);
		} else if (name.equals(flowSubmissionType.getKey4Name())) {
			flowSubmission.setKey4Value(value);
		} else if (name.equals(flowSubmissionType.getKey5Name())) {
			flowSubmission.setKey5Value(value);
		}
	}

	/**
	 * Returns the first control type whose id matches, or null when none does.
	 */
	private ControlSubmissionType getControlSubmissionType(String id) {
		for (ControlSubmissionType cst : ((FlowSubmissionType)flowSubmission.getFormType()).getControlTypes()) {
			if (cst.getControlTypeId().equals(id)) {
				return(cst);
			}
		}

		return null;
	}


	/**
	 * A field is saved when its element type id is listed in the flow type's save ids.
	 */
	private boolean isSaveField(Element e) {

		if (flowType.getSaveIds().contains(e.getType().getId())) {
			return (true);
		}

		return false;
	}

	/**
	 * A field is a key field when its element type id is listed in the flow type's key ids.
	 */
	private boolean isKeyField(Element e) {

		if (flowType.getKeyIds().contains(e.getType().getId())) {
			return (true);
		}

		return false;

	}

}
