/*
 * Serves a single control type, found by id for the current user through the request's forms
 * service and rendered with the controltypeentry template.
 */
package com.galranex.forms.api;

import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.web.ApplicationContainer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Represents the control type registry state
 *
 */
public class ControlTypeEntryResource extends AtomEntryResource<ControlType> {

	public static final String ENTRY_TEMPLATE = "/WEB-INF/xsl/app/api/controltypeentry.xsl";
	
	public ControlTypeEntryResource() {
		super(null, ENTRY_TEMPLATE);
	}

	@Override
	protected ControlType findEntry(String id, HttpServletRequest req, HttpServletResponse resp) throws ServletException {
		// Unlike control lookup, no subject or request is passed here, only the current user and
		// id.
		return ApplicationContainer.getFormsService(req, resp).findControlType(getCurrentUser(req), id);
	}

}
