package com.galranex.forms.web.routes;

import com.galranex.forms.core.Baselet;
import com.galranex.forms.core.Mapper;
import com.obvefen.security.TaskListResource;
import com.obvefen.security.TaskMobileActionsResource;
import com.obvefen.security.TaskQuickActionsResource;
import com.obvefen.security.TaskResource;
import com.obvefen.security.TaskUnlockResource;

/**
 * The tasks of a subject (the subject itself or a tenant admin; Scopes.permittedSubject()).
 * The task resources redirect to "../tasks", so the list and the single task sit side by side.
 *
 * <pre>
 * /tn/{t}/subject/{s}/tasks              task list (?submissionState=, formId=, output.type=json, ...); POST search XML
 * /tn/{t}/subject/{s}/tasks/history      results of the last search
 * /tn/{t}/subject/{s}/tasks/my           the subject's saved tasks
 * /tn/{t}/subject/{s}/tasks/lastsearch   the last search's parameters
 * /tn/{t}/subject/{s}/tasks/lock         PUT state={submissions:[...]} lock these tasks
 * /tn/{t}/subject/{s}/tasks/unlock       PUT state={submissions:[...]} unlock these tasks
 * /tn/{t}/subject/{s}/task/{sid}         GET (edit=true modify-form URL, action=xhtml, formId= history), PUT XML, DELETE
 * /tn/{t}/subject/{s}/task/{sid}/lock    PUT lock or unlock the task (toggle)
 * /tn/{t}/subject/{s}/task/{sid}/mobile  GET perform the task on a phone or tablet (-> quick/view or the form)
 * /tn/{t}/subject/{s}/task/{sid}/quick[/view]   quick approve/reject: GET page (reject=true), PUT action, POST
 * </pre>
 */
public class TaskRoutes extends AreaRoutes {

	/** The id of the task (its submission) taken from the path. */
	public static final String TASK_ID = "task.id";

	@Override
	protected void subject(Mapper m) {
		m.attach("/tasks/?$", mine(new TaskListResource(TaskListResource.Actions.TaskList)));
		m.attach("/tasks/search/?$", mine(new TaskListResource(TaskListResource.Actions.TaskSearch)));
		m.attach("/tasks/history/?$", mine(new TaskListResource(TaskListResource.Actions.TaskHistory)));
		m.attach("/tasks/my/?$", mine(new TaskListResource(TaskListResource.Actions.My)));
		m.attach("/tasks/lastsearch/?$", mine(new TaskListResource(TaskListResource.Actions.LastSearchParams)));
		m.attach("/tasks/lock/?$", mine(new TaskUnlockResource(TASK_ID, TaskUnlockResource.Actions.Lock)));
		m.attach("/tasks/unlock/?$", mine(new TaskUnlockResource(TASK_ID, TaskUnlockResource.Actions.Unlock)));
		Mapper task = map();
		task.attach("/?$", end(new TaskResource(TASK_ID)));
		task.attach("/lock/?$", end(new TaskUnlockResource(TASK_ID, TaskUnlockResource.Actions.Toggle)));
		task.attach("/mobile/?$", end(new TaskMobileActionsResource(TASK_ID)));
		// the reject form of a quick action names the task's application
		task.attach("/quick(/view)?/?$", Scopes.chain(end(new TaskQuickActionsResource(TASK_ID)), scopes().task()));
		m.attach("/task/([^/]+)", Scopes.chain(task, scopes().permittedSubject()), TASK_ID);
	}

	private Baselet mine(Baselet resource) {
		return guarded(resource, scopes().permittedSubject());
	}
}
