/*
 * Serves an Atom feed over HTTP by registering a GET and a POST handler in the constructor, each
 * bracketed by preHandle and postHandle so that one context object flows from preHandle through
 * the access methods to postHandle. GET builds a self link with paging links, loads either one
 * entry by id or a query-driven collection, and includes the entries template. POST requires an
 * ownerId, picks Atom entry creation, multipart media or raw media by content type, and includes
 * the entry template for the result. Subclasses must supply findEntry and override the other
 * hooks; each context-free overload is the default its context-taking twin delegates to.
 */
package com.galranex.forms.api;

import com.galranex.ecore.ENodeInfo;
import com.galranex.forms.api.query.AtomQuery;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.TransactedHandler;
import com.galranex.forms.service.FormsService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;

import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.emf.ecore.EObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AtomFeedResource<E extends AtomEntryResource<? extends EObject>, T extends EObject> extends AtomResource {
    public static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.forms.api.AtomFeedResource");
    
    public AtomFeedResource(String contentType, String entriesTemplate,
			String entryTemplate) {
		// The cast picks the varargs constructor and passes a null array as the required roles.
		this(contentType, entriesTemplate, entryTemplate, (String[]) null);
	}

    public AtomFeedResource(String contentType, String entriesTemplate,
			String entryTemplate,
			String... requiredRole) {
		super(requiredRole);
		this.contentType = contentType != null ? contentType
				: "application/atom+xml";
		this.entriesTemplate = entriesTemplate;
		this.entryTemplate = entryTemplate;

		handle("GET", new TransactedHandler() {
			public void handle(String path, HttpServletRequest req,
					HttpServletResponse resp) throws ServletException,
					IOException {
				Object context = preHandle(path, req, resp);
				try {
					AtomQuery query = createQuery(req);
					String self = req.getRequestURI();

					// The self link always ends up with a start-index, so the replaceAll calls
					// below have something to rewrite; for example "/feed" with "max-results=10"
					// becomes "/feed?start-index=1&max-results=10", while a query string that
					// already holds start-index is kept as sent.
					if (req.getQueryString() != null) {
						if (!req.getQueryString().contains(
								"start-index=")) {
							self += "?start-index=1&"
									+ req.getQueryString();
						} else {
							self += "?" + req.getQueryString();
						}
					} else {
						self += "?start-index=1";
					}
					
					// With start-index 21, the first link replaces "start-index=21" by
					// "start-index=1"; the pattern stops at the next "&" so other parameters
					// survive.
					if (query.getStartIndex() > 0) {
						req.setAttribute("first", self.replaceAll(
								"start-index=[^&]*", 
								"start-index=1"));
					}
					
					if (query.getPreviousIndex() != null) {
						req.setAttribute("previous", self.replaceAll(
								"start-index=[^&]*",
								("start-index=" + query.getPreviousIndex())));
					}
					Collection<? extends T> entries = null;
					// An id parameter bypasses the query entirely, and an unknown id yields an
					// empty feed rather than an error status.
					if (req.getParameter(ID) != null) {
						T entry = findEntry(req.getParameter(ID), req, resp,
								context);
						if (entry != null) {
							entries = Collections.singletonList(entry);
						}
					} else {
						entries = getEntries(req, resp, query, context);
					}
					if (entries == null) {
						entries = Collections.emptyList();
					}
					
					if (entries.size() > 0) {
						// only link to a next page when this page has entries
						if (query.getNextIndex() != null) {
							req.setAttribute("next", self.replaceAll(
									"start-index=[^&]*", 
									("start-index=" + query.getNextIndex())));
						}
					}
					renderEntries(entries, query, path, req, resp);
				} finally {
					// Runs even when loading or rendering throws, so resources a subclass opened
					// in preHandle are released.
					postHandle(path, req, resp, context);
				}
			}
		});

		handle("POST", new TransactedHandler() {
			public void handle(String path, HttpServletRequest rq,
					HttpServletResponse rs) throws ServletException, IOException {
				Object context = preHandle(path, rq, rs);
				try {
					T entry = null;

                    // ownerId parameter is required
                    String ownerId = rq.getParameter("ownerId");
                    // The check happens before the body is read; the early return still passes
                    // through the finally block, so postHandle runs.
                    if(ownerId == null) {
                       	rs.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                        rs.getWriter().write("Cannot post to feed without an ownerId");
                        return;
                    }
					// The order matters: Atom types are matched first, so acceptMediaType is only
					// asked about content types that are neither Atom nor multipart.
					if (isAtomType(rq.getContentType())) {
						entry = createEntry(rq, rs, ownerId, rq.getInputStream(), context);
					} else if (isMultipartType(rq.getContentType())) {
						entry = postMultipartMedia(path, rq, rs, ownerId, context);
					} else if (acceptMediaType(rq.getContentType())) {
						entry = postMedia(path, rq, rs, ownerId, null,rq.getContentType(), rq.getInputStream(), context);
					} else {
						// With the default acceptMediaType a missing content type also ends here
						// with 406.
						rs.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
						return;
					}
					if (entry != null) {
						renderEntry(entry, path, rq, rs, ownerId);
					} else {
						// A null entry covers a failed create, a multipart body with no accepted
						// part, and the default postMedia, which has already written its own
						// message.
						rs.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					}
                }catch(Exception e) {
                    String msg = "Could not process API POST for " + rq.getRequestURI();
                    LOGGER.error(msg, e);
                    rs.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    rs.getWriter().write(msg + ": " + e.getMessage());
				} finally {
					postHandle(path, rq, rs, context);
				}
			}
		});
	}

	private boolean isMultipartType(String contentType) {
		return contentType != null && contentType.startsWith("multipart/");
	}

	protected boolean isAtomType(String contentType) {
		return contentType != null && contentType.startsWith("application/atom+xml");
	}

	protected AtomQuery createQuery(HttpServletRequest req) {
		return AtomQuery.parse(new AtomQuery(), req);
	}

	/**
	 * Returns the value of the first matching parameter, unquoted handling aside: for
	 * "multipart/related; boundary=abc" and name "boundary" it yields "abc"; quotes are not
	 * stripped, and null comes back when there is no content type or no match.
	 */
	protected String getMediaParameter(String contentType, String name) {
		if (contentType == null)return null;
		String s[] = contentType.split(";");
		for(String l : s) {
			l = l.trim();
			if (l.startsWith(name + "=")){
				return l.substring(l.indexOf("=")+1);
			}
		}
		return null;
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
		return null;
	}

	/**
	 * postHandle is called after all access methods. The context set in the
	 * preHandle is passed, cleanup any resource allocated in the preHandle.
	 */
	protected void postHandle(String path, HttpServletRequest req,
			HttpServletResponse resp, Object context) {
	}

	/**
	 * Returns null unless a subclass overrides it.
	 */
	public String getEntryUri(T entry) {
		return null;
	}

	public String getFeedUri(HttpServletRequest req) {
		return req.getRequestURI();
	}

	/**
	 * Default returns null, which the GET handler turns into an empty feed.
	 */
	protected Collection<? extends T> getEntries(HttpServletRequest req,
			HttpServletResponse resp, AtomQuery query) throws ServletException {
		return null;
	}

	protected Collection<? extends T> getEntries(HttpServletRequest req,
			HttpServletResponse resp, AtomQuery query, Object context) throws ServletException {
		return getEntries(req, resp, query);
	}

	protected T createEntry(HttpServletRequest req, HttpServletResponse resp, String ownerId,
			InputStream is) throws ServletException {
		return null;
	}

	protected T createEntry(HttpServletRequest req, HttpServletResponse resp, String ownerId,
			InputStream is, Object context) throws ServletException {
		return createEntry(req, resp, ownerId, is);
	}

	/**
	 * Used by GET for the id parameter; returning null produces an empty feed.
	 */
	protected abstract T findEntry(String id, HttpServletRequest req,
			HttpServletResponse resp, Object context) throws ServletException;
	
	/**
	 * Paging attributes are set only for positive values, so templates must handle their absence;
	 * entries reach the template as an ENodeInfo list iterator under ENTRIES_ATTR. Always returns
	 * true.
	 */
	protected boolean renderEntries(Collection<? extends T> entries,
			AtomQuery query, String path, HttpServletRequest req,
			HttpServletResponse resp) throws ServletException, IOException {
		if (query != null) {
			if (query.getStartIndex() > 0) {
				req.setAttribute("start-index", query.getStartIndex());
			}
			if (query.getMaxResults() > 0) {
				req.setAttribute("max-results", query.getMaxResults());
			}
		}
		req.setAttribute(ENTRIES_ATTR,
				ENodeInfo.createListIterator(entries));
		resp.setContentType(contentType);
		new Redirector(entriesTemplate).include().handle(path, req, resp);
		return true;
	}
	
	/**
	 * Exposes the created entry to the template under the "entry" attribute.
	 */
	protected boolean renderEntry(T entry, String path, HttpServletRequest req, HttpServletResponse resp, String ownerId) throws ServletException, IOException {
		req.setAttribute("entry",entry);
		resp.setContentType(contentType);
		new Redirector(entryTemplate).include().handle(path, req, resp);		
		return true;
	}

	/**
	 * Returning false by default means raw and multipart media posts never reach postMedia unless
	 * a subclass opts in.
	 */
	protected boolean acceptMediaType(String contentType) {
		return false;
	}

	/**
	 * Default rejects media with 406 and a message, and returns null, so the caller then sets 400.
	 */
	protected T postMedia(String path, HttpServletRequest rq, HttpServletResponse rs, String ownerId, InputStream entryStream, 
				String mediaContentType, InputStream mediaStream) 
		throws ServletException, IOException {
		rs.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
		rs.getWriter().write("This feed only accepts Atom entries not " + rq.getContentType());
		return null;
	}

	protected T postMedia(String path, HttpServletRequest rq, HttpServletResponse rs, String ownerId, InputStream entryStream, String mediaContentType, 
				InputStream mediaStream, Object context) 
        throws ServletException, IOException {
		return postMedia(path, rq, rs, ownerId, entryStream, mediaContentType, mediaStream);
	}

	/**
	 * Parses the request body as MIME multipart through a DataSource that reads straight from the
	 * request; parsing happens when the parts are first counted. The entry stream stays null if no
	 * part is Atom, and the method returns null when no part has an accepted media type.
	 */
	@SuppressWarnings("resource")
	protected T postMultipartMedia(final String path, final HttpServletRequest rq,
			final HttpServletResponse rs, String ownerId, Object ctx) throws ServletException, IOException, MessagingException {
		final MimeMultipart parts = new MimeMultipart(new DataSource() {
			public InputStream getInputStream() throws IOException {
				return rq.getInputStream();
			}

			// The source is only read, never written, so no output stream is provided.
			public OutputStream getOutputStream() throws IOException {
				return null;
			}

			public String getContentType() {
				return rq.getContentType();
			}

			public String getName() {
				return null;
			}
		});
		InputStream entryStream = null;
		// find the Atom entry part; the last one wins
		for (int i = 0; i < parts.getCount(); i++) {
			BodyPart part = parts.getBodyPart(i);
			if (isAtomType(part.getContentType())) {
				entryStream = part.getInputStream();
			}
		}
		// post the first part with an accepted media type
		for (int i = 0; i < parts.getCount(); i++) {
			BodyPart part = parts.getBodyPart(i);
			if (acceptMediaType(part.getContentType())) {
				return postMedia(path, rq, rs, ownerId, entryStream, part.getContentType(), 
						part.getInputStream(), ctx);
			}
		}
		return null;
	}


	/**
	 * Set once in the constructor, defaulting to the Atom type, and sent with both rendered
	 * responses.
	 */
	private String contentType;
	/**
	 * Injected by Spring, so it is null until the container has wired this bean.
	 */
	@Autowired
	private FormsService formsService;
	private String entriesTemplate;
	private String entryTemplate;
	/**
	 * Request attribute that renderEntries fills and the entries template reads.
	 */
	public static final String ENTRIES_ATTR = "entries";
	/**
	 * Request parameter that switches GET from a query to a single findEntry lookup.
	 */
	public static final String ID = "id";
	
	protected FormsService getFormsService(){
		return formsService;
	}
}
