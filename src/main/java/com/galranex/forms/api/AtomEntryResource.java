/*
 * Base for resources that expose one model object as an Atom entry. The constructor registers GET,
 * DELETE and PUT handlers. Each reads the entry id from a request attribute, calls an overridable
 * find, delete or update hook, and then either renders the result through an XSL template or
 * answers 404. Every handler brackets its hook with preHandle and postHandle. The context from
 * preHandle goes to the context-taking hook variant, which by default drops it and calls the
 * three-argument variant. Static helpers read the id, title and summary from an entry document.
 */
package com.galranex.forms.api;

import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.ResourceContainer;
import com.galranex.forms.core.TransactedHandler;
import com.galranex.forms.service.FormsService;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.emf.ecore.EObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.w3c.dom.Document;

public abstract class AtomEntryResource<T extends EObject> extends AtomResource {
	public AtomEntryResource(String contentType, String entryTemplate) {
		// The cast passes a null role array rather than an array holding one null role.
		this(contentType, entryTemplate, (String[]) null);
	}

	public AtomEntryResource(String contentType, String entryTemplate,
			String... requiredRole) {
		super(requiredRole);
		this.entryTemplate = entryTemplate;
		// Kept in a final local so the anonymous handlers can capture it; a null content type
		// falls back to the Atom type.
		final String mediaType = contentType != null ? contentType
				: "application/atom+xml";

		handle("GET", new Handler() {
			public void handle(String path, HttpServletRequest req,
					HttpServletResponse resp) throws ServletException,
					IOException {
				Object context = preHandle(path, req, resp);
				try {
					// The id comes from a request attribute, not a query parameter. If the id is
					// absent or the hook returns null, the handler writes the not-found message.
					String id = (String) req.getAttribute(ENTRYID_ATTR);
					if (id != null) {
						T entry = findEntry(id, req, resp, context);
						if (entry != null) {
							req.setAttribute(ENTRY_ATTR, entry);
							resp.setContentType(mediaType);
							// A renderEntry result of false also falls through to the not-found
							// response.
							if (renderEntry(id, entry, path, req, resp))
								return;
						}
					}
					resp.getWriter().write("Entry '" + id + "' not found");
					resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
				} finally {
					// Runs in finally, so preHandle's context is released even when the hook
					// throws.
					postHandle(path, req, resp, context);
				}
			}
		});
		// DELETE and PUT run as TransactedHandler, while GET uses a plain Handler.
		handle("DELETE", new TransactedHandler() {
			public void handle(String path, HttpServletRequest req,
					HttpServletResponse resp) throws ServletException,
					IOException {
				Object context = preHandle(path, req, resp);
				try {
					String id = (String) req.getAttribute(ENTRYID_ATTR);
					if (id != null) {
						T entry = deleteEntry(id, req, resp, context);
						if (entry != null) {
							// A successful delete answers 200 with no body.
							resp.setStatus(HttpServletResponse.SC_OK);
							return;
						}
					}
					resp.getWriter().write("Entry '" + id + "' not found");
					resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
				} finally {
					postHandle(path, req, resp, context);
				}
			}
		});
		handle("PUT", new TransactedHandler() {
			public void handle(String path, HttpServletRequest req,
					HttpServletResponse resp) throws ServletException,
					IOException {
				Object context = preHandle(path, req, resp);
				try {
					String id = (String) req.getAttribute(ENTRYID_ATTR);
					if (id != null) {
						T entry = updateEntry(id, req, resp, context);
						if (entry != null) {
							// The id and the updated entry are stored on the request so the entry
							// template renders the new state.
							req.setAttribute(ENTRYID_ATTR, id);
							req.setAttribute(ENTRY_ATTR, entry);
							resp.setContentType(mediaType);
							if (renderEntry(id, entry, path, req, resp))
								return;
						}
					}
					resp.getWriter().write("Entry '" + id + "' not found");
					resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
				} finally {
					postHandle(path, req, resp, context);
				}
			}
		});
	}

