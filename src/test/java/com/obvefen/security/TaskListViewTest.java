/*
 * Renders tasklist.xsl through SaxonServlet against the real webapp folder and checks fragments of
 * the HTML produced. The task helper builds flow submissions with a fixed submitter and date,
 * optionally locked, and render applies the stylesheet and checks the content type. One test lists
 * a flow with two tasks, one of them locked; the other passes an empty tree.
 */
package com.obvefen.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

import com.galranex.forms.core.SaxonServlet;
import com.galranex.forms.misc.MiscFactory;
import com.galranex.forms.misc.TreeNode;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.submission.instance.FormSubmissionState;
import com.galranex.forms.submission.instance.SubmissionFactory;

/**
 * Renders the desktop task list (app/flows/tasklist.xsl) the way TaskListResource leaves the
 * request: "task-list" is a TreeNode with one node per flow whose data are its tasks.
 */
public class TaskListViewTest {

	/**
	 * Resources are resolved under src/main/webapp, so the stylesheet path under WEB-INF is found
	 * as deployed, relative to the working directory.
	 */
	private final MockServletContext context = new MockServletContext("src/main/webapp",
			new FileSystemResourceLoader());

	/**
	 * The submitted date is epoch 0, so a row shows 1970-01-01 while the time depends on the time
	 * zone, which the row pattern leaves open.
	 */
	private static FormSubmission task(String id, String description, FormSubmissionState state, String lockedBy) {
		FormSubmission fs = SubmissionFactory.eINSTANCE.createFlowSubmission();
		fs.setId(id);
		fs.setFormId("flow-" + id);
		fs.setTaskDescription(description);
		fs.setState(state);
		fs.setSubmittedDate(new Date(0));
		fs.setUserIdentifier("ann");
		// Only locked tasks get a lock date and user; s2, locked by bob, must show "Locked by
		// bob".
		if (lockedBy != null) {
			fs.setLockDate(new Date(0));
			fs.setLockUserIdentifier(lockedBy);
		}
		return fs;
	}

	private String render(MockHttpServletRequest request) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		SaxonServlet.newInstance(context, new MockServletConfig(context))
				.apply("/WEB-INF/xsl/app/flows/tasklist.xsl", request, response);
		assertEquals("text/html; charset=utf-8", response.getContentType());
		return response.getContentAsString();
	}

	@Test
	public void tasksAreListedByFlowWithTheirActions() throws Exception {
		TreeNode<FormSubmission> root = MiscFactory.eINSTANCE.createTreeNode();
		root.setName("Ann Lee");
		TreeNode<FormSubmission> expenses = MiscFactory.eINSTANCE.createTreeNode();
		expenses.setName("Expense report");
		// The angle brackets in the description check escaping: the row must show "Approve
		// &lt;travel&gt;".
		expenses.getData().add(task("s1", "Approve <travel>", FormSubmissionState.PENDING_LITERAL, null));
		expenses.getData().add(task("s2", "Approve lunch", FormSubmissionState.PENDING_LITERAL, "bob"));
		root.getChildren().add(expenses);

		MockHttpServletRequest request = new MockHttpServletRequest(context, "GET", "/web/tn/acme/subject/ann/tasks");
		// "/obvefen" prefixes every link expected below; the empty-list test sets no context path
		// and its link starts with /web.
		request.setAttribute("javax.servlet.forward.context_path", "/obvefen");
		request.setAttribute("tenant.id", "acme");
		request.setAttribute("subject.id", "ann");
		request.setAttribute("task-list", root);
		request.setAttribute("task-list-banner", "My Tasks");
		request.setParameter("message", "Task successfully aborted");

		String html = render(request);

		assertTrue(html, html.contains("<title>My Tasks"));
		assertTrue(html, html.contains("<p class=\"message-info\">Task successfully aborted</p>"));
		assertTrue(html, html.contains("<th colspan=\"5\">Expense report</th>"));
		// Groups capture id, link, description and state; two finds followed by a failed one prove
		// exactly two rows, s1 then s2.
		Matcher rows = Pattern.compile("<tr class=\"task\" id=\"task-(\\w+)\"><td><a href=\"([^\"]*)\">([^<]*)</a></td>"
				+ "<td>(\\w+)</td><td>1970-01-01 \\d\\d:\\d\\d</td><td>ann</td>").matcher(html);
		assertTrue(html, rows.find());
		assertEquals("s1", rows.group(1));
		assertEquals("/obvefen/web/tn/acme/subject/ann/task/s1/mobile", rows.group(2));
		assertEquals("Approve &lt;travel&gt;", rows.group(3));
		assertEquals("PENDING", rows.group(4));
		assertTrue(html, rows.find());
		assertEquals("s2", rows.group(1));
		assertFalse(html, rows.find());
		assertTrue(html, html.contains("href=\"/obvefen/web/tn/acme/subject/ann/task/s1?formId=flow-s1\">History</a>"));
		assertTrue(html, html.contains("action=\"/obvefen/web/tn/acme/subject/ann/tasks/lock\""));
		assertTrue(html, html.contains("action=\"/obvefen/web/tn/acme/subject/ann/tasks/unlock\""));
		// Only s2, the task with a lock, appears in this submissions value.
		assertTrue(html, html.contains("value=\"(submissions:!(s2))\""));
		assertTrue(html, html.contains(" Locked by bob"));
	}

	@Test
	public void anEmptyListSaysSo() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(context, "GET", "/web/subject/ann/tasks");
		request.setAttribute("subject.id", "ann");
		// A tree node without children stands for no tasks, which brings out the message set
		// below.
		request.setAttribute("task-list", MiscFactory.eINSTANCE.createTreeNode());
		request.setAttribute("no-tasks-message", "Your search returned no results.");

		String html = render(request);

		assertTrue(html, html.contains("<p class=\"no-tasks\">Your search returned no results.</p>"));
		// With neither tenant id nor context path, the link is built from the subject alone.
		assertTrue(html, html.contains("href=\"/web/subject/ann/tasks?submissionState=PENDING\""));
	}
}
