/*
 * Handles one schema wrapper of an application. GET exposes the root XSD file name, then forwards
 * to the update page when edit=true or reuses GlobalSchemaResource.doDownloadSchema. POST with
 * edit=true runs GlobalSchemaResource.doUpdateSchema in a persister transaction, rejects a new
 * wrapper that shares no element name with the old one, adds the new wrapper and removes the old,
 * then redirects or forwards back with errors. DELETE refuses while any type uses the wrapper and
 * otherwise removes it and redirects to the schema list.
 */
package com.obvefen.xsd;

import com.obvefen.locale.ObvefenLocaleResolver;
import com.obvefen.locale.ObvefenStrings;
import com.obvefen.security.Subject;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.NamedNode;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.ResourceBean;
import com.galranex.forms.core.Type;
import com.galranex.forms.document.type.xsdtype.XSDSchemaType;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.storage.SchemaWrapper;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.SchemaContainer;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.xsd.util.SchemaService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.saxon.om.ListIterator;
import net.sf.saxon.value.TextFragmentValue;

import org.eclipse.xsd.XSDElementDeclaration;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Downloads, updates and removes a schema wrapper of an application.
 * 
 */
public class SchemaWrapperResource extends ResourceBean {

  /**
   * Used in POST to analyze the application against the old and new wrappers.
   */
  @Autowired
  private SchemaService schemaService;
  
  /**
   * Used to remove the replaced wrapper in POST and the deleted wrapper in DELETE.
   */
  @Autowired
  private FormsService formsService;
  