	/**
	 * preHandle is called before any of the access methods.
	 * 
	 * The context set here can be accessed in the access methods.
	 * 
	 * @return context
	 */
    protected Object preHandle(String path, HttpServletRequest req,
			HttpServletResponse resp) {
		// The default returns no context, so every hook receives null unless a subclass overrides
		// this.
		return null;
	}

	/**
	 * postHandle is called after all access methods. The context set in the
	 * preHandle is passed, cleanup any resource allocated in the preHandle.
	 */
	protected void postHandle(String path, HttpServletRequest req,
			HttpServletResponse resp, Object context) {
	}

	public String getEntryUri(ResourceContainer container, T entry) {
		return null;
	}
	
	protected boolean renderEntry(String id, T entry, String path, HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Suggests a file name built from the id; for example, id "42" gives "filename=42.xml".
		// The entry template's output is then included in the response.
		resp.setHeader("Content-Disposition", "filename="
				+ id + ".xml");
		new Redirector(entryTemplate).include().handle(path, req, resp);
		return true;
	}

	/**
	 * Default lookup finds nothing, which makes GET answer 404; subclasses override this or the
	 * context variant.
	 */
	protected T findEntry(String id, HttpServletRequest req,
			HttpServletResponse resp) throws ServletException {
		return null;
	}

	/**
	 * The default bridge ignores the context; override this variant instead when preHandle state
	 * is needed.
	 */
	protected T findEntry(String id, HttpServletRequest req,
			HttpServletResponse resp, Object context) throws ServletException {
		return findEntry(id, req, resp);
	}
	
	
	protected T deleteEntry(String id, HttpServletRequest req,
			HttpServletResponse resp) throws ServletException {
		return null;
	}

	protected T deleteEntry(String id, HttpServletRequest req,
			HttpServletResponse resp, Object context) throws ServletException {
		return deleteEntry(id, req, resp);
	}

	protected T updateEntry(String id, HttpServletRequest req,
			HttpServletResponse resp) throws ServletException {
		return null;
	}

	protected T updateEntry(String id, HttpServletRequest req,
			HttpServletResponse resp, Object context) throws ServletException {
		return updateEntry(id, req, resp);
	}
	
	/**
	 * Returns null when the document has no root element, and otherwise the text of its title
	 * child.
	 */
	protected String getNameFromEntry(Document entryDoc) throws ServletException{
		String name = null;
		if (entryDoc.getDocumentElement() != null) {
			name = evaluate(entryDoc,
					"/*/*[local-name()='title']");
		}
		
		return name;
	}
	
	protected boolean isMultipartType(String contentType) {
		return contentType != null && contentType.startsWith("multipart/");
	}

	/**
	 * Uses a prefix match, so types with parameters such as "application/atom+xml;type=entry" also
	 * count.
	 */
	protected boolean isAtomType(String contentType) {
		return contentType != null && contentType.startsWith("application/atom+xml");
	}
	
	protected String getDescriptionFromEntry(Document entryDoc) throws ServletException{
		String desc = null;
		if (entryDoc.getDocumentElement() != null) {
			desc = evaluate(entryDoc,
					"/*/*[local-name()='summary']");
		}
		
		return desc;
	}
	
	/**
	 * Injected by Spring autowiring; code reads it through getFormsService so that a subclass can
	 * supply another source.
	 */
	@Autowired
	private FormsService formsService;
	private String entryTemplate;
	public static final String ENTRYID_ATTR = "entryId";
	public static final String CATEGORIES_ATTR = "categories";
	public static final String ENTRY_ATTR = "entry";
	public static final String OWNERID_ATTR = "ownerId";

	protected FormsService getFormsService(){
		return formsService;
	}
	
	/**
	 * The static helpers use local-name XPath, so they work on entries with any namespace prefix.
	 */
	public static String getEntryId(Document entryDoc) throws ServletException {
		return evaluate(entryDoc,
				"/*/*[local-name()='id']");
	}
	
	public static String getEntryTitle(Document entryDoc) throws ServletException {
		return evaluate(entryDoc,
				"/*/*[local-name()='title']");
	}
	
	public static String getEntrySummary(Document entryDoc) throws ServletException {
		return evaluate(entryDoc,
				"/*/*[local-name()='summary']");
	}
}
