/*
 * Drives requests through the full routing tree built by RootRoutes with FlowScopes and checks the
 * flow, flow-type and task paths. Each scope hook returns a Recorder filter that appends its scope
 * name to the "scopes" request attribute. The flow scope's Recorder also puts on the request a
 * Flow built around the field current. RootRoutes.end is overridden so every leaf resource is
 * swapped for report(), and each test compares the returned "status Class id=value ... [scopes]
 * rest=path" string. A test whose path passes the flow scope sets current before sending, because
 * the flow is built from it while the request runs.
 */
package com.galranex.forms.web.routes;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.galranex.forms.core.Baselet;
import com.galranex.forms.core.Filter;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Resource;
import com.galranex.forms.flow.instance.Activity;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.instance.FlowFactory;
import com.galranex.forms.web.ConfigurationResource;
import com.obvefen.util.Version;

/**
 * The flow and task paths through the real routing tree (RootRoutes with every area), as
 * RootRoutesTest does: loaders and guards only record their scope, the flow loader puts a flow
 * whose current activity the test chooses, and each leaf reports its class, the ids the mappers
 * took and the rest of the path.
 */
public class FlowRoutesTest {

	/**
	 * The order in which reported ids appear in the response; an id is written only when its
	 * request attribute is non-null. Compared with RootRoutesTest, this list adds the flow-type,
	 * flow, activity and task ids and leaves out the form-type id.
	 */
	private static final String[] IDS = { Attrs.TENANT_ID, Attrs.USER_ID, Attrs.USER_UUID, Attrs.SUBJECT_ID,
			Attrs.APP_ID, Attrs.FLOWTYPE_ID, Attrs.FLOW_ID, Attrs.FORM_ID, Attrs.CONTROL_ID, FlowRoutes.ACTIVITY_ID,
			TaskRoutes.TASK_ID };

	/** The current activity of the flow the flow loader puts on the request. */
	private Activity current;

	/**
	 * A non-static inner class, so that handle can read the enclosing test's current field at
	 * request time; recording of the scope comes from the parent class.
	 */
	class Recorder extends RootRoutesTest.Recorder {
		private final boolean loadsFlow;

		/**
		 * loadsFlow is true only for the flow scope (see FlowScopes), so every other scope just
		 * records its name.
		 */
		Recorder(String scope, boolean loadsFlow) {
			super(scope);
			this.loadsFlow = loadsFlow;
		}

		@Override
		protected void handle(String path, HttpServletRequest request, HttpServletResponse response)
				throws ServletException, IOException {
			// A new Flow is built on every request, with current as its only activity and also as
			// its current one. It is stored under FlowRoutes.FLOW before the chain continues, so
			// routes below this filter choose their branch from it. For example, GET
			// .../flow/_f1/current ends at FormResource for a form activity and at
			// FlowSummaryResource for a summary activity.
			if (loadsFlow) {
				Flow flow = FlowFactory.eINSTANCE.createFlow();
				flow.getActivities().add(current);
				flow.setCurrent(current);
				request.setAttribute(FlowRoutes.FLOW, flow);
			}
			// Appends this scope to the "scopes" attribute and passes the request on down the
			// chain.
			super.handle(path, request, response);
		}
	}

	/**
	 * Overrides only the flow-related hooks; all other scopes keep RootRoutesTest's recorders.
	 * flows() returns a single filter rather than an array, and it shows up as "flows" between app
	 * and owner on the flow-type list path.
	 */
	class FlowScopes extends RootRoutesTest.RecordingScopes {
		@Override public Filter[] flowType() { return new Filter[] { new Recorder("flowtype", false) }; }
		@Override public Filter[] flow() { return new Filter[] { new Recorder("flow", true) }; }
		@Override public Filter[] activity() { return new Filter[] { new Recorder("activity", false) }; }
		@Override public Filter flows() { return new Recorder("flows", false); }
		@Override public Filter[] task() { return new Filter[] { new Recorder("task", false) }; }
	}

	/**
	 * Builds a Resource that answers GET, POST, PUT and DELETE with one handler. target is used
	 * only for its simple class name, so the body names the resource the tree would have served.
	 */
	static Baselet report(final Object target) {
		Handler h = new Handler() {
			@Override
			public void handle(String path, HttpServletRequest request, HttpServletResponse response)
					throws ServletException, IOException {
				StringBuilder sb = new StringBuilder(target.getClass().getSimpleName());
				for (String id : IDS) {
					if (request.getAttribute(id) != null) {
						sb.append(' ').append(id).append('=').append(request.getAttribute(id));
					}
				}
				// "scopes" is null when no recorder ran on the path, which prints as "[null]".
				// path is whatever the tree left unmatched, which is empty for every leaf reached
				// here.
				sb.append(" [").append(request.getAttribute("scopes")).append("] rest=").append(path);
				// No status is set, so the mock response keeps its default 200 unless the tree
				// itself answers, as in the 404 tests.
				response.getWriter().write(sb.toString());
			}
		};
		Resource r = new Resource();
		for (String verb : new String[] { "GET", "POST", "PUT", "DELETE" }) {
			r.handle(verb, h);
		}
		return r;
	}

