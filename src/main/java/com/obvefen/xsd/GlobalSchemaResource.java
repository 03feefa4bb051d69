/*
 * Serves a schema wrapper over HTTP: a GET either forwards to an edit template when edit=true or
 * streams the wrapper as a download, and POST and DELETE throw UnsupportedOperationException. The
 * static doDownloadSchema and doUpdateSchema are also called by other resources. doDownloadSchema
 * reads the SchemaWrapper stored earlier as a request attribute and sends raw PDF bytes when its
 * first schema type is a PDF schema, otherwise a zip written by the persister's downloader.
 * doUpdateSchema parses a multipart form, then either saves metadata edits on the existing wrapper
 * or reads an uploaded file into a new one, reporting failures through the "messages-error"
 * request attribute.
 */
package com.obvefen.xsd;

import com.obvefen.forms.pdf.PdfSchemaGenerator;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.document.type.xsdtype.XSDSchemaType;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.storage.SchemaWrapper;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.SchemaContainer;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.util.FormsUtil;
import com.galranex.util.UUIDGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.saxon.om.ListIterator;
import net.sf.saxon.value.TextFragmentValue;

import org.apache.commons.fileupload.FileItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The POST methods does not implement exposing globals at this time.
 * 
 */
public class GlobalSchemaResource extends Resource {

  /**
   * Passed to Utilities.parseRequest so multipart parsing problems are logged under this name.
   */
  @SuppressWarnings("hiding")
  private static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.forms.web.GlobalSchemaResource");
  
  public GlobalSchemaResource(final String templateUrl) {
    handle("GET", new Handler() {
      @Override
      public void handle(String path, HttpServletRequest request,
          HttpServletResponse response) throws ServletException, IOException {
        String edit = request.getParameter("edit");
        // The constant-first comparison treats a missing edit parameter as a download request.
        if ("true".equals(edit)) {
          new Redirector(templateUrl).forward().handle(path, request, response);
        } else {
          doDownloadSchema(request, response);
        }
      }
    });

    handle("POST", new Handler() {
      @Override
      public void handle(String path, HttpServletRequest request,
          HttpServletResponse response) throws ServletException, IOException {
        throw new UnsupportedOperationException("Global schemas are not supported. How did we get here?");
      }
    });

    handle("DELETE", new Handler() {
      @Override
      public void handle(String path, HttpServletRequest request,
          HttpServletResponse response) throws ServletException, IOException {
        throw new UnsupportedOperationException("Global schemas are not supported. How did we get here?");
      }
    });
  }
  
  /**
   * Requires the request attribute to hold a SchemaWrapper whose schema type list has at least one
   * entry, since get(0) fails on an empty list.
   */
  public static void doDownloadSchema(HttpServletRequest request,
      HttpServletResponse response) throws IOException {

    SchemaWrapper sw = (SchemaWrapper) request
        .getAttribute("com.galranex.forms.storage.SchemaWrapper");
    XSDSchemaType xsdType = sw.getSchemaType().get(0);
    
    // Only the first schema type decides the format; any further types are ignored in the PDF
    // case.
    if (xsdType != null && PdfSchemaGenerator.isPdfSchema(xsdType.getSchema())) {
      response.setContentType("application/pdf");
      byte [] pdfContent = PdfSchemaGenerator.getPdfContent(
          xsdType.getSchema().getElementDeclarations().get (0));
      // A null result is sent as a zero-length PDF body rather than failing the request.
      if (pdfContent == null) pdfContent = new byte[0];
      response.setContentLength(pdfContent.length);
      response.getOutputStream().write(pdfContent);
    } else {
      // fall back to the root schema's original file name when the metadata has none
      String name = sw.getMetadata().getFileName();
      if (name == null && sw.getRootSchemaType() != null)
        name = sw.getRootSchemaType().getOrigFileName();
      if (name == null) // something wrong but better than no file name.
        name = UUIDGenerator.generateUUID(); 
        
      // Only the part before the last dot is made a valid QName and the extension is kept; the
      // check is > 0, so a name that starts with its only dot is left unsplit.
      if (name.lastIndexOf('.') > 0) {
        name = FormsUtil.toValidQName(name.substring(0, name.lastIndexOf('.'))) +
        		name.substring(name.lastIndexOf('.'));
      }
      // Example: "orders.xsd" becomes "orders" here and, if toValidQName leaves it as it is,
      // "orders_schema.zip" below; replace removes every ".xsd", so "a.xsd.xsd" becomes "a".
      if (name.endsWith(".xsd")) {
        name = name.replace(".xsd", "");
      }
      // A name already ending in ".zip" is sent unchanged; every other name gets the "_schema.zip"
      // suffix.
      if (!name.endsWith(".zip")) {
        name = FormsUtil.toValidQName(name) + "_schema.zip";
      }
  
      response.setContentType("application/zip");
      response.setHeader("Content-Disposition", "attachment; filename=" + name);
      // The zip is written straight to the response stream, so the headers above must be set
      // first.
      PersisterManager.getPersister().getDownloader().downloadSchema(sw, response.getOutputStream());
    }
  }