  /**
   * updateSchemaUrl is the forward target both for the edit form and for a failed update.
   */
  public SchemaWrapperResource(final String updateSchemaUrl) {
    handle("GET", new Handler() {
      @Override
      public void handle(final String path, final HttpServletRequest request,
          final HttpServletResponse response) throws ServletException, IOException {
        String edit = request.getParameter("edit");
        SchemaWrapper sw = (SchemaWrapper) request.getAttribute("com.galranex.forms.storage.SchemaWrapper");
        // Set before choosing a branch, so the attribute is present for the forwarded edit page as
        // well as the download.
        if (sw != null && sw.getRootSchemaType() != null)
          request.setAttribute("rootXSDFile", sw.getRootSchemaType().getOrigFileName());
        if ("true".equals(edit)) {
          new Redirector(updateSchemaUrl).forward().handle(path, request, response);
        } else {
          GlobalSchemaResource.doDownloadSchema(request, response);
        }
      }
    });

    handle("POST", new Handler() {
      @Override
      public void handle(final String path, final HttpServletRequest request,
          final HttpServletResponse response) throws ServletException, IOException {
        String edit = request.getParameter("edit");
        if ("true".equals(edit)) {
            
          final Subject subject = AuthUtil.getCurrentSubject(request);
          final Tenant t = (Tenant) request.getAttribute("com.galranex.forms.user.Tenant");
          final User user = (User) request.getAttribute("com.galranex.forms.user.User");
          final Application app = (Application) request.getAttribute("com.galranex.forms.user.Application");
          // The application is the container the update is saved into and the new wrapper is added
          // to.
          final SchemaContainer sc = app;
          final SchemaWrapper swOld = 
              (SchemaWrapper) request.getAttribute("com.galranex.forms.storage.SchemaWrapper");
          // Relative redirect target; an application id of 42 gives "../../../app/42/schema".
          final String schemaPath = "../../../app/" + app.getId() + "/schema";
          
          // Running the update, add, analysis and removal in one transaction means an exception
          // from any step propagates out of call rather than returning a wrapper.
          SchemaWrapper created = PersisterManager.getPersister().doInTransaction
          (new Callable<SchemaWrapper>() {
            @Override
            public SchemaWrapper call() throws Exception {
              SchemaWrapper swNew = GlobalSchemaResource.doUpdateSchema(path, request, response,
                  t, sc, swOld, user.getId(), schemaPath);
              
              // make sure the previous and current schemas have at least one element name in common
              if (swNew != null && ! analyzeSchemasBeforeUpdate(swOld, swNew)) {
                // Clearing swNew and setting the message makes the handler below forward back to
                // the update page.
                swNew = null;
                List<TextFragmentValue> errors = new ArrayList<TextFragmentValue> (1);
                errors.add(new TextFragmentValue
                    (ObvefenStrings.get(206712), null));
                request.setAttribute("messages-error", new ListIterator(errors));
              }
              
              // swNew equals swOld after a metadata-only edit, which was already saved, so nothing
              // is added or removed.
              if (swNew != null && swNew != swOld) {
                FormsService.addSchema(sc, swNew);
                try {
                  schemaService.analyzeApplication(subject, app, swOld, swNew);
                } finally {
                  // The old wrapper is removed even if the analysis throws; the exception still
                  // leaves call afterwards.
                  formsService.removeSchema(app, swOld);
                }
              }
              return swNew;
            }
          });
          if (created != null) {
            response.sendRedirect(schemaPath);
          } else {
            // A null result with no error attribute comes from Cancel or a request that is not
            // multipart, and both go back to the list.
            if (request.getAttribute("messages-error") == null) {
              // Cancel was pressed
              response.sendRedirect(schemaPath);
            } else {
              new Redirector(updateSchemaUrl).forward().handle(path,
                  request, response);
            }
          }
        } else {
          // POST is only meaningful as an edit submission; anything else is rejected as a server
          // error.
          throw new ServletException("panic: .../schema/{schema.id} POST requires edit=true. We should not get here.");
        }
      }
    });
 
    handle("DELETE", new Handler() {
      @Override
      public void handle(String path, HttpServletRequest request,
          HttpServletResponse response) throws ServletException, IOException {

        Application sc = (Application) request.getAttribute("com.galranex.forms.user.Application");
        SchemaWrapper schemaWrapper = (SchemaWrapper) request.getAttribute("com.galranex.forms.storage.SchemaWrapper");

        List<Type> types = SchemaService.findTypesUsingSchemaWrapper
          (sc, schemaWrapper);
        
        // A wrapper still used by any type is not removed; instead an error page lists the using
        // types and links back to the schema list.
        if (!types.isEmpty()) {
          String locale = request.getParameter("locale");
          request.setAttribute("message-error", 
              ObvefenLocaleResolver.translate
              (locale, ObvefenStrings.get(206713)));  
          StringBuilder sb = new StringBuilder();
          for (Type t : types) {
            sb.append(((NamedNode)t).getName());
            sb.append(", ");
          }
          // The list is non-empty here, so dropping the last two characters only strips the
          // trailing ", ": types A and B give "A, B, " and then "A, B".
          request.setAttribute("message-error-detail", sb.substring(0, sb.length() - 2));
          request.setAttribute("continueUrl", "../schema?locale=" + locale);
          new Redirector("/WEB-INF/xsl/core/messageerror.xsl").forward()
              .handle(path, request, response);
        } else {
          for (Type t : types) {
            if (t instanceof FormType) {
              FormType ft = (FormType) t;
              ft.setVersion(ft.getVersion() + 1);
            } else {
              FlowType ft = (FlowType) t;
              ft.setVersion(ft.getVersion() + 1);
            }
            t.setLoadError(1);
            t.setLoadErrorDetail("An XML schema used in this form could not be loaded. " +
            		"It may have been deleted.");
            t.setErrCode(3);
          }
          try {
            // Removal failures are wrapped in ServletException, and the redirect happens only
            // after a successful removal.
            formsService.removeSchema(sc, schemaWrapper);
            response.sendRedirect("../schema");
          } catch (Exception e) {
            throw new ServletException("Could not remove exception", e);
          }
        }
      }
    });
  }
  
  /**
   * Collects the distinct element declaration names of every schema type in each wrapper and
   * reports whether at least one old name appears among the new ones. Example: old {order, item}
   * and new {item, invoice} give true; new {invoice} gives false. An old wrapper with no element
   * declarations always gives false.
   */
  private boolean analyzeSchemasBeforeUpdate (SchemaWrapper swOld, SchemaWrapper swNew) {
    List<String> oldNames = new ArrayList<String> ();
    for (XSDSchemaType xst: swOld.getSchemaType())
      for (XSDElementDeclaration xed: xst.getSchema().getElementDeclarations()) {
        if (!oldNames.contains(xed.getName())) {
          oldNames.add(xed.getName());
        }
      }

    List<String> newNames = new ArrayList<String> ();
    for (XSDSchemaType xst: swNew.getSchemaType())
      for (XSDElementDeclaration xed: xst.getSchema().getElementDeclarations())
        if (!newNames.contains(xed.getName()))
          newNames.add(xed.getName());

    boolean looksLikeAValidUpdate = false;

    // The scan stops at the first shared name, since one match is enough to accept the update.
    for (String name: oldNames) {
      if (newNames.contains(name)) {
        looksLikeAValidUpdate = true;
        break;
      }
    }

    return looksLikeAValidUpdate;
  }
}
