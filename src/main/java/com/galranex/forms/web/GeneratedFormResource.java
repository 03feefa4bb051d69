/*
 * Serves one PDF template mapping ("generated form") that belongs to a form type or a flow, under
 * three HTTP methods. GET returns the raw template or a PDF filled with the instance's values, and
 * it also returns cached page info, page images, field lists and mapping choices for the mapping
 * editor. PUT creates or renames the mapping, stores, clears or resets field mappings, edits the
 * precondition and accepts a new template upload. DELETE removes the mapping and its assets. Each
 * handler reads the application, flow, form and mapping from request attributes placed there
 * upstream, uses the flow when one is present, and answers JSON calls with an "x=" prefixed body.
 */
package com.galranex.forms.web;

import com.obvefen.flows.util.FlowsUtil;
import com.obvefen.forms.pdf.PdfFormFieldDescriptor;
import com.obvefen.forms.pdf.PdfUtil;
import com.obvefen.user.role.RoleFactoryResource;
import com.galranex.forms.core.Asset;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Instance;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.core.SaxonServlet;
import com.galranex.forms.core.Type;
import com.galranex.forms.document.mapping.FormFieldMapping;
import com.galranex.forms.document.mapping.FormGenerationContainer;
import com.galranex.forms.document.mapping.FormGenerationMapping;
import com.galranex.forms.document.mapping.MappedFieldAttributeType;
import com.galranex.forms.document.mapping.impl.FormFieldMappingImpl;
import com.galranex.forms.document.type.DocumentTypeContainer;
import com.galranex.forms.document.type.NodeType;
import com.galranex.forms.flow.formgen.FormGenerationAdapter;
import com.galranex.forms.flow.formgen.FormGenerationMappingStatus;
import com.galranex.forms.flow.formgen.FormGenerator;
import com.galranex.forms.flow.formgen.FormGeneratorException;
import com.galranex.forms.flow.formgen.MappableObvefenField;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.rule.type.RuleType;
import com.galranex.forms.rule.util.RuleProcessor;
import com.galranex.forms.rule.util.RuleValidator;
import com.galranex.forms.service.FormGenerationUtil;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.User;
import com.galranex.forms.util.CacheUtil;
import com.galranex.forms.util.FormsUtil;
import com.galranex.util.FileUtil;

import java.awt.Dimension;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The constructor does all the wiring through the inherited handle method. The only other member
 * is the getPdfFields helper, which is shared by the GET get-pdf-fields action and the PUT
 * clear-all-mappings action.
 */
public class GeneratedFormResource extends Resource {

    /**
     * The logger is used to warn about an empty precondition state and is handed to the multipart
     * parser during template upload.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.flows.GeneratedFormResource");
    
    /**
     * Looks up the PDF helper from the container on every call instead of holding it in a field.
     * Each page count, page size, page image and field lookup in this class goes through it.
     */
    private static PdfUtil getPdfUtil() {
        return ApplicationContainer.getPdfUtil();
    }
    