  /**
   * Updates a schema wrapper from a multipart request. Returns null when the
   * update was cancelled or failed, in which case errors are set on the request.
   */
  public static SchemaWrapper doUpdateSchema(String path, HttpServletRequest request,
      HttpServletResponse response, Tenant t, SchemaContainer sc, SchemaWrapper swOld, String creator, String schemasHomePath) throws ServletException,
      IOException {
    
    // Expects a Content-Type header; a request that is not multipart returns null without setting
    // "messages-error", which callers read the same way as Cancel.
    if (request.getContentType().startsWith("multipart/form-data")) {
    
      InputStream is = null;
      String fileName = null, schemaName = null, schemaDescription = null, origFileName = null, rootXSDFileName = null;
      
      List<FileItem> fileItems = Utilities.parseRequest(request, LOGGER);
      for (FileItem item : fileItems) {
        if ("schema-file".equals(item.getFieldName())) {
          // When several schema-file fields arrive, the earlier stream is closed and the last file
          // wins.
          if (is != null)
            is.close();
          is = item.getInputStream();
          fileName = item.getName();
          origFileName = item.getName();
        } else if ("schema-name".equals(item.getFieldName())) {
          schemaName = item.getString("utf-8");
        } else if ("schema-desc".equals(item.getFieldName())) {
          schemaDescription = item.getString("utf-8");
        } else if ("schema-root".equals(item.getFieldName())) {
          rootXSDFileName = item.getString("utf-8");
        } else if ("action".equals(item.getFieldName())) {
          String action = item.getString("utf-8");
          // Cancel clears earlier errors and returns at once, so form fields after the action
          // field are never read.
          if ("Cancel".equals(action)) {
            request.removeAttribute("messages-error");
            return null;
          }
          // Any action other than Cancel or Update is reported as an error and nothing is saved.
          if (! "Update".equals(action)) {
            List<TextFragmentValue> errors = new ArrayList<TextFragmentValue>(1);
            errors.add(new TextFragmentValue("Invalid action " + action + " (expected Update)", null));
            request.setAttribute("messages-error", new ListIterator(errors));
            return null;
          }
        }
      }
     if (rootXSDFileName != null)
       rootXSDFileName = rootXSDFileName.trim();
    
      // No file, or an empty one, means a metadata-only edit: empty name or description fields
      // keep the stored values, and the same swOld instance is saved and returned, which callers
      // use to tell this case apart.
      if (is == null || is.available() <= 0) {  
        if (schemaName != null && schemaName.length() > 0)  { 
          if (!schemaName.equals(swOld.getMetadata().getName()))
            swOld.getMetadata().setName(schemaName);        
        }
        if (schemaDescription != null && schemaDescription.length() > 0) {
          if (!schemaDescription.equals(swOld.getMetadata().getDescription()))
            swOld.getMetadata().setDescription(schemaDescription);        
        }
        if (is != null)
          is.close();
        PersisterManager.getPersister().save(sc, swOld);
        return swOld;
      } 
  
      // For a new upload, blank name or description fields inherit the old wrapper's values.
      if (schemaName == null || schemaName.length() == 0)
        schemaName = swOld.getMetadata().getName();
      if (schemaDescription == null || schemaDescription.length() == 0)
        schemaDescription = swOld.getMetadata().getDescription();
      
      List<String> strErrors = new ArrayList<String>(1);
      SchemaWrapper swNew = GlobalSchemaFactoryResource.doReadSchemasIntoWrapper (t, creator,
          is, fileName, schemaName, schemaDescription, origFileName, rootXSDFileName, strErrors);
      // Any collected message counts as failure, whatever doReadSchemasIntoWrapper returned.
      if (!strErrors.isEmpty()) {
        List<TextFragmentValue> errors = new ArrayList<TextFragmentValue>(1);
        for (String strError: strErrors)
          errors.add(new TextFragmentValue(strError, null));
        request.setAttribute("messages-error", new ListIterator(errors));
        return null;
      }
      return swNew;
    }
    return null;
  }
  
}