	/**
	 * JUnit makes a fresh test instance for each test method, so each test gets its own container,
	 * its own tree and a current field that starts as null.
	 */
	private final RootRoutesTest.Container container = new RootRoutesTest.Container();

	public FlowRoutesTest() {
		// some resources of other areas read the product version when they are made
		new Version("test", null);
		// The ConfigurationResource is passed in untouched here, because no test in this class
		// requests its path.
		container.attach(new RootRoutes(new ConfigurationResource(), new FlowScopes()) {
			@Override
			protected Baselet end(Baselet resource) {
				return report(resource);
			}
		}.build());
	}

	private String send(String method, String path) throws Exception {
		return send(method, path, null);
	}

	/**
	 * query is split on "&" and each pair on its first "=", so every pair must contain an "=". For
	 * example, "typeId=_ft1&embed=true" adds typeId=_ft1 and embed=true as request parameters.
	 */
	private String send(String method, String path, String query) throws Exception {
		// The URI, context path and servlet path are set as a deployed request under /obvefen/web
		// would carry them.
		MockHttpServletRequest request = new MockHttpServletRequest(method, "/obvefen/web" + path);
		request.setContextPath("/obvefen");
		request.setServletPath("/web" + path);
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] nv = pair.split("=", 2);
				request.addParameter(nv[0], nv[1]);
			}
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		container.serve(request, response);
		// Status and body are joined by one space; that is why the 404 tests parse the first three
		// characters.
		return response.getStatus() + " " + response.getContentAsString();
	}

	/**
	 * The "u/{uuid}" form of the user segment sets user.uuid rather than user.id; IDS_APP is the
	 * matching id prefix of the report.
	 */
	private static final String APP = "/tn/d/u/0f3a/app/_app1";
	private static final String IDS_APP = "tenant.id=d user.uuid=0f3a app.id=_app1";

	@Test
	public void flowTypesAreListedCreatedAndStarted() throws Exception {
		// The listing of flow types goes through the flows and owner filters instead of a flowtype
		// scope, and "/user/jo" sets user.id.
		assertEquals("200 FlowTypeFactoryResource tenant.id=acme user.id=jo app.id=_app1 [tenant>user>app>flows>owner] rest=",
				send("GET", "/tn/acme/user/jo/app/_app1/flowtype"));
		// a new flow: POST on the type (FlowTypeResource redirects to .../flow/{f}?typeId=)
		assertEquals("200 FlowTypeResource " + IDS_APP + " flowtype.id=_ft1 [tenant>user>app>flowtype] rest=",
				send("POST", APP + "/flowtype/_ft1"));
		// A sub-path with a query parameter still ends at FlowTypeResource with nothing left over
		// in rest.
		assertEquals("200 FlowTypeResource " + IDS_APP + " flowtype.id=_ft1 [tenant>user>app>flowtype] rest=",
				send("POST", APP + "/flowtype/_ft1/notify", "_submission=s1"));
		// The copy path adds the owner guard after the flow-type scope.
		assertEquals("200 FlowTypeCopyResource " + IDS_APP + " flowtype.id=_ft1 [tenant>user>app>flowtype>owner] rest=",
				send("POST", APP + "/flowtype/_ft1/copy", "edit=true"));
		// an area's flowType hook (LocaleRoutes) is reached through the flow type scope
		assertEquals("200 FlowTypeLocaleResource " + IDS_APP + " flowtype.id=_ft1 [tenant>user>app>flowtype>owner] rest=",
				send("GET", APP + "/flowtype/_ft1/locale"));
	}

	@Test
	public void aFlowRunsAndItsCurrentActivityIsAFormOrTheSummary() throws Exception {
		// This must be set before the first request: the flow loader adds it to the flow, and the
		// routes under "current" branch on its kind.
		current = FlowFactory.eINSTANCE.createFormActivity();
		assertEquals("200 FlowResource " + IDS_APP + " flow.id=_f1 [tenant>user>app>flow] rest=",
				send("GET", APP + "/flow/_f1", "typeId=_ft1"));
		// POST on the same flow URL reaches the same resource as GET, with no extra scope.
		assertEquals("200 FlowResource " + IDS_APP + " flow.id=_f1 [tenant>user>app>flow] rest=",
				send("POST", APP + "/flow/_f1", "nextActivityTypeId=next"));
		// the form of a form activity goes through the form scope's hooks (no form loader)
		assertEquals("200 FormResource " + IDS_APP + " flow.id=_f1 [tenant>user>app>flow>cache] rest=",
				send("GET", APP + "/flow/_f1/current", "typeId=_ft1&embed=true"));
		// A control under the current form passes the control scope straight after flow, without
		// the form or cache filters.
		assertEquals("200 ControlResource " + IDS_APP + " flow.id=_f1 control.id=c9"
				+ " [tenant>user>app>flow>control] rest=", send("PUT", APP + "/flow/_f1/current/control/c9"));
		// Changing current between requests reroutes the same ".../current" path, because each
		// request builds its flow anew.
		current = FlowFactory.eINSTANCE.createSummaryActivity();
		assertEquals("200 FlowSummaryResource " + IDS_APP + " flow.id=_f1 [tenant>user>app>flow] rest=",
				send("GET", APP + "/flow/_f1/current"));
		assertEquals("200 FlowRejectResource " + IDS_APP + " flow.id=_f1 [tenant>user>app>flow] rest=",
				send("GET", APP + "/flow/_f1/reject"));
		assertEquals("200 FlowOperationsResource " + IDS_APP + " flow.id=_f1 [tenant>user>app>flow] rest=",
				send("GET", APP + "/flow/_f1/operations"));
		// The reject-success page lies outside the tenant tree, and only its status prefix "200 "
		// is checked.
		assertEquals("200 ", send("GET", "/flow-reject-success", "cancel=true").substring(0, 4));
	}

	@Test
	public void theDesignerWorksOnTheFlowUrlWithEditTrue() throws Exception {
		// With edit=true the flow URL leads to designer resources behind the owner guard, instead
		// of the runtime FlowResource.
		current = FlowFactory.eINSTANCE.createFormActivity();
		assertEquals("200 FlowTypeEditorResource " + IDS_APP + " flow.id=_f1 [tenant>user>app>flow>owner] rest=",
				send("GET", APP + "/flow/_f1", "edit=true&typeId=_ft1"));
		// A POST carrying _method=PUT and edit=true is expected to reach FlowTypeResource2, not
		// FlowResource.
		assertEquals("200 FlowTypeResource2 " + IDS_APP + " flow.id=_f1 [tenant>user>app>flow>owner] rest=",
				send("POST", APP + "/flow/_f1", "_method=PUT&edit=true"));
		// The activity id is extracted, and its scope runs after owner.
		assertEquals("200 ActivityTypeResource " + IDS_APP + " flow.id=_f1 activity.id=a2"
				+ " [tenant>user>app>flow>owner>activity] rest=", send("DELETE", APP + "/flow/_f1/activity/a2"));
		assertEquals("200 EscalationTypeResource " + IDS_APP + " flow.id=_f1 [tenant>user>app>flow>owner] rest=",
				send("GET", APP + "/flow/_f1/escalation"));
		// an activity's form in the designer: the form scope with its loader
		assertEquals("200 FormResource " + IDS_APP + " flow.id=_f1 form.id=_form2"
				+ " [tenant>user>app>flow>form>cache] rest=", send("GET", APP + "/flow/_f1/form/_form2", "edit=true"));
	}

	@Test
	public void tasksOfASubject() throws Exception {
		// The subject's task list passes the permittedSubject guard, but not the task scope.
		assertEquals("200 TaskListResource tenant.id=acme subject.id=jo [tenant>subject>permitted] rest=",
				send("GET", "/tn/acme/subject/jo/tasks", "submissionState=PENDING"));
		assertEquals("200 TaskUnlockResource tenant.id=acme subject.id=jo [tenant>subject>permitted] rest=",
				send("PUT", "/tn/acme/subject/jo/tasks/lock"));
		// task.id is extracted from the path, but only ".../quick/view" below it passes the task
		// scope.
		assertEquals("200 TaskResource tenant.id=acme subject.id=jo task.id=s42 [tenant>subject>permitted] rest=",
				send("DELETE", "/tn/acme/subject/jo/task/s42"));
		assertEquals("200 TaskMobileActionsResource tenant.id=acme subject.id=jo task.id=s42"
				+ " [tenant>subject>permitted] rest=", send("GET", "/tn/acme/subject/jo/task/s42/mobile"));
		// TaskMobileActionsResource redirects to "quick/view"
		assertEquals("200 TaskQuickActionsResource tenant.id=acme subject.id=jo task.id=s42"
				+ " [tenant>subject>permitted>task] rest=", send("GET", "/tn/acme/subject/jo/task/s42/quick/view"));
		assertEquals("200 TaskUnlockResource tenant.id=acme subject.id=jo task.id=s42"
				+ " [tenant>subject>permitted] rest=", send("PUT", "/tn/acme/subject/jo/task/s42/lock"));
	}

	@Test
	public void unknownFlowPathsAreNotFound() throws Exception {
		current = FlowFactory.eINSTANCE.createFormActivity();
		// A path unknown below an existing flow or flow type gives a 404 rather than falling back
		// to the parent resource.
		assertEquals(404, Integer.parseInt(send("GET", APP + "/flow/_f1/nowhere").substring(0, 3)));
		assertEquals(404, Integer.parseInt(send("GET", APP + "/flowtype/_ft1/nowhere").substring(0, 3)));
	}
}
