/*
 * Checks that TaskParameterResolver fills only the placeholders it holds values for, leaving
 * {task.url} as written, and returns a stored value unchanged by its name.
 */
package com.obvefen.flows.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TaskParameterResolverTest {

	@Test
	public void fillsTaskParametersIntoTheMessage() {
		TaskParameterResolver tpr = new TaskParameterResolver();
		tpr.setParameter("task.notify.url", "http://h/task?id=1&_notify=true");
		assertEquals("Open <a href=\"http://h/task?id=1&_notify=true\">it</a> {task.url}",
				tpr.getParameter("Open <a href=\"{task.notify.url}\">it</a> {task.url}"));
		assertEquals("http://h/task?id=1&_notify=true", tpr.getParameterAsString("task.notify.url"));
	}
}
