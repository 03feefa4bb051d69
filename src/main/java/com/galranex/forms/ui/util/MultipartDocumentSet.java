/*
 * Turns a multipart/form-data request into a DocumentSet of parsed XML documents and attachments,
 * and also exposes the raw "_data" field and the submitted signature list. The request body is
 * parsed into the shared parts list the first time getDocumentSet, getData or getSignatures runs,
 * and later calls reuse that list. Each of these methods removes the parts it consumes, so each
 * one sees only what earlier calls left. getData must run before getDocumentSet, because
 * getDocumentSet deletes and removes every form field, "_data" included. The signatures field is
 * kept so getSignatures still works afterwards. cleanup frees the storage of whatever parts
 * remain.
 */
package com.galranex.forms.ui.util;

import com.obvefen.security.util.SignatureImporter;
import com.obvefen.util.MimeUtil;
import com.galranex.forms.document.instance.Attachment;
import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.instance.DocumentFactory;
import com.galranex.forms.document.instance.DocumentSet;
import com.galranex.forms.document.instance.util.XMLImporter;
import com.galranex.forms.document.type.DocumentTypeContainer;
import com.galranex.forms.document.type.DocumentTypeSet;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.submission.instance.ContentData;
import com.galranex.forms.submission.instance.SignatureSubmission;
import com.galranex.forms.submission.instance.SubmissionFactory;
import com.galranex.forms.web.ControlResource;
import com.galranex.forms.web.UploadResource;
import com.galranex.util.UUIDGenerator;

import java.io.IOException;
import java.sql.Blob;
import java.util.List;
import java.util.ListIterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.xerces.util.XMLCatalogResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.support.lob.DefaultLobHandler;

public class MultipartDocumentSet {
	private static final Logger LOGGER = LoggerFactory
			.getLogger("com.obvefen.forms.ui.util.MultipartDocumentSet");
	private static final DefaultLobHandler LOB_HANDLER = new DefaultLobHandler();

	private HttpServletRequest request;
	private XMLCatalogResolver resolver;

	/**
	 * Filled once by whichever reader runs first, because the request body can be consumed only
	 * once. Readers shrink it as they consume parts.
	 */
	private List<FileItem> parts;

	public MultipartDocumentSet(HttpServletRequest request,
			XMLCatalogResolver resolver) {
		this.request = request;
		this.resolver = resolver;
	}

