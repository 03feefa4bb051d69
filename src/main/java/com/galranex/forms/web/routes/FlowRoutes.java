package com.galranex.forms.web.routes;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.galranex.forms.core.Baselet;
import com.galranex.forms.core.Filter;
import com.galranex.forms.core.Mapper;
import com.galranex.forms.core.MultiFilter;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.web.FlowControlsResource;
import com.galranex.forms.web.SecuredOperationResource;
import com.obvefen.flows.ActivityTypeResource;
import com.obvefen.flows.EscalationTypeResource;
import com.obvefen.flows.FlowDesignResource;
import com.obvefen.flows.FlowOperationsResource;
import com.obvefen.flows.FlowRejectResource;
import com.obvefen.flows.FlowResource;
import com.obvefen.flows.FlowRouteFilter;
import com.obvefen.flows.FlowSummaryResource;
import com.obvefen.flows.FlowTypeCopyResource;
import com.obvefen.flows.FlowTypeEditorResource;
import com.obvefen.flows.FlowTypeFactoryResource;
import com.obvefen.flows.FlowTypeNotifyResource;
import com.obvefen.flows.FlowTypeResource;
import com.obvefen.flows.FlowTypeResource2;
import com.obvefen.wizards.ApproveRejectSetupWizard;
import com.obvefen.wizards.KeyAndSavedFieldsWizardResource;

/**
 * Flow types and their design and running a flow. Opens the flow type and flow
 * scopes below an application and calls every area's {@link AreaRoutes#flowType} and
 * {@link AreaRoutes#flow} hooks for them. Tasks are in {@link TaskRoutes}.
 *
 * <pre>
 * {o}/app/{a}/flowtype                 flow type list, upload page (GET edit=true), POST edit=true new/upload  (owner)
 * {o}/app/{a}/flowtype/{ft}            POST new flow (-> .../flow/{f}?typeId=), POST edit=true editing copy,
 *                                      GET edit=true {name}_flow.zip, DELETE (-> ../flowtype)
 * {o}/app/{a}/flowtype/{ft}/notify     POST _submission: a wait-notify caller moves the flow on
 * {o}/app/{a}/flowtype/{ft}/notifypage POST _submission: page showing that notify URL
 * {o}/app/{a}/flowtype/{ft}/popupform GET _submission (a flow task's link): the same page
 * {o}/app/{a}/flowtype/{ft}/copy       POST edit=true copy (-> ../../flowtype)                         (owner)
 * {o}/app/{a}/flow/{f}                 GET run the current activity, POST nextActivityTypeId= / reject XML;
 *                                      GET edit=true designer page, PUT edit=true flow properties,
 *                                      POST edit=true action=add kind=form|summary, actionType=Commit Changes (owner)
 * {o}/app/{a}/flow/{f}/current         the current activity: a form (form scope hooks) or the summary
 * {o}/app/{a}/flow/{f}/form/{f2}       a form of the flow (an activity's form in the designer): form scope
 * {o}/app/{a}/flow/{f}/reject          reject page / form URL (action=url)
 * {o}/app/{a}/flow/{f}/operations      JSON of the operations the subject may do (['previous'])
 * {o}/app/{a}/flow/{f}/editor          GET edit=true designer page                                    (owner)
 * {o}/app/{a}/flow/{f}/escalation      escalations of the flow: page, ?view=xml, POST                 (owner)
 * {o}/app/{a}/flow/{f}/acl             who may use the flow type (USE, ...): page, ?view=json, PUT state  (owner)
 * {o}/app/{a}/flow/{f}/wizards/keyfields  GET/POST edit=true searchable, saved and summary fields   (owner)
 * {o}/app/{a}/flow/{f}/activity/{ac}   activity type PUT/POST (move, edit, download)/DELETE          (owner)
 *   /escalation  /approvereject        the activity's escalations; approve/reject set-up wizard        (owner)
 *   /controls                          JSON ids and labels of the step's control types (quickApprove=
 *                                      the sections a quick approval may write to; controlTypes=)     (owner)
 * /flow-reject-success                 where the reject form goes after it was sent or cancelled
 * </pre>
 */
public class FlowRoutes extends AreaRoutes {

	/** Request attributes of the flow area (LoadFlowFilter, LoadActivityFilter, the flow resources). */
	public static final String FLOW = "flow";
	public static final String ACTIVITY = "activity";
	public static final String ACTIVITY_ID = "activity.id";

	public static final String FLOWTYPE_LIST_PAGE = "/WEB-INF/xsl/app/flowtypes.xsl";
	public static final String UPLOAD_FLOWTYPE_PAGE = "/WEB-INF/xsl/app/uploadflowtype.xsl";
	public static final String FLOW_EDITOR_PAGE = "/WEB-INF/xsl/app/flows/flowEditor.xsl";
	public static final String FLOW_STATE_PAGE = "/WEB-INF/xsl/app/flows/flowState.xsl";
	public static final String FLOW_SUMMARY_PAGE = "/WEB-INF/xsl/app/flows/flow-summary.xsl";
	public static final String MOBILE_FLOW_SUMMARY_PAGE = "/WEB-INF/xsl/mobile/flow-summary.xsl";
	public static final String REJECT_SUCCESS_PAGE = "/WEB-INF/xsl/app/flows/flow-reject-success.xsl";
	/** ApproveRejectSetupWizard fills "model-map" for it (docuri=true). */
	public static final String APPROVE_REJECT_SETUP_PAGE = "/WEB-INF/ftl/approveRejectSetup.ftl";

	@Override
	protected void root(Mapper m) {
		m.attach("/flow-reject-success/?$", end(resource("GET", forward(REJECT_SUCCESS_PAGE))));
	}

