/*
 * Lists the control types of the owner given by "ownerId" and creates new ones from posted Atom
 * entries. Listing and creation both use this resource's getFormsService, while lookups by id go
 * to a nested ControlTypeEntryResource sharing that service. A created entry takes its name from
 * the entry's title and always gets the "palette-Text" palette type; each entry's link is built by
 * getEntryUri(ControlType).
 */
package com.galranex.forms.api;

import com.galranex.forms.api.query.AtomQuery;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.service.FormsServiceUtil;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * Represents the control types of a given field type, whose owner is a form type
 *
 */
public class ControlTypeFeedResource extends AtomFeedResource<ControlTypeEntryResource, ControlType> {

    /**
     * Built from context and servlet path, e.g. "/app" and "/web" give "/app/web/api/formtypes".
     */
    public static String getEntryUri(HttpServletRequest req) {
    	return MessageFormat.format("{0}{1}/api/formtypes", 
				req.getContextPath(), 
				req.getServletPath());
    }
    
	// for reusing findEntry
	private ControlTypeEntryResource entryResource = new ControlTypeEntryResource() {
		@Override
		protected FormsService getFormsService() {
			return ControlTypeFeedResource.this.getFormsService();
		};
	};
	
	private static final String FEED_TEMPLATE = "/WEB-INF/xsl/app/api/controltypefeed.xsl";

	public ControlTypeFeedResource() {
		super(null, FEED_TEMPLATE, ControlTypeEntryResource.ENTRY_TEMPLATE);
	}

	@Override
	protected ControlType findEntry(String id, HttpServletRequest req, HttpServletResponse resp, Object ctx) throws ServletException {
		return entryResource.findEntry(id, req, resp, ctx);
	}

	@Override
	protected Collection<ControlType> getEntries(HttpServletRequest req, HttpServletResponse resp, AtomQuery query) throws ServletException {
		getApplicationContainer();
		// The ownerId parameter is passed on as is, including when it is absent.
		return getFormsService().findControlTypes(getCurrentUser(req), req.getParameter("ownerId"));
	}

	@Override
	protected ControlType createEntry(HttpServletRequest req, HttpServletResponse resp, String ownerId, InputStream entryStream) throws ServletException {
		Document entryDoc = parseAtom(entryStream);
		// A document without a root element creates nothing and returns null.
		if(entryDoc.getDocumentElement() == null) {
			return null;
		}
		// The title child is matched by local name under any root, so the namespace prefix does
		// not matter; a missing or empty title gives a null name.
		String name = evaluate(entryDoc, "/*/*[local-name()='title']");
		// Every control type created through this feed gets the same "palette-Text" type.
		return getFormsService().createControlType(getCurrentUser(req), ownerId, "palette-Text", name);
	}

	@Override
	public String getEntryUri(ControlType entry) {
		// The link is a fixed "/web/api/controltype/" path plus the id, without the request's
		// context path.
		return "/web/api/controltype/" + FormsServiceUtil.getControlTypeId(entry);
	}
	
}
