/*
 * Lists the schemas of an owner and accepts new schema uploads sent as XML or zip media. postMedia
 * takes the name and description from the title and summary of an optional Atom entry, and a
 * schemaname media parameter can override the name. It uploads through the request's forms
 * service. When asked, it checks the first element declaration against a node limit and answers
 * 413 after deleting the schema if the limit is hit. Single-entry lookups go to an inner
 * SchemaEntryResource that shares this feed's forms service.
 */
package com.galranex.forms.api;

import com.galranex.forms.api.query.AtomQuery;
import com.galranex.forms.document.type.xsdtype.XSDSchemaType;
import com.galranex.forms.document.type.xsdtype.util.XmlSchemaValidator;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.storage.SchemaWrapper;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.User;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.util.UUIDGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.xsd.XSDElementDeclaration;
import org.w3c.dom.Document;

/**
 * This handles GETs to the "schemas" collection (feed) and returns AtomFeedDocument objects,
 * and POSTs to the "schemas" collection.
 *
 */
public class SchemaFeedResource extends AtomFeedResource<SchemaEntryResource, SchemaWrapper> {
	
    public static final String ACCEPTED_MEDIA_XML			= "application/xml";
    public static final String ACCEPTED_MEDIA_ZIP			= "application/zip";

    //XSLT for the default schema feed (when GETting)
	public static final String FEED_TEMPLATE			= "/WEB-INF/xsl/app/api/schemafeed.xsl";
	
	/**
	 * For example, context "/ctx" and servlet "/app" give "/ctx/app/api/schemas".
	 */
	public static String getEntryUri(HttpServletRequest req) {
		return MessageFormat.format("{0}{1}/api/schemas", req.getContextPath(), req.getServletPath());
	}

	//Resource to handle the retrieval of individual schemas (feed member only)
	private AtomEntryResource<SchemaWrapper> entryResource = new SchemaEntryResource() {
		@Override
		protected FormsService getFormsService() {
			return SchemaFeedResource.this.getFormsService();
	}};
		
	public SchemaFeedResource() {
		super(null, FEED_TEMPLATE, SchemaEntryResource.ENTRY_TEMPLATE);
	}
	
	@Override
	protected SchemaWrapper findEntry(String id, HttpServletRequest req, HttpServletResponse resp, Object ctx)
		throws ServletException
	{
		return entryResource.findEntry(id, req, resp, ctx);
	}	

	@Override
	protected Collection<SchemaWrapper> getEntries(HttpServletRequest req, HttpServletResponse resp, AtomQuery query)
		throws ServletException
	{
		// The owner comes from the "ownerId" request parameter; the list is returned as the
		// service gives it.
		return ApplicationContainer.getFormsService(req, resp).findSchemas(getCurrentUser(req), req.getParameter("ownerId"));
	}
	
	@Override
	protected boolean acceptMediaType(String contentType) {
		// Prefix match, so parameters after the media type such as ";rootxsdfile=..." do not block
		// acceptance.
		return contentType!=null && 
			(contentType.startsWith(ACCEPTED_MEDIA_XML) || 
			 contentType.startsWith(ACCEPTED_MEDIA_ZIP));
	}
	
	@Override
	protected SchemaWrapper postMedia(String path, HttpServletRequest rq, HttpServletResponse rs, String ownerId,
			InputStream entryStream, String mediaContentType, InputStream mediaStream)
	    throws ServletException, IOException
    {
		FormsService fs = ApplicationContainer.getFormsService(rq, rs);
		String name = null;
		// Without an Atom entry, the name starts as null and the description as an empty string.
		String description = "";
		if (entryStream!=null) {
			Document entryDoc = parseAtom(entryStream);
			/* Only name and description are significant from the entry document, as a schema is already an entity */  
			if (entryDoc.getDocumentElement()!=null) {
				name = evaluate(entryDoc, "/*/*[local-name()='title']");
				description = evaluate(entryDoc, "/*/*[local-name()='summary']");
			}
		}
		Application app = fs.findApplication(getCurrentUser(rq), ownerId);
		List<String> diags = new ArrayList<String>(1);
		String rootXSDFileName = null;

		// For example "application/xml;rootxsdfile=main%2Exsd;schemaname=Orders" sets the root
		// file to "main.xsd" after decoding and overrides the entry title with "Orders".
		String[] contentParts = mediaContentType.split(";");
        for (String s : contentParts) {
            if (s.toLowerCase().startsWith("rootxsdfile")) {
                rootXSDFileName = s.split("=")[1];
            } else if (s.toLowerCase().startsWith("schemaname")) {
                name = URLDecoder.decode(s.split("=")[1], "utf-8");
            }
        }
        
        // Without any name, a UUID plus ".xsd" is used.
        if (name==null){
            name = UUIDGenerator.generateUUID() + ".xsd";
        }
        
        if (rootXSDFileName!=null){
            rootXSDFileName = URLDecoder.decode(rootXSDFileName, "utf-8");
        } else {
            // A missing root file name reaches uploadSchema as an empty string rather than null.
            rootXSDFileName = "";
        }

        User user = getCurrentUser(rq);

		// The single name fills the name argument and two further name arguments of the upload.
		SchemaWrapper sw = fs.uploadSchema(user, app, mediaStream, diags, name, description, name, name, rootXSDFileName);
		//Check the schema node limit when validate-schema-for-form=true is given
		//in the media type parameters.
        if ("true".equals(getMediaParameter(mediaContentType, "validate-schema-for-form")) && sw!=null) {
			// Runs only when the "validate-schema-for-form" parameter is exactly "true" and the
			// upload returned a wrapper.
			XSDSchemaType xsd = sw.getRootSchemaType();
			if (xsd != null)
			{
				List<XSDElementDeclaration> declarations = xsd.getSchema().getElementDeclarations();
				if (declarations.size()>0) {
		            // Only the first element declaration of the root schema is checked against the
		            // node limit.
		            if (new XmlSchemaValidator().isNodeLimitTriggered(declarations.get(0))) {
		    			//Schema too large: remove it again and return 413 to the client
						fs.deleteSchema(user, sw.getId() + "!" + app.getId() + "!" + user.getId());
		            	// The schema is deleted by the compound id schemaId!appId!userId before
		            	// the 413 is sent. Null is returned, so the diagnostics below are not
		            	// logged on this path.
		            	rs.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
		            	return null;
		            }
				}
			}
        }
		for (String diag : diags)
			LOGGER.warn("Problems uploading schema: "+diag);
		return sw;
	}

}