	@Override
	protected void app(Mapper m) {
		// newUrl (the second page) is not used by the resource: a new flow type opens in the designer
		m.attach("/flowtype/?$", guarded(new FlowTypeFactoryResource(FLOWTYPE_LIST_PAGE, null, UPLOAD_FLOWTYPE_PAGE),
				scopes().flows(), scopes().owner()));
		m.attach("/flowtype/([^/]+)", Scopes.chain(flowTypeScope(), scopes().flowType()), Attrs.FLOWTYPE_ID);
		m.attach("/flow/([^/]+)", Scopes.chain(flowScope(), scopes().flow()), Attrs.FLOW_ID);
	}

	private Mapper flowTypeScope() {
		Mapper m = map();
		for (AreaRoutes area : root().builtAreas()) {
			area.flowType(m);
		}
		return m;
	}

	private Mapper flowScope() {
		Mapper m = map();
		for (AreaRoutes area : root().builtAreas()) {
			area.flow(m);
		}
		return m;
	}

	@Override
	protected void flowType(Mapper m) {
		m.attach("/?$", end(flowTypeResource(false)));
		m.attach("/notify/?$", end(flowTypeResource(true)));
		m.attach("/notifypage/?$", end(new FlowTypeNotifyResource()));
		// a flow task's link (TaskResource, mails of a waiting flow or an escalation): the notify
		// page, which opens the flow of the submission (_submission)
		m.attach("/popupform/?$", end(resource("GET", new FlowTypeNotifyResource().method("POST"))));
		m.attach("/copy/?$", guarded(new FlowTypeCopyResource(Attrs.FLOWTYPE, null), scopes().owner()));
	}

	private FlowTypeResource flowTypeResource(boolean notify) {
		return new FlowTypeResource(Attrs.FLOWTYPE_ID, Attrs.CURRENT_USER, Attrs.USER, Attrs.APPLICATION, null,
				scopes().appError(), notify);
	}

	@Override
	protected void flow(Mapper m) {
		m.attach("/?$", new DesignSwitch().attach(
				guarded(new FlowTypeEditorResource(FLOW, FLOW_EDITOR_PAGE), scopes().owner()),
				guarded(new FlowTypeResource2(), scopes().owner()),
				guarded(new FlowDesignResource(Attrs.USER, Attrs.APPLICATION, FLOW), scopes().owner()),
				end(new FlowResource(Attrs.USER, Attrs.APPLICATION, FLOW, forward(FLOW_STATE_PAGE),
						scopes().appError()))));
		// the form branch is the form scope without its loader: LoadFlowFilter set the form
		Mapper summary = map();
		summary.attach("/?$", end(new FlowSummaryResource(forward(FLOW_SUMMARY_PAGE),
				forward(MOBILE_FLOW_SUMMARY_PAGE))));
		m.attach("/current", new FlowRouteFilter().attach(root().formScope(), summary));
		m.attach("/form/([^/]+)", Scopes.chain(root().formScope(), scopes().form()), Attrs.FORM_ID);
		m.attach("/reject/?$", end(new FlowRejectResource(Attrs.USER, Attrs.APPLICATION, FLOW)));
		m.attach("/operations/?$", end(new FlowOperationsResource(FLOW)));
		m.attach("/editor/?$", guarded(new FlowTypeEditorResource(FLOW, FLOW_EDITOR_PAGE), scopes().owner()));
		m.attach("/escalation/?$", guarded(new EscalationTypeResource(FLOW), scopes().owner()));
		m.attach("/acl/?$", guarded(new SecuredOperationResource(FLOW), scopes().owner()));
		m.attach("/wizards/keyfields/?$", guarded(new KeyAndSavedFieldsWizardResource(FLOW), scopes().owner()));
		Mapper activity = map();
		activity.attach("/?$", end(new ActivityTypeResource()));
		activity.attach("/escalation/?$", end(new EscalationTypeResource(ACTIVITY)));
		activity.attach("/approvereject/?$", end(new ApproveRejectSetupWizard(forward(APPROVE_REJECT_SETUP_PAGE))));
		activity.attach("/controls/?$", end(new FlowControlsResource(FLOW)));
		Filter[] loaders = scopes().activity();
		Filter[] all = new Filter[loaders.length + 1];
		all[0] = scopes().owner();
		System.arraycopy(loaders, 0, all, 1, loaders.length);
		m.attach("/activity/([^/]+)", Scopes.chain(activity, all), ACTIVITY_ID);
	}

	/**
	 * The flow URL serves the designer too: with edit=true a GET is the designer page (next[0]),
	 * a PUT sets the flow's properties (next[1]) and a POST adds a step or commits (next[2]);
	 * anything else runs the flow (next[3]). The designer page gets the flow's type as well.
	 */
	static class DesignSwitch extends MultiFilter {

		@Override
		public DesignSwitch attach(Baselet... baselet) {
			super.attach(baselet);
			return this;
		}

		@Override
		protected void handle(String path, HttpServletRequest request, HttpServletResponse response)
				throws ServletException, IOException {
			boolean edit = "true".equals(request.getParameter(Attrs.EDIT));
			String method = request.getMethod();
			if (edit && "GET".equals(method)) {
				request.setAttribute(Attrs.FLOWTYPE, ((Flow) request.getAttribute(FLOW)).getType());
				call(next[0], path, request, response);
			} else if (edit && "PUT".equals(method)) {
				call(next[1], path, request, response);
			} else if (edit && "POST".equals(method)) {
				call(next[2], path, request, response);
			} else {
				call(next[3], path, request, response);
			}
		}
	}
}
