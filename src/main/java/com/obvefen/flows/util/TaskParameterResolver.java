package com.obvefen.flows.util;

import com.galranex.forms.util.FormsUtil;
import com.galranex.util.ParameterResolver;

/**
 * The task parameters of a task notification (task.list.url, task.perform.url, task.url,
 * task.notify.url), filled into the notification message. The message has already been resolved
 * against the flow, keeping the names it could not resolve, so the task names are still there.
 */
public class TaskParameterResolver extends ParameterResolver {

	/**
	 * @param text a message holding {name} templates
	 * @return the message with the task parameters filled in; other templates are left as they
	 *         are
	 */
	@Override
	public String getParameter(String text) {
		return FormsUtil.resolveTemplate(text, this);
	}

	/**
	 * @return the value of the named parameter, items of a many-valued one joined by commas
	 */
	@Override
	public String getParameterAsString(String name) {
		return resolve(name);
	}
}
