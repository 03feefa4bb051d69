/*
 * Drives requests through the full routing tree built by RootRoutes and checks which resource each
 * one reaches, which path ids it captured, and the order in which scope loaders and guards ran.
 * The constructor swaps the submission and design areas for subclasses whose guards and doc type
 * loaders are recorders. It also wraps every leaf through end() in RootRoutesTest.report, so no
 * real resource or database work runs. send() turns a method and path into a mock request and
 * returns the status and report body; each expected string reads as resource name, ids, bracketed
 * filter order and unmatched rest.
 */
package com.galranex.forms.web.routes;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.galranex.forms.core.Baselet;
import com.galranex.forms.core.Filter;
import com.galranex.forms.core.Resource;
import com.galranex.forms.web.ConfigurationResource;

/**
 * The central paths of SubmissionRoutes and DesignRoutes through the real tree,
 * with the scope loaders and guards recorded (see RootRoutesTest) and the leaves replaced by doubles.
 */
public class SubmissionAndDesignRoutesTest {

	static {
		// Runs once when the class is loaded, before any test instance builds the tree.
		new com.obvefen.util.Version("test", null);
	}

	/**
	 * JUnit 4 makes a new instance per test method, so each test serves requests through a tree
	 * built just for it.
	 */
	private final RootRoutesTest.Container container = new RootRoutesTest.Container();

	public SubmissionAndDesignRoutesTest() {
		ConfigurationResource config = new ConfigurationResource();
		// The configuration resource's GET is handed a report double too, so a request ending
		// there reports instead of running.
		config.handle("GET", ((Resource) RootRoutesTest.report(config)).method("GET"));
		container.attach(new RootRoutes(config, new RootRoutesTest.RecordingScopes()) {
			@Override
			protected List<AreaRoutes> areas() {
				List<AreaRoutes> list = new ArrayList<AreaRoutes>();
				// Keeps the real areas in their order and swaps only the two whose loaders need a
				// database; every other area is added as built.
				for (AreaRoutes a : super.areas()) {
					if (a instanceof SubmissionRoutes) {
						// the submission guards load the submission from the database
						a = new SubmissionRoutes() {
							@Override
							protected Filter[] submissionGuards() {
								// This recorded name ends the chain for a single submission, where
								// the submission lists end with owner.
								return new Filter[] { new RootRoutesTest.Recorder("secured") };
							}

							@Override
							protected Filter[] documentGuards() {
								// Both guards record the same name, so the submission and document
								// cases are told apart only by the resource name.
								return new Filter[] { new RootRoutesTest.Recorder("secured") };
							}
						};
					} else if (a instanceof DesignRoutes) {
						a = new DesignRoutes() {
							@Override
							protected Filter[] docTypeLoaders() {
								// Shows up after owner in the node type chain under a form.
								return new Filter[] { new RootRoutesTest.Recorder("doctype") };
							}
						};
					}
					list.add(a);
				}
				return list;
			}

			@Override
			protected Baselet end(Baselet resource) {
				// Every leaf is wrapped, so each matched route answers with its report instead of
				// its real work.
				return RootRoutesTest.report(resource);
			}
		}.build());
	}