  @SuppressWarnings("unchecked")
	public DocumentSet getDocumentSet(DocumentTypeContainer dc, DocumentTypeSet docTypeSet)
	throws ServletException {
		// A request that is not multipart returns null without touching the body.
		if (request.getContentType() == null || !request.getContentType().startsWith("multipart/form-data")) {
			return null;
		}

		DocumentSet docSet = DocumentFactory.eINSTANCE.createDocumentSet();

		try {
		  XMLImporter importer = new XMLImporter();

			if (parts == null) {
				parts = new ServletFileUpload(Utilities.getFileItemFactory())
						.parseRequest(request);
			}
			
		  ListIterator<FileItem> partIter = parts.listIterator();
			while (partIter.hasNext()) {
				FileItem part = partIter.next();
				
				// Zero-length parts carry nothing, so their storage is deleted and they leave the
				// list.
				if (part.getSize() == 0) {
					part.delete();
					partIter.remove();
					continue;
				}
				
				if (part.getContentType() != null &&
						part.getContentType().contains("obvefen-snapshot=true")) {
					part.delete();
					partIter.remove();
					continue;
				}

        if (part.getFieldName().equals("ObvefenSignatures")) {
          // left in place for getSignatures()
				  continue;
			  }

			  // A part is an attachment if its content type has the attachment parameter set to
			  // "true" or its field name has the attachment prefix. For field
			  // "_obvefen-attachment:photo" the control name becomes "photo". A field equal to the
			  // bare prefix strips to "", so it falls back to the whole field name.
			  if ("true".equals(MimeUtil.getContentTypeParameter(part.getContentType(), "obvefen-attachment", null)) ||
			  		part.getFieldName().startsWith("_obvefen-attachment:")) {
	        String name = part.getFieldName();
          // strip the attachment prefix to get the control name
          if (part.getFieldName().startsWith("_obvefen-attachment:")) {
          	name = part.getFieldName().substring("_obvefen-attachment:".length());
          }
	        if (name == null || name.length() == 0) {
	          name = part.getFieldName();
	        }
          // The filename comes from the content-type parameter, then the part's upload name, then
          // the control name.
          String filename = MimeUtil.getContentTypeParameter(part.getContentType(), "filename", part.getName());
          if (filename == null ||  filename.length() == 0) {
            filename = name;
          }
          Attachment attachment = DocumentFactory.eINSTANCE.createAttachment();
          attachment.setId(UUIDGenerator.generateUUID());
          attachment.setName(filename);
          String contentType = getContentType(part);
	        // With part type "image/png; charset=x", file "a.png" and control "photo", this stores
	        // image/png;filename="a.png";controlName="photo".
	        attachment.setContentType(contentType + ";filename=\"" + filename + "\";controlName=\"" + name + "\"");
	        attachment.setUrl("attachment/" + attachment.getId());
	        attachment.setTransient(true);
	        docSet.getAttachments().add(attachment);
          // The content data reuses the attachment id, so both carry the same identifier.
          ContentData data = createContentData(attachment.getId(), part, filename, contentType);
          attachment.setContentData(data);
          // The part leaves the list so no later pass treats it as a document.
          partIter.remove();

	        if (LOGGER.isDebugEnabled()) {
	          LOGGER.debug("Initializing form from POST with attachment: {}", attachment);
	        }
	        continue;
			  }

        if (part.getFieldName().startsWith("_obvefen-wet-signature:")) {
          String controlTypeId = part.getFieldName().substring("_obvefen-wet-signature:".length());
          // "_obvefen-wet-signature:sig1!2" yields "sig1". Because the check is indexOf > 0, a
          // leading "!" is not cut.
          if (controlTypeId.indexOf("!") > 0) {
            controlTypeId = controlTypeId.substring(0, controlTypeId.indexOf("!"));
          }
          if (controlTypeId == null || controlTypeId.length() == 0) {
            LOGGER.warn("Ignoring invalid wet-signature part while initialing form. Instead of {} it should be _obvefen-wet-signature:<wetSignatureId>", part.getFieldName());
            // The invalid part is neither deleted nor removed, so it stays in the list for
            // cleanup.
            continue;
          }
          String fileName = MimeUtil.getContentTypeParameter(part.getContentType(), "filename",
              part.getName());
          Blob imgData = UploadResource.createBlob(part);
          Attachment signature = ControlResource.createWetSignatureAttachment(controlTypeId, fileName,
              imgData);
          signature.setName(controlTypeId);
          if (signature.getContentData() != null) {
          	// Keeps the content data id equal to the attachment id, as the attachment branch above
          	// does.
          	signature.getContentData().setId(signature.getId());
          }
          docSet.getAttachments().add(signature);
          partIter.remove();

          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Initializing form from POST with wet-signature part: {}", signature);
          }
          continue;
        }
        
			  // Every part reaching here is deleted and removed by the finally block, including
			  // skipped form fields, empty documents and parse failures.
			  try {
				  // form fields are only parsed as documents when "_browserdocs" is "true"
					if (part.isFormField() && !"true".equals(request.getParameter("_browserdocs"))) {
						continue;
					}
					
				  // Custom types come from the FormType, otherwise from a cast to FlowType. A
				  // container of any other type throws ClassCastException, which the catch below
				  // logs as a parse failure.
				  Document doc = importer
							.parse(part.getInputStream(), docTypeSet.getDocumentTypes(), 
									(dc instanceof FormType) ? ((FormType)dc).getCustomTypes() : ((FlowType)dc).getCustomTypes(),
									null, resolver, null);

				  if (doc == null || doc.getRootElement() == null) {
				      LOGGER.warn("Ignoring empty document part from POST: {} ({})", part.getName(), part.getContentType());
				    continue;
				  }
				  
					// The document takes the field name when there is one; otherwise it keeps
					// whatever name the importer gave it.
					if (part.getFieldName() != null && part.getFieldName().length() > 0) {
						doc.setName(part.getFieldName());
					}
					docSet.getDocuments().add(doc);

					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Initializing form from POST with xml part: {}", doc.getName());
					}
				} catch (Exception e) {
					LOGGER.warn("Could not parse initial document for parameter name "
							+ part.getFieldName(), e);
					// ignore, try the next part
				} finally {
          part.delete();
          partIter.remove();
        }
			}
			return docSet;
		} catch (FileUploadException e) {
			throw new ServletException(e);
		} catch (IOException e) {
      throw new ServletException(e);
		}

	}

	/**
	 * Builds content data from the given id and filename, the bare content type, the part size and
	 * a blob created from the part.
	 */
	private ContentData createContentData(String id, FileItem part, String filename, String contentType) throws IOException {
    ContentData data = SubmissionFactory.eINSTANCE.createContentData();
    data.setId(id);
    data.setName(filename);
    data.setType(contentType);
    data.setSize(part.getSize());

    data.setData(UploadResource.createBlob(part));
    return data;
	}
	
	/**
	 * Returns the content type without its parameters, or null when the part has none.
	 */
	private String getContentType(FileItem file) {
		String contentType = file.getContentType();
		if (contentType != null && contentType.indexOf(';') >= 0) {
			return contentType.substring(0, contentType.indexOf(';')); 
		}
		return contentType;
	}

	/**
	 * Returns the text of the first non-empty form field named "_data" and consumes that part.
	 * Empty parts are skipped but left in place. Returns null when no such field exists.
	 */
	public String getData() throws ServletException {
		if (request.getContentType() == null || !request.getContentType().startsWith("multipart/form-data")) {
			return null;
		}
		
		try {
			if (parts == null) {
				parts = new ServletFileUpload(Utilities.getFileItemFactory())
						.parseRequest(request);
			}
			
			ListIterator<FileItem> partIter = parts.listIterator();
			while (partIter.hasNext()) {
				FileItem part = partIter.next();
				if (part.getSize() == 0) {
					continue;
				}

				if (part.isFormField() && "_data".equals(part.getFieldName())) {
					String data = part.getString();
					part.delete();
					partIter.remove();
					return data;
				}
			}
			
			return null;
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}
	
	/**
	 * Parses the first non-empty signatures field. The finally block deletes and removes that part
	 * even when parsing throws. Empty parts met on the way are discarded.
	 */
	public List<SignatureSubmission> getSignatures() throws ServletException {
		if (request.getContentType() == null || !request.getContentType().startsWith("multipart/form-data")) {
			return null;
		}
		
		try {
			if (parts == null) {
				parts = new ServletFileUpload(Utilities.getFileItemFactory())
						.parseRequest(request);
			}
			
			ListIterator<FileItem> partIter = parts.listIterator();
			while (partIter.hasNext()) {
				FileItem part = partIter.next();
				if (part.getSize() == 0) {
					part.delete();
					partIter.remove();
					continue;
				}
				
			  if (part.getFieldName().equals("ObvefenSignatures")) {
				  try {
				  	return SignatureImporter.parseSignatures(part.getInputStream());
				  } finally {
					  part.delete();
					  partIter.remove();
				  }
			  }
			}
			
			return null;
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	/**
	 * Deletes the storage of parts still in the list but leaves the list itself intact.
	 */
	public void cleanup() {
	  if (parts != null) {
	    ListIterator<FileItem> partIter = parts.listIterator();
	    while (partIter.hasNext()) {
	      FileItem part = partIter.next();
	      part.delete();
	    }
	  }
	}
}
