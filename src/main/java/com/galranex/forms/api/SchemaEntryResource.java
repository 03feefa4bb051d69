/*
 * Reads, deletes and updates a single schema entry. An update arrives either as an Atom entry that
 * changes only the name, description and system flag, or as a multipart body. In the multipart
 * case, an Atom part carries the metadata and an XML or zip part carries a new schema definition.
 * Without a definition part, the metadata is saved onto the existing wrapper. With one, the new
 * schema is uploaded in a transaction, existing forms and flows are analysed against it, and the
 * old schema is removed. Any failure during an update surfaces as a ServletException.
 */
package com.galranex.forms.api;

import com.obvefen.security.Subject;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.storage.SchemaWrapper;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.SchemaContainer;
import com.galranex.forms.user.User;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.xsd.util.SchemaService;
import com.galranex.util.UUIDGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.internet.MimeMultipart;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.w3c.dom.Document;

/**
 * This handles GETs to schemas and returns Atom feed objects, and POSTs to schemas. for a "schema entry URI"
 *
 */
public class SchemaEntryResource extends AtomEntryResource<SchemaWrapper> {
	
	public static final String ACCEPTED_MEDIA_XML		= "application/xml";
	public static final String ACCEPTED_MEDIA_ZIP		= "application/zip";

	public static final String ENTRY_TEMPLATE			= "/WEB-INF/xsl/app/api/schemaentry.xsl";
	
	@Autowired
    private SchemaService schemaService;
	
	@Autowired
    private FormsService formsService;
	
	public SchemaEntryResource() {
		super(null, ENTRY_TEMPLATE);
	}
	
	@Override
	protected SchemaWrapper findEntry(String id, HttpServletRequest req, HttpServletResponse resp)
		throws ServletException
	{
		return ApplicationContainer.getFormsService(req, resp).findSchema(getCurrentUser(req), id);
	}

    @Override
	protected SchemaWrapper deleteEntry(String id, HttpServletRequest req, HttpServletResponse resp)
    	throws ServletException
    {
      	return ApplicationContainer.getFormsService(req, resp).deleteSchema(getCurrentUser(req), id);
    }		
	