	/**
	 * The request URI is the context path plus the servlet path, with both set to match it.
	 */
	private String send(String method, String path) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(method, "/obvefen/web" + path);
		request.setContextPath("/obvefen");
		request.setServletPath("/web" + path);
		MockHttpServletResponse response = new MockHttpServletResponse();
		container.serve(request, response);
		// Status and body are joined by one space so an assertion compares a single string, such
		// as 200 followed by the report.
		return response.getStatus() + " " + response.getContentAsString();
	}

	/**
	 * Both constants share the tenant, user and app prefix; formtype versus form decides whether
	 * formtype.id or form.id appears among the ids.
	 */
	private static final String FORM_TYPE = "/tn/acme/u/0f3a/app/_a1/formtype/_ft1";
	private static final String FORM = "/tn/acme/u/0f3a/app/_a1/form/_f1";

	@Test
	public void submissionsOfAnApplicationAndOfAFormType() throws Exception {
		// Submission lists under the app alone have no formtype step; under a form type, formtype
		// joins the chain before owner and its id joins the ids.
		assertEquals("200 SubmissionsResource tenant.id=acme user.uuid=0f3a app.id=_a1 [tenant>user>app>owner] rest=",
				send("GET", "/tn/acme/u/0f3a/app/_a1/submission"));
		assertEquals("200 SubmissionsQueryResource tenant.id=acme user.uuid=0f3a app.id=_a1 [tenant>user>app>owner] rest=",
				send("GET", "/tn/acme/u/0f3a/app/_a1/submissions"));
		assertEquals("200 SubmissionsResource2 tenant.id=acme user.uuid=0f3a app.id=_a1 formtype.id=_ft1"
				+ " [tenant>user>app>formtype>owner] rest=", send("POST", FORM_TYPE + "/submission"));
		assertEquals("200 SubmissionsQueryResource2 tenant.id=acme user.uuid=0f3a app.id=_a1 formtype.id=_ft1"
				+ " [tenant>user>app>formtype>owner] rest=", send("GET", FORM_TYPE + "/submissions2"));
	}

	@Test
	public void oneSubmissionAndItsDocument() throws Exception {
		// A single submission and its document end their chain with the recorded secured guard,
		// not with owner.
		assertEquals("200 SubmissionResource tenant.id=acme user.uuid=0f3a app.id=_a1 formtype.id=_ft1"
				+ " [tenant>user>app>formtype>secured] rest=", send("GET", FORM_TYPE + "/submission/_s9"));
		assertEquals("200 DocumentSubmissionResource tenant.id=acme user.uuid=0f3a app.id=_a1 formtype.id=_ft1"
				+ " [tenant>user>app>formtype>secured] rest=", send("GET", FORM_TYPE + "/document/_d3.pdf"));
	}

	@Test
	public void activityDashboardsReportsInsight() throws Exception {
		assertEquals("200 ActivityQueryResource tenant.id=acme subject.id=jo [tenant>subject>permitted] rest=",
				send("GET", "/tn/acme/subject/jo/activityQuery"));
		// Without a tenant segment the chain still records tenant and tenantUser, but no tenant.id
		// is captured.
		assertEquals("200 DashboardResource [tenant>tenantUser] rest=", send("GET", "/dashboards"));
		assertEquals("200 TestDashboardResource tenant.id=acme [tenant>tenantUser] rest=", send("GET", "/tn/acme/dashboards/test"));
		assertEquals("200 ReportsResource tenant.id=acme [tenant>tenantUser] rest=", send("GET", "/tn/acme/reports"));
		assertEquals("200 SubmissionInsightResource tenant.id=acme [tenant>tenantUser] rest=", send("GET", "/tn/acme/insight"));
	}

	@Test
	public void formDesign() throws Exception {
		String ids = " tenant.id=acme user.uuid=0f3a app.id=_a1 form.id=_f1";
		// Editor and control design paths run owner; control paths also capture control.id and end
		// with control.
		assertEquals("200 FormTypeEditorResource" + ids + " [tenant>user>app>form>owner] rest=", send("GET", FORM + "/editor"));
		assertEquals("200 ControlTypeEditorResource" + ids + " control.id=c9 [tenant>user>app>form>owner>control] rest=",
				send("GET", FORM + "/control/c9/editor"));
		assertEquals("200 ControlTypeResource" + ids + " control.id=c9 [tenant>user>app>form>owner>control] rest=",
				send("DELETE", FORM + "/control/c9/type"));
		assertEquals("200 ControlFactoryResource" + ids + " control.id=c9 [tenant>user>app>form>owner>control] rest=",
				send("POST", FORM + "/control/c9/controls"));
		// the runtime control stays with FormRoutes
		assertEquals("200 ControlResource" + ids + " control.id=c9 [tenant>user>app>form>control] rest=",
				send("PUT", FORM + "/control/c9"));
		assertEquals("200 RuleTypeResource" + ids + " [tenant>user>app>form>owner] rest=", send("PUT", FORM + "/rule/r1"));
		assertEquals("200 RuleDslResource" + ids + " [tenant>user>app>form>owner] rest=", send("GET", FORM + "/rule/r1/dsl"));
		// The doctype recorder runs after owner, so the node type path passes through the
		// overridden design loader.
		assertEquals("200 NodeTypeResource" + ids + " [tenant>user>app>form>owner>doctype] rest=",
				send("GET", FORM + "/doctype/d1/nodetype/n1"));
		assertEquals("200 SecuredOperationResource" + ids + " [tenant>user>app>form>owner] rest=", send("GET", FORM + "/acl"));
		// Wizard names in the path are not captured as ids, so each wizard route reports only the
		// form's ids.
		assertEquals("200 BasicWizardsResource" + ids + " [tenant>user>app>form>owner] rest=",
				send("POST", FORM + "/wizards/DisplayAMessage"));
		assertEquals("200 KeyAndSavedFieldsWizardResource" + ids + " [tenant>user>app>form>owner] rest=",
				send("GET", FORM + "/wizards/keyfields"));
		assertEquals("200 SaveToBoxWizardResource" + ids + " [tenant>user>app>form>owner] rest=",
				send("GET", FORM + "/wizards/box/Upload"));
	}

	@Test
	public void formTypeCopyThumbnailAndSharePointCallback() throws Exception {
		String ids = " tenant.id=acme user.uuid=0f3a app.id=_a1 formtype.id=_ft1";
		assertEquals("200 FormTypeCopyResource" + ids + " [tenant>user>app>formtype>owner] rest=", send("POST", FORM_TYPE + "/copy"));
		// The thumbnail download is expected without an owner step, unlike copy.
		assertEquals("200 ThumbnailResource" + ids + " [tenant>user>app>formtype] rest=", send("GET", FORM_TYPE + "/thumbnail/download"));
		// The token path sits at the root: no ids are captured and the chain prints as null.
		assertEquals("200 SharePointWizardResource [null] rest=", send("GET", "/sharepoint/token"));
	}
}