    /**
     * The URL arguments are forward targets for the dialogs and for the status page that shows the
     * result of a PUT. The attribute arguments are the request attribute names under which the
     * application, flow and mapping objects are expected.
     */
    public GeneratedFormResource(final String editGenFormUrl,
                                 final String uploadTemplatUrl,
                                 final String editMappingDialogUrl,
                                 final String genFormResponseUrl, 
                                 final String editPreconditonFormUrl,
                                 final String applicationAttribute,
                                 final String flowAttribute,
                                 final String activityAttribute,
                                 final String generatedFormAttribute) {

        // The GET handler has two modes. With edit=true it serves the editor: dialogs, template
        // bytes, page info, page images, field lists and mapping choices. Without it, it only
        // produces a filled PDF for action gen-form.
        handle("GET", new Handler() {
            
            public void handle(String path,
                               HttpServletRequest request,
                               HttpServletResponse response) throws ServletException, IOException {
                

                Application app = (Application)request.getAttribute(applicationAttribute);
                Flow fl = (Flow)request.getAttribute(flowAttribute);
                FormGenerationMapping fgm = (FormGenerationMapping)request.getAttribute(generatedFormAttribute);
                // The form is always read from the fixed "form" attribute, while the flow and the
                // mapping are read from the configurable attribute names.
                Form f = (Form)request.getAttribute("form");
 
                DocumentTypeContainer dtc = null;
                Instance i = null;
                Type t;
                // A flow takes precedence over a form. When no flow attribute is set, the form
                // must be present, or f.getType() throws a NullPointerException.
                if (fl != null) {
                    // For a flow, fgcId holds the flow instance's own id. For a form, it holds the
                    // form type's id. The two cases therefore expose different kinds of ids under
                    // the same attribute.
                    request.setAttribute("fgcId", fl.getId());
                    dtc = (DocumentTypeContainer)fl.getType();
                    i = fl;
                    t = fl.getType();
                } else {
                    request.setAttribute("fgcId", f.getType().getId());
                    dtc = (DocumentTypeContainer)f.getType();
                    i = f;
                    t = f.getType();
                }
                // Exposes the flow or form as "instance" so the forwarded views can reach it.
                request.setAttribute("instance", i);
                
                String edit = request.getParameter("edit");
                if ("true".equals(edit)) {

                    String action = request.getParameter("action");
                    // Handle response from dialog or display the dialogs
                    if ("edit-gen-form".equals(action) || "upload-template".equals(action) ||
                        "edit-precondition".equals(action)) {
                        
                        // The three dialog actions render their view from the mapping, which is
                        // passed as the transform source. The attribute is removed once the
                        // forward returns, so it does not stay on the request.
                        request.setAttribute(SaxonServlet.SOURCE_ATTR, fgm);
                        
                        if ("edit-gen-form".equals(action)) {
                            new Redirector(editGenFormUrl).forward().handle(path, request, response);
                        } else if ("upload-template".equals(action)) {
                            new Redirector(uploadTemplatUrl).forward().handle(path, request, response);
                        } else { // "edit-precondition"
                            new Redirector(editPreconditonFormUrl).forward().handle(path, request, response);
                        }
                        
                        
                        request.removeAttribute(SaxonServlet.SOURCE_ATTR);
                        return;
                        
                    } else if ("gen-form".equals(action)) {
                    	// In edit mode gen-form streams the unfilled template as stored. The file
                    	// name comes from the template name, and only ".pdf" or ".PDF" counts as
                    	// already suffixed, so "Report.Pdf" is sent as "Report.Pdf.pdf".
                    	FormGenerationAdapter fga = FormGenerationAdapter.get(fgm);
            			String fileName = fga.getTemplateName();
            			if(!fileName.endsWith(".pdf") && !fileName.endsWith(".PDF")){
            				fileName = fileName + ".pdf";
            			}
                        // The content type is the mapping's stored MIME type, while the file name
                        // is always forced to end in .pdf.
                        response.setContentType(fgm.getTemplateMimeType());
                        response.setHeader("Content-Disposition", "filename="+ fileName); 
                        try {
                            // IOException is declared by the handler anyway, but here it is
                            // rethrown wrapped in ServletException.
                            fga.writeTemplateFile(response.getOutputStream());
                        } catch (IOException e) {
                            throw new ServletException(e);
                        }
                    } else if ("start-mapping".equals(action)) {
                        
                        // Mapping initiated from within Edit Form Dialog
                        FormGenerationAdapter fga = FormGenerationAdapter.get(fgm);
                        // When mapping starts from a standalone form and the container requires
                        // it, the form is saved and reopened first. The adapter is then rebuilt
                        // from the mapping in the new form type that equals the current one. If
                        // none matches, the adapter built from the old mapping is kept. This path
                        // needs f to be non-null.
                        if(!fga.isInFlow() && ApplicationContainer.isSaveFormBeforePDFMapping()){
                                 Form newEditingForm = FormResource.saveAndReEditForm(
                                                                f, 
                                                                request, 
                                                                response, 
                                                                null);
                                 FormType ft = newEditingForm.getType();
                                 Iterator iterator = ft.getFormGenerationMappings().iterator();
                                   
                                // The label names the only enclosing loop, so break outer acts as
                                // a plain break after the first match.
                                outer:
                                while (iterator.hasNext()) {
                                     FormGenerationMapping newFgm = (FormGenerationMapping)iterator.next();
                                     if(newFgm.equals(fgm)){
                                          fga = FormGenerationAdapter.get(newFgm);
                                          break outer;
                                     }
                                }
                         }
            
                        // The page info cache file is keyed by application, type id, mapping, the
                        // descriptor "pdfPageInfo" and the "json" extension. Uploading a new
                        // template or deleting the mapping clears these entries through
                        // clearPdfMappingResourceCache.
                        String cachePath = CacheUtil.makeCachedPdfMappingResourcePath(
                            app, 
                            t.getId(), 
                            fgm, 
                            "pdfPageInfo", 
                            "json");
                        File cachedFile = CacheUtil.getTempFile(cachePath);
                        
                        // Assume that an existing cached file is complete
                        if (!cachedFile.exists()) {
                            // Double-checked creation. The outer exists() check avoids locking
                            // when the file is already cached. The lock on the type object stops
                            // two requests for the same type from writing the file at once. The
                            // inner check skips the work if another request finished it while this
                            // one waited.
                            synchronized(t) {
                                if (!cachedFile.exists()) {
                                    
                                    // The parent directories are created on demand, and the result
                                    // of mkdirs is not checked. If creation fails, the
                                    // FileOutputStream below throws instead.
                                    if (cachedFile.getParentFile() != null)
                                        cachedFile.getParentFile().mkdirs();

                                    try {
                                        // The output file is created before any PDF work starts.
                                        // The catch below deletes it on any failure, so the
                                        // exists() checks never take an empty or partial file for
                                        // a finished one.
                                        OutputStream os = new FileOutputStream(cachedFile);
                                        try {

                                            // Get the pdf data that might need to be cached
                                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                            // The template is buffered in memory because it is
                                            // read twice, once for the page count and once for the
                                            // dimensions, and each read needs its own fresh
                                            // stream.
                                            fga.writeTemplateFile(baos);
                                            byte[] pdfData = baos.toByteArray();
                                            
                                            try {
                                                // Construct json object with all pdf data and write to cache file
                                                JSONObject jData = new JSONObject();
                                                // The object is built with nPages and one
                                                // {width,height} entry per page. For example, a
                                                // two-page letter-size template gives nPages 2 and
                                                // two entries of width 612 and height 792.
                                                // Fractional sizes are truncated by the int cast, so
                                                // 595.3 becomes 595.
                                                jData.put("nPages", getPdfUtil().getPdfPageCount(new ByteArrayInputStream(pdfData)));
                                                JSONArray jDims = new JSONArray();
                                                Dimension[] pageDims = getPdfUtil().getPdfPageDimensions(new ByteArrayInputStream(pdfData));
                                                for (int idx = 0; idx < pageDims.length; idx++) {
                                                    JSONObject jDim = new JSONObject();
                                                    jDim.put("width", (int)pageDims[idx].getWidth());
                                                    jDim.put("height", (int)pageDims[idx].getHeight());
                                                    jDims.put(jDim);
                                                }
                                                jData.put("pageDims", jDims);
                                                // Every JSON reply in this class carries the "x="
                                                // prefix, so the body is not valid JSON until those
                                                // two characters are removed.
                                                String json = "x=" + jData.toString();
                                                os.write(json.getBytes("utf-8"));
                                            } catch (Exception e) {
                                                // This ServletException is also caught by the outer
                                                // catch. The outer catch deletes the file and wraps
                                                // the exception a second time.
                                                throw new ServletException(e);
                                            }

                                        } finally {
                                            // Closing in finally ensures the stream is shut before
                                            // the outer catch deletes the file.
                                            os.close();
                                        }
                                    } catch (Exception e) {

                                        // Remove partially built file 
                                        FileUtils.deleteQuietly(cachedFile);
                                        
                                        throw new ServletException(e);
                                    }
                                    
                                }
                            }
                        }
                        

                        // Stream the resource back    
                        InputStream is = new FileInputStream(cachedFile);
                        is = new BufferedInputStream(is);
                        try {
                            response.setContentType("text/json; charset=utf-8");
                            // The length comes from the cached file's size, cast to int, and it is
                            // set before the copy starts.
                            response.setContentLength((int)cachedFile.length());
                            FileUtil.copy(is, response.getOutputStream());
                        } finally {
                            is.close();
                        }                    
                        
                    } else if ("get-page-img".equals(action)) {

                        // pageNumber is required. A missing or non-numeric value makes
                        // Integer.valueOf throw NumberFormatException, which is not caught here.
                        // The value is passed unchanged to the PDF helper.
                        String page = request.getParameter("pageNumber");
                        int pageNumber = Integer.valueOf(page).intValue();
                        String thumbNail = request.getParameter("thumbNail");

                        // The descriptor keeps each page and size in its own cache file. For
                        // example, page 3 is cached as "page3", and its thumbnail as
                        // "thumbnailpage3".
                        String descriptor = "page" + pageNumber;
                        if ("true".equals(thumbNail)) 
                            descriptor = "thumbnail"+descriptor;                           
                        
                        String cachePath = CacheUtil.makeCachedPdfMappingResourcePath(
                            app, 
                            t.getId(), 
                            fgm, 
                            descriptor, 
                            "png");
                        File cachedFile = CacheUtil.getTempFile(cachePath);
                        
                        // Assume that an existing cached file is complete
                        if (!cachedFile.exists()) {
                            // Uses the same per-type lock and recheck as the page info cache, so
                            // only one request renders a missing image.
                            synchronized(t) {
                                if (!cachedFile.exists()) {
                                    
                                    if (cachedFile.getParentFile() != null)
                                        cachedFile.getParentFile().mkdirs();

                                    try {
                                        OutputStream os = new FileOutputStream(cachedFile);
                                        try {
                        
                                            // Get the pdf data that might need to be cached
                                            FormGenerationAdapter fga = FormGenerationAdapter.get(fgm);
                                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                            fga.writeTemplateFile(baos);
                                            byte[] pdfData = baos.toByteArray();
                                            
                                            // Construct png and write to cache file
                                            response.setContentType("image/png");
                                            if ("true".equals(thumbNail)) {
                                                // Thumbnails go through the thumbnail call with
                                                // fixed 60 and 60 arguments, and full pages through
                                                // the page image call. Both write directly into the
                                                // cache file.
                                                getPdfUtil().getPdfPageThumbnail(new ByteArrayInputStream(pdfData), pageNumber, 60, 60, os);
                                            } else {
                                                getPdfUtil().getPdfPageImage(new ByteArrayInputStream(pdfData), pageNumber, os);
                                            }
                                            
                                        } finally {
                                            os.close();
                                        }
                                    } catch (Exception e) {

                                        // Remove partially built file 
                                        FileUtils.deleteQuietly(cachedFile);
                                        
                                        throw new ServletException(e);
                                    }
                                    
                                }
                            }
                        }

                        // Stream the resource back    
                        response.setContentType("image/png");
                        InputStream is = new FileInputStream(cachedFile);
                        is = new BufferedInputStream(is);
                        try {
                            response.setContentLength((int)cachedFile.length());
                            FileUtil.copy(is, response.getOutputStream());
                        } finally {
                            is.close();
                        }                    

                        
                    } else if ("get-pdf-fields".equals(action)) {
                        
                        response.setContentType("text/json; charset=utf-8");
                        String page = request.getParameter("pageNumber");
                        int pageNumber = Integer.valueOf(page).intValue();
                        // Writes the field list for one page. See getPdfFields for the shape of
                        // each entry.
                        getPdfFields(dtc, fgm, pageNumber, response.getOutputStream());
                        
                    } else if ("edit-mapping".equals(action)) {
                        // Finds the type of the selected generated field from the mapping status,
                        // defaulting to TEXT. The type and selectable value attributes are set
                        // only when a field with that exact name exists. For an unknown name the
                        // type stays TEXT and neither attribute is set.
                        FormGenerationAdapter fga = FormGenerationAdapter.get(fgm);
                        
                        // Get selected gen form field (name and type value)
                        String genFormField = request.getParameter("genFormField");
                        List<FormGenerationMappingStatus.FieldState> fieldMappingStates = fga.getMappingStatus().getFieldStates();
                        String genFormFieldType = FormGenerator.FieldType.TEXT.toString();
                        for (FormGenerationMappingStatus.FieldState fieldState : fieldMappingStates) {
                            if (fieldState.getGeneratedFieldName().equals(genFormField)) {
                                genFormFieldType = fieldState.getGeneratedFieldType();
                                request.setAttribute("genFormFieldType", fieldState.getGeneratedFieldType());
                                // The selectable values are joined with commas into a single
                                // string for the dialog.
                                request.setAttribute("genFormFieldValues", fieldState.getGeneratedFieldSelectableValuesAsString(","));
                                break;
                            }
                        }

                        // Determine if gen form field is currently mapped or not
                        MappableObvefenField currentMappedField = fga.findMappedObvefenField(dtc, genFormField);
                        // mappedControlType holds the mapped field object itself, or null when
                        // nothing is mapped.
                        request.setAttribute("isMapped", currentMappedField != null);
                        request.setAttribute("mappedControlType", currentMappedField);
                        // This check uses the resolved field type, so an unknown generated field
                        // is checked against TEXT.
                        request.setAttribute("hasMappableControlTypes", fga.hasMappableObvefenFields(dtc, genFormFieldType));
                        
                        // Get the edit mapping dialog form generation mapping as a "source"
                        request.setAttribute(SaxonServlet.SOURCE_ATTR, fgm);
                        // The mapping is again the transform source for the forwarded mapping
                        // dialog.
                        new Redirector(editMappingDialogUrl).forward().handle(path, request, response);
                        
                    } else if ("filter-mapping-fields".equals(action)) {
                        
                        // Get currently entered filter text
                        String filterText = request.getParameter("filterText");
   
                        // Resolves the field type the same way as edit-mapping but sets no request
                        // attributes, because this action answers with JSON.
                        FormGenerationAdapter fga = FormGenerationAdapter.get(fgm);

                        // Get the model from page data
                        String genFormField = request.getParameter("genFormField");
                        List<FormGenerationMappingStatus.FieldState> fieldMappingStates = fga.getMappingStatus().getFieldStates();
                        String genFormFieldType = FormGenerator.FieldType.TEXT.toString();
                        for (FormGenerationMappingStatus.FieldState fieldState : fieldMappingStates) {
                            if (fieldState.getGeneratedFieldName().equals(genFormField)) {
                                genFormFieldType = fieldState.getGeneratedFieldType();
                                break;
                            }
                        }
                        
                        // Get data for json response
                        MappableObvefenField currentMappedField = fga.findMappedObvefenField(dtc, genFormField);
                        // Finds the form or flow fields that are compatible with the type and
                        // match the filter text.
                        SortedSet<MappableObvefenField> mappableObvefenFields = fga.findMappableObvefenFields(dtc, genFormFieldType, filterText);
                        if (currentMappedField != null) {
                            // The current mapping is taken out of the candidate list so it appears
                            // only under currentMappedField. For example, if "Name" is mapped and
                            // the filter matches "Name" and "NameLast", the list holds only
                            // NameLast. Removal depends on the sorted set's ordering matching
                            // equality.
                            mappableObvefenFields.remove(currentMappedField);
                        }
                        
                        // Construct the json result
                        try {
                            JSONObject jData = new JSONObject();
                            // When nothing is mapped, the currentMappedField key is left out of
                            // the reply entirely.
                            if (currentMappedField != null) {
                                jData.put("currentMappedField", currentMappedField.toJsonObject());
                            }
                            JSONArray jMappableFields = new JSONArray();
                            for (MappableObvefenField field : mappableObvefenFields) {
                                jMappableFields.put(field.toJsonObject());
                            }
                            jData.put("mappableFields", jMappableFields);
                            String json = "x=" + jData.toString();
                            response.setContentType("text/json; charset=utf-8");
                            response.getOutputStream().write(json.getBytes("utf-8"));
                        } catch (Exception e) {
                            throw new ServletException(e);
                        }
                        
                    } else {
                        
                        // Any other action in edit mode, or no action at all, gets a 404 response.
                        response.sendError(HttpServletResponse.SC_NOT_FOUND);
                        
                    }
                    
                } else {

                    // Outside edit mode only gen-form produces output. Any other action, or none,
                    // returns without writing a body.
                    String action = request.getParameter("action");

                    if ("gen-form".equals(action)) {

                        // Generate the form
                        FormGenerationAdapter fga = FormGenerationAdapter.get(fgm);
                        // Unlike the edit-mode download, the file name here comes from the
                        // mapping's name, with the same .pdf suffix rule.
                        String fileName = fgm.getName();
                        if(!fileName.endsWith(".pdf") && !fileName.endsWith(".PDF")){
                            fileName = fileName + ".pdf";
                        }
                        response.setContentType(fgm.getTemplateMimeType());
                        response.setHeader("Content-Disposition", "filename="+ fileName);  
                        try {
                            // Fills the template with the field values of the current flow or form
                            // instance and streams the result directly to the response.
                            fga.generateForm(FormGenerationUtil.getEFormFieldsWithValues(i), 
                                response.getOutputStream(), true);
                        } catch (FormGeneratorException e) {
                             // Builds the error text from the exception. A message of "bad" yields
                             // "Error Generating the PDF.  Detailed Error Message is: bad
                             // Possible reasons include: ...". The cause passed on is
                             // e.getCause(), not e itself.
                             String message = e.getMessage();
                             throw new ServletException("Error Generating the PDF.  "+ 
                                  (message != null && message.length() > 0 ? 
                                  "Detailed Error Message is: "+ message : "") + 
                                  "   Possible reasons include:  the PDF was deleted, " +
                                  " the acrofield name is invalid (contains #), etc.",
                                  e.getCause());
                        }
                        
                    }
                    
                }
                
            }
            
        });
        
        
        // The PUT handler covers every edit action that changes the mapping. It only acts when
        // edit=true, and an unrecognised action writes nothing.
        handle("PUT", new Handler() {
            
            public void handle(String path,
                               HttpServletRequest request,
                               HttpServletResponse response) throws ServletException, IOException {
          
                // The user is only needed to locate the cache entries that are cleared after a
                // template upload.
                User user = (User)request.getAttribute("com.galranex.forms.user.User");
                Application app = (Application)request.getAttribute(applicationAttribute); 
                Flow fl= (Flow)request.getAttribute(flowAttribute);
                Form f = (Form)request.getAttribute("form");
                FormGenerationMapping fgm = (FormGenerationMapping)request.getAttribute(generatedFormAttribute);
                DocumentTypeContainer dtc = null;
                String typeId;
                // typeId is the flow's or the form's type id and forms part of the cache key
                // cleared after an upload.
                if (fl != null) {
                    dtc = (DocumentTypeContainer)fl.getType();
                    typeId = fl.getType().getId();
                } else {
                    dtc = (DocumentTypeContainer)f.getType();  
                    typeId = f.getType().getId();
                }
                
                String edit = request.getParameter("edit");
                if ("true".equals(edit)) {
                    
                    String action = request.getParameter("action");

                    if ("edit-gen-form".equals(action)) {
                
                        // The name is required. A null, empty or whitespace-only value sets status
                        // 1 and a message, and leaves the mapping unchanged.
                        String newName = request.getParameter("genFormName");
                        String dontFlattenFields = request.getParameter("genFormDontFlattenFields");
                        
                        if (newName == null || newName.trim().length() == 0) {
                            
                            // Set up attributes to send back status and msg
                            request.setAttribute("status", 1);
                            request.setAttribute("message", "Name is required.");
                            
                        } else {
                            
                            // Set up attributes to send back status and msg
                            request.setAttribute("status", 0);

                            // on .../genform itself: a new generated form of the form or flow
                            if (fgm == null) {
                                // A request without a mapping attribute creates a new mapping with
                                // a fresh UUID and adds it to the owner type. This needs the type
                                // to implement FormGenerationContainer. The new id is passed back
                                // as genFormId.
                                fgm = com.galranex.forms.document.mapping.MappingFactory.eINSTANCE.createFormGenerationMapping();
                                fgm.setId(com.galranex.util.UUIDGenerator.generateUUID());
                                ((FormGenerationContainer) dtc).getFormGenerationMappings().add(fgm);
                                request.setAttribute("genFormId", fgm.getId());
                            }
                            // Update generated form
                            if (fgm != null) {
                                // The name is stored untrimmed, exactly as sent.
                                fgm.setName(newName);
                                // Flattening stays on unless the "don't flatten" checkbox is sent
                                // as "on" in any case. An absent value gives true, and "on" or
                                // "ON" gives false.
                                fgm.setFlattenFields(dontFlattenFields== null || !"on".equalsIgnoreCase(dontFlattenFields));
                            } else {
                                request.setAttribute("status", 1);
                                request.setAttribute("message", "Generated form not found.");
                            }
                            
                        }

                        // The status page is forwarded to on both success and error. It reads the
                        // status, message and genFormId attributes.
                        new Redirector(genFormResponseUrl).forward().handle(path, request, response);
                        
                    } else if ("put-mapping".equals(action)) {

                        // Builds a new field mapping from the parameters and collects at most one
                        // error message. Whatever the outcome, the reply is always JSON.
                        FormFieldMapping ffm = new FormFieldMappingImpl();
                        ffm.setGenFormField(request.getParameter("genFormField"));

                        boolean error = false;
                        String errMsg = "";
                        String mappedFieldName = "";

                        // The control is looked up by the eFormField id in the form or flow type.
                        // If neither f nor fl is set, ct stays null and the binding check below
                        // throws a NullPointerException.
                        ControlType ct = null;
                        String ctId = request.getParameter("eFormField");
                        if(f != null){
                            FormType ft = f.getType();
                            ControlType rct = ft.getRootControlType();
                            // The lookup uses the same last persisted root that getPdfFields uses.
                            // The ids stored here then resolve to control types when the field
                            // list is rebuilt.
                            if(ft.getLastPersistedFormType() != null){
                                // use the last persisted form type when the form is being redone
                                rct = ft.getLastPersistedFormType().getRootControlType();
                            }
                            ct = FormsUtil.getControlTypeForId(rct, ctId);
                        }else if(fl != null){
                            ct = FlowsUtil.getControlTypeForId(fl.getType(), ctId);        
                        }
                        NodeType nt = null;
                        // Only a control bound to a node type can be mapped. The mapping stores
                        // the node type's id, while the reply echoes the control's id as mappedId.
                        // An unbound control leaves mappedFieldName empty and flags an error.
                        if ((ct.getBindingType() != null) && (ct.getBindingType().getNodeType() != null)) {
                            nt = (NodeType)ct.getBindingType().getNodeType();   
                            mappedFieldName = nt.getName();
                            ffm.setEFormDataField(nt.getId());
                        } else {
                            error = true;
                            errMsg = "Incorrect Mapping, control type not bound to node.";
                                     
                        }


                        String mappedAttribute = request.getParameter("mappedAttribute");
                        // A mapped attribute extends the display name. For node "address", an
                        // attribute other than NONE or OPTION gives "address." plus that
                        // attribute. NONE or OPTION with value "yes" gives "address.yes".
                        if (mappedAttribute != null && mappedAttribute.length() > 0) {
                            ffm.setMappedAttribute(MappedFieldAttributeType.get(mappedAttribute));
                            ffm.setMappedAttributeValue(request.getParameter("mappedAttributeValue"));
                            if (ffm.getMappedAttribute() != MappedFieldAttributeType.NONE && ffm.getMappedAttribute() != MappedFieldAttributeType.OPTION) {
                                mappedFieldName = mappedFieldName + "." + ffm.getMappedAttribute();
                            } else if (ffm.getMappedAttributeValue() != null && ffm.getMappedAttributeValue().length() > 0) {
                                mappedFieldName = mappedFieldName + "." + ffm.getMappedAttributeValue();
                            }
                        }
                        
                        // The index defaults to 1. A missing parameter also lands in the catch,
                        // because Integer.valueOf(null) throws NumberFormatException. Values of
                        // zero or below are stored but flagged. Since errMsg is overwritten, an
                        // index error replaces an earlier binding error message.
                        Integer mappedIndex= new Integer(1);
                        try {
                            mappedIndex = Integer.valueOf(request.getParameter("mappedIndex"));
                            if (mappedIndex <= 0) {
                                error = true;
                                errMsg = "Incorrect Mapping, invalid mappedIndex (<=0).";
                            } 
                            ffm.setMappedIndex(mappedIndex);                
                        } catch (NumberFormatException e) {
                            ffm.setMappedIndex(1);
                            error = true;
                            errMsg = "Incorrect Mapping, invalid mappedIndex.";
                                
                        }

                        // Put the mapping 
                        if(!error){
                            try {
                                FormGenerationAdapter.get(fgm).setMapping(dtc, ffm);
                            } catch (FormGeneratorException e) {
                                e.printStackTrace();
                                error = true;
                                errMsg = e.getMessage();
                            }
                        }
                        
                        // Construct the json result
                        try {
                            // The reply echoes the submitted values even on error. Because
                            // org.json drops a key whose value is null, the mappedAttribute and
                            // mappedAttributeValue keys are missing when those parameters were not
                            // sent.
                            JSONObject jData = new JSONObject();
                            jData.put("error", error);
                            jData.put("errMsg", errMsg);
                            jData.put("mappedName", mappedFieldName);
                            jData.put("mappedId", ctId);
                            jData.put("mappedAttribute", mappedAttribute);
                            jData.put("mappedAttributeValue", ffm.getMappedAttributeValue());
                            jData.put("mappedIndex", mappedIndex);
                            String json = "x=" + jData.toString();
                            response.setContentType("text/json; charset=utf-8");
                            response.getOutputStream().write(json.getBytes("utf-8"));
                        } catch (Exception e) {
                            throw new ServletException(e);
                        }
                        
                    } else if ("clear-mapping".equals(action)) {

                        // Clear the mapping 
                        String genFormField = request.getParameter("genFormField");
                        // Removes the mapping for one generated field. The reply always reports
                        // success, and exceptions from the adapter propagate to the caller.
                        FormGenerationAdapter.get(fgm).clearMapping(dtc, genFormField);
                                 
                        // Construct the json result
                        try {
                            JSONObject jData = new JSONObject();
                            jData.put("error", false);
                            jData.put("errMsg", "");
                            String json = "x=" + jData.toString();
                            response.setContentType("text/json; charset=utf-8");
                            response.getOutputStream().write(json.getBytes("utf-8"));
                        } catch (Exception e) {
                            throw new ServletException(e);
                        }
                        
                    } else if ("clear-all-mappings".equals(action)) {
                        
                        // Set the mapping to an empty list 
                        FormGenerationAdapter.get(fgm).setMappings(dtc, new ArrayList<FormFieldMapping>(0));

                        response.setContentType("text/json; charset=utf-8");
                        String page = request.getParameter("pageNumber");
                        int pageNumber = Integer.valueOf(page).intValue();
                        getPdfFields(dtc, fgm, pageNumber, response.getOutputStream());
                        
                    } else if ("edit-precondition".equals(action)) {
                        
                        // The state parameter carries the editor's JSON. When it is missing or
                        // empty, the request is logged and ends with an empty response.
                        String stateParameter = request.getParameter("state");
                        if (stateParameter == null || stateParameter.length() == 0) {
                            LOGGER.warn("Null state parameter for request : " + request.getRequestURI());
                            return;
                        }
                        
                        try {
                            JSONObject state = new JSONObject(stateParameter);

                            // Set attributes to ensure this ajax returns data in the "state" parameter
                            state.put("preconditionItemId", fgm.getId());

                            // Special Logic to prevent or allow editing of a precondition as code
                            String preConditionCode = state.optString("e-precondition");
                            // optString returns "" for a missing key, so this branch runs only
                            // when precondition text was sent. Text made only of spaces also
                            // counts as present here.
                            if (preConditionCode != null && preConditionCode.length() > 0) {
                                
                                RuleType oldRt = fgm.getPrecondition();
                                // Non-empty text always creates a new precondition rule. Code edit
                                // mode comes from e-preconditionCodeEditMode and is false when
                                // that value is absent or empty. Outside code mode the previous
                                // rule's dsl is carried over.
                                RuleType rt = RuleProcessor.INSTANCE.makePrecondition(preConditionCode, "PDF_Form_Generation");
                                String ss = state.optString("e-preconditionCodeEditMode");
                                boolean codeEditMode = (ss != null && ss.length() > 0 ? Boolean.valueOf(ss).booleanValue() : false);
                                rt.setCodeEditMode(codeEditMode);
                                
                                // Keep the previous "dsl" when not editing as code
                                if (!codeEditMode && oldRt != null)
                                    rt.setDsl(oldRt.getDsl());

                                // Update generated form precondition
                                fgm.setPrecondition(rt);
                                
                                // Validate the precondition before sending the json back
                                RuleValidator.RuleValidationResults ruleValidationResults = RuleValidator.validatePrecondition(rt.getId(), preConditionCode, (fl != null ? fl : f));
                                // The new rule is validated against the flow or the form and the
                                // results are returned, but the rule is stored whether or not it
                                // is valid.
                                state.put("preconditionValidation", ruleValidationResults.toJsonObject());
                                
                            } else {
                                
                                // Special Logic to prevent or allow editing of a precondition as code
                                boolean del = "true".equals(state.optString("e-precondition-del")) || (state.has("e-precondition") && preConditionCode != null && preConditionCode.trim().length() == 0);
                                // In this branch the text is empty, so deletion is requested by
                                // e-precondition-del "true" or by sending e-precondition as "". In
                                // code edit mode a missing rule is created empty, and a deletion
                                // clears its rule and statement.
                                RuleType rt = fgm.getPrecondition();
                                String s = state.optString("e-preconditionCodeEditMode");
                                // Boolean.valueOf treats anything other than "true", ignoring
                                // case, as false. Outside code mode only the flag on an existing
                                // rule is turned off, and the deletion request has no effect
                                // there.
                                if (s != null && s.length() > 0 && Boolean.valueOf(s)) {
                                    if (rt == null) {
                                        rt = RuleProcessor.INSTANCE.makePrecondition("", "PDF_Form_Generation");
                                    }
                                    
                                    rt.setCodeEditMode(true);
                                    if (del) {
                                        rt.setRule(null);
                                        rt.setStatement(null);
                                    }
                                    
                                    // Always set back to null in case we are in code edit mode
                                    rt.setDsl(null);

                                    fgm.setPrecondition(rt);
                                    
                                    // The stored rule text is returned under e-precondition so the
                                    // code editor shows what is kept.
                                    if (rt.getRule() != null)
                                        state.put("e-precondition", rt.getRule());
                                    
                                } else {
                                    
                                    if (rt != null) {
                                        rt.setCodeEditMode(false);
                                        // leave rt.rule and rt.dsl as is
                                    }
                                    
                                }
                                
                                // Report the precondition as valid
                                state.put("preconditionValidation", new JSONObject().put("status", "success"));
                                
                            }
                            
                            // Construct the json result
                            String json = "x=" + state.toString();
                            // The reply is the updated state with the "x=" prefix. A malformed
                            // state string ends as a ServletException.
                            response.setContentType("text/json; charset=utf-8");
                            response.getOutputStream().write(json.getBytes("utf-8"));
                            
                        } catch (JSONException e) {
                            throw new ServletException(e);
                        }
                        
                    } else if ("upload-template".equals(action) && 
                               (request.getContentType().startsWith("multipart/form-data") ||
                                request.getContentType().startsWith("application/x-www-form-urlencoded"))) {

                        // This branch runs only for multipart or URL-encoded bodies. A status of 0
                        // means success to the forwarded status page, and 1 means an error with a
                        // message.
                        boolean foundUploadFile = false;
                        String fileName = null;
                        InputStream is = null;

                        // Set up attributes to send back status and msg
                        request.setAttribute("status", 0);

                        // Each file item's name is cut after its last "/" or "\\", and its base
                        // name is made a valid QName while the extension is kept. For example,
                        // "C:\docs\My Form.pdf" becomes the sanitized form of "My Form" plus
                        // ".pdf". A separator or dot at position 0 is left in place.
                        List<FileItem> fileItems = Utilities.parseRequest(request, LOGGER);
                        for (FileItem item : fileItems) {
                            if (!item.isFormField()) { 
                                fileName = item.getName();
                                if (fileName != null && fileName.length() != 0) {
                                    int index = fileName.lastIndexOf("/");
                                    if (index > 0) {
                                         fileName = fileName.substring(index + 1);
                                    }
                                    index = fileName.lastIndexOf("\\");
                                    if (index > 0) {
                                         fileName = fileName.substring(index + 1);
                                    }
                                    int lastIndex = fileName.lastIndexOf('.');
                                    if (lastIndex > 0) {
                                        String extension = fileName.substring(lastIndex);
                                        fileName = FormsUtil.toValidQName(fileName.substring(0, lastIndex));
                                        fileName = fileName + extension;
                                    }
                                    // When several files are sent, each earlier stream is closed
                                    // and only the last file's name and stream are kept.
                                    if (is != null) {
                                        is.close();
                                    }
                                    is = item.getInputStream();
                                
                                    if (is != null) {
                                        foundUploadFile = true;
                                    }
                                }
                            }
                        }

                        // Set up attributes to send back status and msg
                        request.setAttribute("status", 0);
                            
                        // Upload the pdf form based on new content
                        if (fgm != null) {
                            if (!foundUploadFile) {
                                request.setAttribute("status", 1);
                                request.setAttribute("message", "An upload file is required.");
                            } else {
                                try {
                                    // Stores the new template, then clears every cached page info
                                    // and image entry for this mapping under the temp root. Later
                                    // GETs then rebuild them from the new file. The stream is
                                    // closed whether storing succeeds or fails.
                                    FormGenerationAdapter.get(fgm).setTemplate(dtc, fileName, is);

                                    // New file, so clear any cache data that relies on the old file
                                    String cachePath =  CacheUtil.getTempFile("/").getAbsolutePath();
                                    CacheUtil.clearPdfMappingResourceCache(cachePath, user, app, typeId, fgm);
                                } catch (FormGeneratorException e) {
                                    request.setAttribute("status", 1);
                                    request.setAttribute("message", e.getMessage());
                                } finally {
                                    is.close();
                                }
                            }
                        } else {
                            // Without a mapping the upload is refused, and any opened stream is
                            // closed before reporting the error.
                            if (is != null) {
                                is.close();
                            }
                            request.setAttribute("status", 1);
                            request.setAttribute("message", "Generated form not found.");
                        }

                        // The status page is forwarded to on every outcome of the upload.
                        new Redirector(genFormResponseUrl).forward().handle(path, request, response);
                        
                    }
                    
                }
                
            }
            
        });

        
        // The DELETE handler removes the mapping only when edit=true, then redirects the browser
        // back to the owner's editor.
        handle("DELETE", new Handler() {
            
            public void handle(String path,
                               HttpServletRequest request,
                               HttpServletResponse response) throws ServletException, IOException {
                             
                User user = (User)request.getAttribute("com.galranex.forms.user.User");
                Application app = (Application)request.getAttribute(applicationAttribute); 
                Form f = (Form)request.getAttribute("form");
                Flow fl = (Flow)request.getAttribute(flowAttribute);
                
                FormGenerationContainer fgc = null;
                String id;
                String typeId;
                if (fl != null) {
                    fgc = (FormGenerationContainer)fl.getType();
                    id = fl.getId();
                    typeId = fl.getType().getId();
                } else {
                    fgc = (FormGenerationContainer)f.getType();
                    // For a form, the redirect id and the cache type id are both the form type's
                    // id. For a flow, the redirect uses the flow instance's id.
                    id = f.getType().getId();
                    typeId = id;
                }
                FormGenerationMapping fgm = (FormGenerationMapping)request.getAttribute(generatedFormAttribute);
                
                String edit = request.getParameter("edit");
                if ("true".equals(edit)) {
                
                    // Remove all assets contained in the fgm
                    for (Asset asset : fgm.getAssets()) {
                        // The mapping's assets are detached first, while the mapping is still
                        // attached to its owner.
                        Utilities.removeChildAsset(asset, fgm);
                    }
                    
                    // Now remove the fgm
                    fgc.getFormGenerationMappings().remove(fgm);
                    
                    // Clear any cache data that relies on the old fgm
                    String cachePath =  CacheUtil.getTempFile("/").getAbsolutePath();
                    // Clears the cached page info and images keyed on the deleted mapping.
                    CacheUtil.clearPdfMappingResourceCache(cachePath, user, app, typeId, fgm);
                    
                    // Set the roles attribute on the request
                    RoleFactoryResource.setRolesAttribute(request);
                    
                    // Finally redirect to the flow/form this generated form was deleted from
                    response.setHeader("Cache-control", "no-cache");
                    // The relative redirect goes up two path levels to the owning form or flow,
                    // opened in edit mode. The no-cache header is set first so the browser reloads
                    // that page.
                    new Redirector("../../" + id + "?edit=true")
                        .redirect().handle(path, request, response);
                    
                    // Removes the transform source attribute after the redirect has been issued.
                    request.removeAttribute(SaxonServlet.SOURCE_ATTR);
                    
                }
                
            }
            
        });

    }
    
    
    /**
     * Writes a prefixed JSON array with one entry per form field on the given page. Each entry is
     * the field's own JSON plus isMapped and, when mapped, mappedId, mappedName and mapError. The
     * field's name is matched against the mapping's generated field names.
     */
    private void getPdfFields(DocumentTypeContainer dtc,
                              FormGenerationMapping fgm,
                              int pageNumber,
                              OutputStream out) throws ServletException, IOException {
        
        FormGenerationAdapter fga = FormGenerationAdapter.get(fgm);
        
        // Get the pdf data for use when finding acro fields
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        fga.writeTemplateFile(baos);
        byte[] pdfData = baos.toByteArray();
        
        // Get field mappings if any
        List<FormFieldMapping> existingMappings = fgm.getFormFieldMappings();
        // Mappings are indexed by generated field name. If two mappings share a name, the later
        // one in the list wins.
        Map<String, FormFieldMapping> fieldMap = new HashMap<String, FormFieldMapping>(existingMappings.size());
        for (FormFieldMapping ffm : existingMappings) {
            fieldMap.put(ffm.getGenFormField(), ffm);
        }
        
        DocumentTypeContainer d = dtc;
        // A form being redone is resolved against its last persisted type, matching the control
        // lookup in put-mapping.
        if(dtc instanceof FormType && ((FormType)dtc).getLastPersistedFormType() != null){
        	// use the last persisted form type when the form is being redone
        	d = ((FormType)dtc).getLastPersistedFormType();
        }
		// Maps each data field id to the control types bound to it. This is how a stored mapping
		// is turned back into a control and a display name.
		Map<String, Set<ControlType>> etToControlTypeMap = FormGenerationAdapter.getElementTypeControlTypeMappingForFormOrFlowType(d);
        
        // Get fields from pdf and include mapping info if present
        try {
            Set<PdfFormFieldDescriptor> fields = getPdfUtil().getPdfPageFormFields(new ByteArrayInputStream(pdfData), pageNumber);
            JSONArray jFields = new JSONArray();
            for (PdfFormFieldDescriptor field : fields) {
                JSONObject jField = field.toJSONObject();

                // Use name to determine of the generated form field has a mapping
                if (fieldMap.containsKey(field.getName())) {
                    FormFieldMapping ffm = fieldMap.get(field.getName());

                    jField.put("isMapped", true);
                    // mapError starts as true and is replaced by the adapter's verdict only when
                    // the mapped data field id resolves to at least one control. A mapping whose
                    // id is null or unknown is reported as mapped, in error, with an empty
                    // mappedName.
                    jField.put("mapError", true);
                    jField.put("mappedId", ffm.getEFormDataField());
                    String mappedName = "";

                    // Put in the name of the mapped field if can be found
                    if (ffm.getEFormDataField() != null) {
                        Set<ControlType> cts = etToControlTypeMap.get(ffm.getEFormDataField());
                        if (cts != null && !cts.isEmpty()) {
                            // Only the first control in the set is checked and named. When several
                            // controls share one data field, which one comes first depends on the
                            // set's iteration order.
                            ControlType ct = cts.iterator().next();
                            jField.put("mapError", fga.isFieldMappingInError(ffm,ct));
                            mappedName = ((NodeType)cts.iterator().next().getBindingType().getNodeType()).getName();
                            if (ffm.getMappedAttribute() != MappedFieldAttributeType.NONE && ffm.getMappedAttribute() != MappedFieldAttributeType.OPTION) {
                                // The suffix rule is the same as in put-mapping: an attribute
                                // other than NONE or OPTION, or else a non-empty option value, is
                                // appended after a dot.
                                mappedName = mappedName + "." + ffm.getMappedAttribute();
                            } else if (ffm.getMappedAttributeValue() != null && ffm.getMappedAttributeValue().length() > 0) {
                                mappedName = mappedName + "." + ffm.getMappedAttributeValue();
                            }
                        }
                    }
                    jField.put("mappedName", mappedName);
                    
                } else {
                    jField.put("isMapped", false);
                    
                }
                
                jFields.put(jField);
            }
                                            
            // Construct the json result
            String json = "x=" + jFields.toString();
            out.write(json.getBytes("utf-8"));
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }
    
}