    /**
     * Reads the value attribute of a child element named "system". A missing attribute yields the
     * "" default, and Boolean.valueOf("") gives false; only a case-insensitive "true" gives true.
     */
    private boolean getSystemFromEntry(Document entryDoc) throws ServletException {
    	String system = null;
		if (entryDoc.getDocumentElement()!=null) {
			system = evaluate(entryDoc, "/*/*[local-name()='system']/@value", "");
		}
		if (system!=null)
			return Boolean.valueOf(system);
		return false;
    }
    
    
    @Override
 	protected SchemaWrapper updateEntry(final String id, final HttpServletRequest req, final HttpServletResponse resp)
     	throws ServletException
     {
    	try {
	      	FormsService fs = ApplicationContainer.getFormsService(req, resp);
	      	final Subject subject = AuthUtil.getCurrentSubject(req);
	      	User user = getCurrentUser(req);

	      	// The id is compound: FormsService.first picks the schema id and FormsService.rest the
	      	// application part.
	      	Application app = fs.findApplication(user, FormsService.rest(id));
	      	final SchemaWrapper swOld = FormsService.getSchemaWrapper(app, FormsService.first(id));
			// A plain Atom body means a metadata-only change. A document with no root element
			// returns null and saves nothing.
			if (isAtomType(req.getContentType())) {
				//Change of metadata only: name, description and/or system flag
				Document entryDoc = parseAtom(req.getInputStream());
				if (entryDoc.getDocumentElement()==null)
					return null;
				String name = getNameFromEntry(entryDoc);
				String description = getDescriptionFromEntry(entryDoc);
				// Blank fields fall back to the stored values, so an entry that carries only a new
				// description keeps the old name.
				if ((name==null||name.length()==0))
					//Name not changed: copy current name
					name = swOld.getMetadata().getName();
				if ((description==null||description.length()==0))
					//Description not changed: copy current desc
					description = swOld.getMetadata().getDescription();
				// The system flag is always taken from the entry, so an entry without a system
				// element saves it as false.
				boolean system = getSystemFromEntry(entryDoc);
				saveSchemaChanges(swOld, app, name, description, system);
				return swOld;
			} 
			if (isMultipartType(req.getContentType())) {
				//New schema definition or change in metadata or both
				SCHEMA: {
					//A bit of Mime IO to separate the parts...
					//schema metadata (xml), schema definition (XSD or zip of XSDs)
					MimeMultipart parts = new MimeMultipart(new DataSource() {
						@Override
						public OutputStream getOutputStream()
						throws IOException {
							return null;
						}
	
						@Override
						public String getName() {
							return null;
						}
	
						@Override
						public InputStream getInputStream()
						throws IOException {
							// The request body and its content type, which carries the multipart
							// boundary, are all that MimeMultipart needs to split the parts.
							// Output and name are never used.
							return req.getInputStream();
						}
	
						@Override
						public String getContentType() {
							return req.getContentType();
						}
					});
					// If several Atom parts are present, the last one supplies the metadata.
					InputStream entryStream = null;
					for (int i=0; i<parts.getCount(); i++) {
						BodyPart part = parts.getBodyPart(i);
						if (isAtomType(part.getContentType())) {
							entryStream = part.getInputStream();
						}
					}
					//Name, description and system might have been changed
					String name = null;
					String description = null;
					// With no Atom part, name and description stay null and system stays false,
					// and that false is what gets saved.
					boolean system = false;
					if (entryStream!=null) {
						Document entryDoc = parseAtom(entryStream);
						name = getNameFromEntry(entryDoc);
						description = getDescriptionFromEntry(entryDoc);
						if ((name==null||name.length()==0))
							//Name not changed: copy current name
							name = swOld.getMetadata().getName();
						if ((description==null||description.length()==0))
							//Description not changed: copy current desc
							description = swOld.getMetadata().getDescription();
						system = getSystemFromEntry(entryDoc);
					}
					//Retrieve schema
					final InputStream scStream;		//Schema definition input stream
					final String scFileName;		//root file name
					final String scName;			//Name of schema or generated name
					final String scDescription;		//Desc of schema
					final boolean scSystem;			//System of schema

					InputStream schemaStream = null;
					String rootXSDFileName = null;
					for (int i=0; i<parts.getCount(); i++) {
						BodyPart part = parts.getBodyPart(i);
						// Any part whose content type contains the XML or zip media type counts as
						// the definition, and the last such part wins.
						if (part.getContentType().contains(ACCEPTED_MEDIA_XML) || part.getContentType().contains(ACCEPTED_MEDIA_ZIP)) {
							schemaStream = part.getInputStream();

							String[] contentParts = part.getContentType().split(";");
							for (String s : contentParts) {
				                if (s.toLowerCase().startsWith("rootxsdfile")) {
				                    // Takes the text after the first "=". For example
				                    // "application/zip;rootxsdfile=main%2Exsd;schemaname=Orders"
				                    // gives "main.xsd" after decoding, and "Orders" overrides any
				                    // Atom name.
				                    rootXSDFileName = s.split("=")[1];
				                } else if (s.toLowerCase().startsWith("schemaname")) {
				                    name = URLDecoder.decode(s.split("=")[1], "utf-8");
				                }
			                }
							if (rootXSDFileName!=null) {
								rootXSDFileName = URLDecoder.decode(rootXSDFileName, "utf-8");
							}
						}
					}
					// No definition part: only metadata is saved. The break leaves the block, and
					// the method then returns null at the end.
					if (schemaStream==null) {
						//Change of metadata only: name, description and/or system flag
						saveSchemaChanges(swOld, app, name, description, system);
						break SCHEMA;
					}
					scStream = schemaStream;
					// A missing name is replaced by a fresh UUID. The same value is passed as the
					// schema's name and as two further name arguments of uploadSchema.
					scName = (name == null) ? UUIDGenerator.generateUUID() : name;
					scDescription = description;
					scFileName = rootXSDFileName;
					scSystem = system;
	
					// Upload, analysis and removal of the old schema share one transaction, so an
					// exception in any of them covers all three.
					return PersisterManager.getPersister().doInTransaction(new Callable<SchemaWrapper>() {
						public SchemaWrapper call() throws Exception
						{
							List<String> diags = new ArrayList<String>(1);
							SchemaWrapper swNew = fs.uploadSchema(getCurrentUser(req), app, scStream, diags,
									scName, scDescription, scName, scName, scFileName, scSystem);
							// Upload diagnostics are only logged as warnings and do not fail the
							// request.
							for (String diag : diags)
								LOGGER.warn("Problems editing schema: "+diag);
							// Analysis and removal happen only when the upload returned a
							// different wrapper. A null or identical result leaves the old schema
							// in place.
							if (swNew!=null && swNew!=swOld) {
								//Successful upload of the new schema: analyze existing forms and flows, and replace the old schema
								schemaService.analyzeApplication(subject, app, swOld, swNew);
								formsService.removeSchema(app, swOld);
							}
							return swNew;
						}
	    			});
				}
			} 
    		// Reached for content types that are neither Atom nor multipart, and after a
    		// metadata-only multipart update.
    		return null;
    	} catch (Exception e) {
			throw new ServletException(e);
	    }
     }
    
    /**
     * Inside a transaction, applies the name or description only when it is non-empty and differs
     * from the stored value. The system flag is always overwritten, and the wrapper is then saved
     * under the given container.
     */
    private void saveSchemaChanges(final SchemaWrapper sw, SchemaContainer sc, final String name, final String description, final boolean system) throws IOException {
    	PersisterManager.getPersister().doInTransaction(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				if (name!=null && name.length()>0 && !name.equals(sw.getMetadata().getName()))
					sw.getMetadata().setName(name);
				if (description!=null && description.length()>0 && !description.equals(sw.getMetadata().getDescription()))
					sw.getMetadata().setDescription(description);
				sw.setSystem(system);
				PersisterManager.getPersister().save(sc, sw);
				return null;
			}
    	});
    }

    /**
     * The context argument is ignored and the call goes to the three-argument update.
     */
    @Override
    protected SchemaWrapper updateEntry(String id, HttpServletRequest req,
    		HttpServletResponse resp, Object context) 
    		throws ServletException {
    	return updateEntry(id, req, resp);
    }
    

}
