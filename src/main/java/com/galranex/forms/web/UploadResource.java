/*
 * Serves an upload control's file-upload page on GET and takes the multipart upload on POST,
 * turning each accepted file into a transient Attachment in the form's document set, or in the
 * flow's set when a flow is configured. The POST handler checks every file part against a size
 * limit, allowed MIME types and extensions, and the control's file-count limit. It attaches files
 * only when no check failed. For each attached file it appends the attachment id to the control's
 * values, revalidates the form and adds a JSON entry for the response. processFileItem builds the
 * attachment name, index and content data, and createBlob wraps the file's stream so the blob can
 * be re-read.
 */
package com.galranex.forms.web;

import com.obvefen.flows.util.FlowsUtil;
import com.obvefen.security.Subject;
import com.obvefen.util.MimeUtil;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.document.instance.Attachment;
import com.galranex.forms.document.instance.DocumentFactory;
import com.galranex.forms.document.instance.DocumentSet;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.UploadControl;
import com.galranex.forms.form.instance.util.FormValidAnalyzer;
import com.galranex.forms.form.type.UploadControlType;
import com.galranex.forms.locale.FormLocaleResolver;
import com.galranex.forms.locale.LocaleResolver;
import com.galranex.forms.submission.instance.ContentData;
import com.galranex.forms.submission.instance.SubmissionFactory;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.util.FormParameterResolver;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.util.adapter.ControlStateAccumulator;
import com.galranex.util.AdapterUtil;
import com.galranex.util.ConfigurationAdapter;
import com.galranex.util.UUIDGenerator;
import com.galranex.util.ValueResolver;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.engine.jdbc.NonContextualLobCreator;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadResource extends Resource {

    public static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.forms.web.UploadResource");

    /**
     * Builds a Hibernate Blob whose length is the FileItem's size and whose stream is the wrapper
     * below, so a consumer that resets the stream after reading gets a fresh stream from the same
     * FileItem.
     */
    public static Blob createBlob(final FileItem file) throws IOException {
        final InputStream input = file.getInputStream();

        // This wrapper closes and re-opens the file's stream on reset
        // once the stream has been used.
        InputStream in = new InputStream() {
            // Replaced on each reset that follows use, so the wrapper always reads from the newest
            // stream opened from the FileItem.
            private InputStream _in = input;
            // Set by every read, skip, mark, markSupported and close call, but not by available,
            // and cleared after a reset reopens the stream.
            private boolean used = false;
            private final void used() { used = true; }
            public int read() throws IOException { used(); return _in.read(); }
            public int available() throws IOException { return _in.available(); }
            public void close() throws IOException { used(); _in.close(); }
            public synchronized void mark(int readlimit) { used(); _in.mark(readlimit); }
            public boolean markSupported() { used(); return _in.markSupported(); }
            public int read(byte[] b) throws IOException { used(); return _in.read(b); }
            public int read(byte[] b, int off, int len) throws IOException { used(); return _in.read(b, off, len); }
            public long skip(long n) throws IOException { used(); return _in.skip(n); }
            // A reset before any use does nothing, because the current stream is still at its
            // start; after use, the old stream is closed, any close failure is ignored, and a new
            // stream is opened from the file.
            public synchronized void reset() throws IOException {
                if (!used) {
                    return;
                }

                try {
                    _in.close();
                } catch (Exception ignored) {}

                _in = file.getInputStream();
                used = false;
            }
        };

        return NonContextualLobCreator.INSTANCE.createBlob(in, file.getSize());
    }

    /**
     * The attribute-name parameters are request attribute keys; both handlers read the form and
     * the upload control from the request under formAttribute and controlAttribute, so those
     * attributes must be set before either handler runs.
     */
    public UploadResource(final Redirector uploadFormRedirector, final Redirector uploadResponseRedirector,
                          final String userAttribute, final String currentUserAttribute,
                          final String appUserAttribute, final String applicationAttribute,
                          final String formAttribute, final String controlAttribute) {
        // upload form
        handle("GET", new Handler() {
            public void handle(final String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
                final Form form = (Form) request.getAttribute(formAttribute);
                final UploadControl control = (UploadControl) request.getAttribute(controlAttribute);
                final UploadControlType ct = (UploadControlType)control.getType();

                // Runs before any request attributes are set, so whatever Utilities.checkReadOnly
                // does for a read-only form happens before the upload page is prepared.
                Utilities.checkReadOnly(form);
                request.setAttribute("action", "upload");

                ConfigurationAdapter ca = ConfigurationAdapter.get(form);
                // With a flow configured the action path starts at "current", otherwise at the
                // form id; for a control id of c1 on form f9 without a flow this gives
                // "f9/control/c1/upload".
                if ((ca != null) && (ca.getFlow() != null)) {
                    request.setAttribute("formAction", "current/control/" + control.getId() + "/upload");
                }
                else {
                    request.setAttribute("formAction", form.getId() + "/control/" + control.getId() + "/upload");
                }
                
                // Phones and tablets allow multiple selection unless maxFiles is exactly 1 or the
                // type disables multiple selection. Desktops allow it when maxFiles is 0 or above
                // 1 and ignore isMultipleDisabled. For example, maxFiles 0 gives "true" on a
                // desktop.
                if(FormsUtil.isPhoneOrTablet(form)){
                    if(control.getMaxFiles() == 1 || ct.isMultipleDisabled()){
                        request.setAttribute("multiple", "false");
                    }
                    else{
                        request.setAttribute("multiple", "true");
                    }
                }
                else{
                    if(control.getMaxFiles() == 0 || control.getMaxFiles() > 1){
                        request.setAttribute("multiple", "true");
                    }
                    else{
                        request.setAttribute("multiple", "false");
                    }
                }

                uploadFormRedirector.handle(path, request, response);
            }
        });

        // upload response
        handle("POST", new Handler() {
        	public void handle(final String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
                final Form form = (Form) request.getAttribute(formAttribute);
                final UploadControl control = (UploadControl) request.getAttribute(controlAttribute);
                final UploadControlType ct = (UploadControlType)control.getType();
                // Declared outside the try so the finally block can unregister it.
                ControlStateAccumulator accumulator = null;

                Utilities.checkReadOnly(form);

                Subject subject = AuthUtil.getCurrentSubject(request);

                try {
                	// Written to the request only when no check fails; the failure paths set 64,
                	// 512 or 1024 instead.
                	int status = 4; //Assume for success
                    accumulator = new ControlStateAccumulator();
                    accumulator.setEditing(false);
                    // Registered on the form's adapter before any control values change, so the
                    // changes made while files are attached are recorded and can be reported
                    // through getChangedStates below.
                    AdapterUtil.getEObjectAdapter(form).register(accumulator,
                            ControlStateAccumulator.getNotificationStrategy());

                    final ConfigurationAdapter ca = ConfigurationAdapter.get(form);
                    DocumentSet docSet = form.getDocumentSet();
                    // ca is dereferenced without a null test here, unlike in the GET handler.
                    if ( ca.getFlow() != null ){
                	   docSet = ca.getFlow().getDocumentSet();
                    }
                    List<FileItem> files = Utilities.parseRequest(request);

                    List<FileItem> filesToProcess = new ArrayList<>();
                    boolean hadFatalError = false;

                    for (FileItem file: files) {
                        // Plain form fields and file parts with an empty name, such as a file
                        // input left empty, are skipped without error.
                        if (!file.isFormField()) {
                            if (file.getName() != null && file.getName().length() != 0) {

                                // The limit is worked out anew for each file, but from the same
                                // inputs each time. An authenticated user's own limit is used when
                                // it is positive; otherwise the default applies.
                                int maxAttachmentSize = subject != null && subject.isAuthenticated() ? subject.getMaxAttachmentSize() : 0;

                                if (maxAttachmentSize <= 0) {
                                    /// NO USER - use default
                                    /// USER but 0       - use default
                                    maxAttachmentSize = Utilities.getDefaultMaxAttachmentSize();
                                }

                                // The control's limit wins when it is stricter or when no limit is
                                // set yet. For example, with a user limit of 0, a default of
                                // 10000000 and a control maximum of 2000000, the result is
                                // 2000000.
                                if (ct.getMaxSize() > 0 && (maxAttachmentSize <= 0 || ct.getMaxSize() < maxAttachmentSize)) {
                                    /// use the more restrictive control maxsize
                                    maxAttachmentSize = ct.getMaxSize();
                                }

                                // Lastly, if global setting is set to something other
                                // than unlimited, we override
                                if (Utilities.getDefaultMaxAttachmentSize() > 0 &&
                                    Utilities.getDefaultMaxAttachmentSize() < maxAttachmentSize) {
                                    // The global default also caps a larger user limit: with a
                                    // user limit of 50000000, a default of 10000000 and no control
                                    // maximum, the result is 10000000.
                                    maxAttachmentSize = Utilities.getDefaultMaxAttachmentSize();
                                }

                                // The first oversized file stops the loop, so later files are
                                // neither checked nor attached, and the message ends with the
                                // limit in bytes.
                                if (maxAttachmentSize > 0 && file.getSize() > maxAttachmentSize) {
                                	request.setAttribute("status", 64);
                                    String msg = "Max file size (bytes): ";
                                    // get locale bundle from form and look up content
                                    LocaleResolver lr = FormLocaleResolver.get(form);
                                    if (lr != null)
                                        msg = lr.getString(msg);
                                	request.setAttribute("message", msg + maxAttachmentSize);
                                	hadFatalError = true; //Process halts
                                	break;
                                }

                                // Check mime type of uploaded file only if the contenttypes/extension has allowed file types.
                                boolean mimeTypeNotAllowed = false;
                                boolean mimeTypeFiltered = false;
                                boolean fileAllowed = true;
                                List<String> mimeTypesObserved = null;
                                String extObserved = "";

                                // Types are checked only when the control lists content types or
                                // extensions; with neither list set, every file passes this step.
                                if ( (ct.getContentTypes()!=null && ct.getContentTypes().size() > 0) ||
                                        (ct.getExtensions()!=null && ct.getExtensions().size() > 0)) {
                                    //Check for list of allowed file types for uploading.
                                    String mimeTypeObserved;
                                    // A separate stream is opened only to sniff the MIME type and
                                    // is closed by try-with-resources, so the stream later used
                                    // for the blob starts at the beginning.
                                    try (InputStream sniffStream = file.getInputStream()) {
                                        mimeTypeObserved = MimeUtil.getMimeType(sniffStream);
                                    }

                                    mimeTypesObserved = new ArrayList<>(1);
                                    mimeTypesObserved.add(mimeTypeObserved);

                                    // A MIME type outside the content-type list rejects the file
                                    // even if its extension matches, because the extension step
                                    // below can only reject when no content-type list exists.
                                    if (ct.getContentTypes() != null && ct.getContentTypes().size() > 0) {
                                        mimeTypeFiltered = true;
                                        if (!MimeUtil.areMimeTypesInAllowedFileTypes(mimeTypesObserved, ct.getContentTypes())) {
                                            mimeTypeNotAllowed = true;
                                            fileAllowed = false;
                                        }
                                    }
                                    if (ct.getExtensions() != null && ct.getExtensions().size() > 0) {
                                        boolean foundIt = false;
                                        String fileName = file.getName();
                                        int dotIndex = fileName.lastIndexOf(".");
                                        // The extension is taken only when the last dot is neither
                                        // the first nor the last character, so ".bashrc" and
                                        // "notes." give no extension and cannot match by
                                        // extension.
                                        if (dotIndex > 0 && dotIndex < fileName.length()-1) {
                                            extObserved = fileName.substring(dotIndex+1);
                                            for (String ext : ct.getExtensions()) {
                                                if (ext.equalsIgnoreCase(extObserved)) {
                                                    foundIt = true;
                                                    break;
                                                }
                                            }
                                        }
                                        // The sniffed MIME type also counts as a match when it
                                        // equals an entry in the extensions list, compared without
                                        // regard to case.
                                        for (String observedMimeType : mimeTypesObserved) {
                                            for (String mime : ct.getExtensions()) {
                                                if (observedMimeType != null && observedMimeType.equalsIgnoreCase(mime)) {
                                                    foundIt = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (foundIt) {
                                            fileAllowed = true;
                                        }
                                        else {
                                            // only reject here when there is no content type filtering
                                            if (!mimeTypeFiltered) {
                                                fileAllowed = false;
                                            }
                                        }
                                    }
                                }

                                // The first rejected file stops the loop. The message shows the
                                // sniffed MIME type alone when the content-type list rejected the
                                // file, or the extension and the MIME type when only the extension
                                // list was set.
                                if (!fileAllowed) {
                               		request.setAttribute("status", 1024);
                               		LocaleResolver lr = FormLocaleResolver.get(form);
                               		String msg;
                               		hadFatalError = true;
                               		if  (mimeTypeNotAllowed) {
                                        msg = "File Mime Type Not Allowed: {0}";
                                        // get locale bundle from form and look up content
                                        if (lr != null)
                                            msg = lr.getString(msg);
                                        request.setAttribute("message",
                                            new MessageFormat(msg).format(new Object[]{mimeTypesObserved.get(0)}));
                               		} else {
                                        msg = "File Ext/Mime Type Not Allowed: {0} or {1}";
                                        // get locale bundle from form and look up content
                                        if (lr != null)
                                            msg = lr.getString(msg);
                                        request.setAttribute("message",
                                            new MessageFormat(msg).format(new Object[]{extObserved,mimeTypesObserved.get(0)}));
                               		}
                               		break;
                               	 }

                                filesToProcess.add(file);
                            }
                        }
                    }

                    // The files already held by the control count toward maxFiles. For example,
                    // with maxFiles 3, two stored values and two new files, 4 > 3 gives status 512
                    // and no file is attached.
                    List<String> list = control.getValues();

                    if (control.getMaxFiles() > 0 && filesToProcess.size() + list.size() > control.getMaxFiles()) {
                        request.setAttribute("status", 512);
                        String msg = "Max # file uploads exceeded: {0}";
                        // get locale bundle from form and look up content
                    	LocaleResolver lr = FormLocaleResolver.get(form);
                        if (lr != null)
                            msg = lr.getString(msg);
                        request.setAttribute("message",
                                new MessageFormat(msg).format(new Object[] {control.getMaxFiles()}));
                        hadFatalError = true; //Process halts
                    }

                    JSONArray fileListJson = new JSONArray();
                    // Nothing is attached unless every file passed the size and type checks and
                    // the count limit. So one bad file in a batch rejects the whole batch.
                    if (!hadFatalError) {
                        for (FileItem file : filesToProcess) {
                    		// The control's ext id is passed both as the attachment name and as
                    		// the control name, so the index in processFileItem is counted among
                    		// attachments stored under this same id.
                    		AttachmentKontent ak = processFileItem(file, ct.getExtId(), docSet, ct.getExtId(), ct.getAttachmentName(), form);
                    		list.add(ak.attachment.getId());
                            // The values are written back and the form revalidated after each
                            // file, so each later file sees the updated list and the validation
                            // state.
                            control.setValues(list);
                            
                            FormValidAnalyzer.setMaxReached(control, list); 
                    		
                            control.setValid(control.isValid());
                            FormValidAnalyzer.validateForm(form);
                    		JSONObject fileJson = new JSONObject();
                    		// Names longer than 15 characters are shortened for display:
                    		// "quarterly-report.pdf" becomes "quarterly-repor..", while fullName
                    		// keeps the whole name.
                    		fileJson.put("fileName", ak.fileName.length() > 15 ? (ak.fileName.substring(0, 15) + "..") : ak.fileName);
                    		fileJson.put("fullName", ak.fileName);
                    		fileJson.put("attachmentFileName", ak.attachmentFileName);
                    		fileJson.put("fileId", ak.attachment.getId());
                    		fileJson.put("size", file.getSize());
                    		fileJson.put("type", ak.contentType);
                    		fileListJson.put(fileJson);
                    	}
                        request.setAttribute("status", status);
                    }

                    request.setAttribute("controlId", control.getId());

                    // Counts every attachment in the document set, not only this control's, and
                    // includes any just added.
                    request.setAttribute("totalAttachments", docSet.getAttachments().size());
                    // Set on every path, so a failed upload sends an empty array.
                    request.setAttribute("attachmentFilesJson", "y=" + fileListJson.toString());

                    JSONObject obj = Utilities.getChangedStates(accumulator);

                    // include the current flow state inline
                    JSONObject flowState = FlowsUtil.getFlowState(form);
                    // The flow state is added only when FlowsUtil returns one, under the key
                    // "flow-state" next to the changed control states.
                    if ( flowState != null ){
                    	obj.put("flow-state", flowState);
                    }

                    request.setAttribute("json", "x=" + obj.toString());

                    uploadResponseRedirector.handle(path, request, response);
                } catch (Exception e) {
                    // Any failure, whether in parsing, MIME sniffing or attachment creation,
                    // reaches the caller as a ServletException.
                    throw new ServletException(e);
                } finally {
                    // Runs on success and on failure, so the accumulator does not stay registered
                    // on the form after the request.
                    AdapterUtil.getEObjectAdapter(form).unregister(accumulator);
                }
            }
        });
    }
    
    /**
     * The MIME type sniffed from the file's bytes is preferred. The client's Content-Type is used
     * only when sniffing gives null or empty, with any parameters cut off, so "text/plain;
     * charset=UTF-8" becomes "text/plain".
     */
    private static String getContentType(FileItem file) {
        // Try to determine the content type based on the file itself.
        // If this does not work, use what the client specified.
        String type = MimeUtil.getMimeType(file.get());
        if ((type == null )|| (type.length() <= 0)){
        	
        	type = file.getContentType();

            // Strip out the semi-colon and the text following it
            if (file.getContentType() != null && file.getContentType().indexOf(';') >= 0)
                type = file.getContentType().substring(0, file.getContentType().indexOf(';'));
        }
        
        return type;
    }
    
    /**
     * Creates the attachment and its content data, adds it to docSet, and returns the names and
     * type used. The attachment id is a new UUID and also serves as the content data id and in the
     * URL.
     */
    public static AttachmentKontent processFileItem(FileItem file, String attachmentName, DocumentSet docSet, String controlName, String attachmentFileName, Form form) throws IOException {
    	Attachment attachment = DocumentFactory.eINSTANCE.createAttachment();
        attachment.setId(UUIDGenerator.generateUUID());
        String fileName = file.getName();
        // strip path
        int index = fileName.lastIndexOf('\\');
        if (index > 0) {
            fileName = fileName.substring(index +1);
        }
        
        String extension = ""; // without the leading .
        String fileNameRoot = fileName; // excluding extension (if present)
        // The last dot splits the name: "report.final.pdf" gives root "report.final" and extension
        // "pdf". A trailing dot gives an empty extension with the dot removed from the root, and a
        // leading dot keeps the whole name as the root.
        index = fileName.lastIndexOf('.');
        if (index > 0) {
            if (index < fileName.length()-1) {
                extension = fileName.substring(index+1);
            }
            fileNameRoot = fileName.substring(0, index); 
        }
        
        attachment.setName(attachmentName);
        // A blank template means the file's own root name is used; otherwise the template is
        // resolved with the form's parameters.
        if (StringUtils.isBlank(attachmentFileName)) {
        	attachmentFileName = fileNameRoot;
        }
        else {
        	// replacement param resolver
        	final ValueResolver formResolver = FormParameterResolver.get(form);
        	final String _fileNameRoot = fileNameRoot;
        	// Adds one parameter to the form's resolver: "$FILENAME" resolves to the uploaded
        	// file's root name, and every other parameter goes to the form's resolver.
        	ValueResolver attachmentNameResolver = new ValueResolver() {
        		private final String FILENAME_TEMPLATE = "$FILENAME";
        		
				@Override
				public String resolve(String parameter) {
					if (FILENAME_TEMPLATE.equals(parameter)) {
						return _fileNameRoot;
					}
					return formResolver.resolve(parameter);
				}
				
				@Override
				public String resolve(String parameter, String defaultValue) {
					if (FILENAME_TEMPLATE.equals(parameter)) {
						return _fileNameRoot;
					}
					return formResolver.resolve(parameter, defaultValue);
				}
				
				@Override
				public boolean canResolve(String parameter) {
					if (FILENAME_TEMPLATE.equals(parameter)) {
						return true;
					}
					return formResolver.canResolve(parameter);
				}
			};
        	attachmentFileName = FormsUtil.resolveTemplate(attachmentFileName, attachmentNameResolver);
        }
        
        {
        	//get existing attachments
        	Set<String> attachmentNames = new HashSet<>();
        	for (Attachment a : docSet.getAttachments()) {
				attachmentNames.add(a.getContentData().getName());
			}
        
        	String ext = !StringUtils.isBlank(extension) ? ("." + extension) : "";
        	attachmentFileName = FormsUtil.removeInvalidFileNameChars(attachmentFileName.trim());
        	
        	// The full name including the extension is kept to at most 255 characters by cutting
        	// the end of the root, so the extension survives.
        	int truncateChars = (attachmentFileName + ext).length() - 255;
        	if (truncateChars > 0) {
        		attachmentFileName = attachmentFileName.substring(0, attachmentFileName.length() - truncateChars);
        	}
        	
        	// On a clash a numeric suffix is tried from 1 upward, and the root is cut again each
        	// time so root, suffix and extension still fit in 255. For example, with "a.pdf" and
        	// "a_1.pdf" present, the new name is "a_2.pdf".
        	if (attachmentNames.contains(attachmentFileName + ext)) {
        		int dupNumber = 1;
        		String proposedAttachmentFileName = attachmentFileName;
        		truncateChars = (attachmentFileName + "_" + dupNumber + ext).length() - 255;
        		if (truncateChars > 0) {
        			proposedAttachmentFileName = attachmentFileName.substring(0, attachmentFileName.length() - truncateChars);
        		}
        		while (attachmentNames.contains(proposedAttachmentFileName + "_" + dupNumber + ext)) {
        			++dupNumber;
        			proposedAttachmentFileName = attachmentFileName;
        			truncateChars = (attachmentFileName + "_" + dupNumber + ext).length() - 255;
        			if (truncateChars > 0) {
        				proposedAttachmentFileName = attachmentFileName.substring(0, attachmentFileName.length() - truncateChars);
        			}
        		}
        		attachmentFileName = proposedAttachmentFileName + "_" + dupNumber;
        	}
        	attachmentFileName = attachmentFileName + ext;
        }
        // when we have multiple files, they're all processed at the same time
        // find the next available index
        int nextIndex = 0;
        for (Attachment a : docSet.getAttachments()) {
        	if (controlName != null) {
        		if (controlName.equals(a.getControlName())) {
        			Integer currentIndex = a.getIndex();
        			if (currentIndex != null && currentIndex >= nextIndex) {
        				nextIndex  = currentIndex + 1;
        			}
        		}
        	}
        }
        
        String contentType = getContentType(file);
        // The stored content type carries the final file name, the original name, the control name
        // (empty when null) and the index as parameters after the base type.
        attachment.setContentType(contentType + ";filename=\"" + attachmentFileName + "\";origFileName=\"" + fileName + "\";controlName=\"" + (controlName != null ? controlName : "") + "\";index=" + nextIndex);
        attachment.setUrl("attachment/" + attachment.getId());
        // Marked transient and added to the document set before its content data is attached, so
        // the set holds it from this point on.
        attachment.setTransient(true);
        docSet.getAttachments().add(attachment);
        ContentData data = SubmissionFactory.eINSTANCE.createContentData();
        data.setId(attachment.getId());
        data.setName(attachmentFileName);
        data.setType(contentType);
        data.setSize(file.getSize());
        // The blob reads the upload through createBlob's resettable stream instead of copying the
        // bytes here.
        data.setData(createBlob(file));
        attachment.setContentData(data);
        AttachmentKontent ak = new AttachmentKontent();
        ak.attachment = attachment;
        ak.fileName = fileName;
        ak.attachmentFileName = attachmentFileName;
        ak.contentType = contentType;
        return ak;
    }
    
    /**
     * Result of processFileItem: the attachment, the upload's name without a backslash path, the
     * final unique attachment file name with extension, and the content type without the added
     * parameters.
     */
    public static class AttachmentKontent {
    	public Attachment attachment;
    	public String fileName;
    	public String attachmentFileName;
    	public String contentType;
    }
}
