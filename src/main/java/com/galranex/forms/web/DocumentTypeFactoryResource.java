/*
 * Handles a POST that adds a new document type to a form, built from an XML schema element
 * declaration. The form, the element and a schema wrapper come from request attributes. The
 * element is rejected with a JSON error if it has no target namespace or if the form type already
 * has a document type in that namespace. Otherwise a document type, a document instance and a
 * binding are created. Service details from the schema are copied onto the type's resource type,
 * and the request is forwarded to the configured URL with the new type as its source.
 */
package com.galranex.forms.web;

import com.obvefen.locale.ObvefenLocaleResolver;
import com.obvefen.locale.ObvefenStrings;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.core.SaxonServlet;
import com.galranex.forms.core.TransactedResourceHandler;
import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.instance.util.DocumentInstantiator;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.document.type.xsdtype.util.DocumentTypeGenerator;
import com.galranex.forms.form.instance.DocumentBinding;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.type.DocumentBindingType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.util.FormTypeUtil;
import com.galranex.forms.storage.SchemaWrapper;
import com.galranex.forms.storage.ServiceInfo;
import com.galranex.forms.util.DocumentsUtil;
import com.galranex.forms.util.FormsUtil;
import com.galranex.util.Initializer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.xsd.XSDElementDeclaration;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentTypeFactoryResource extends Resource
{
    public DocumentTypeFactoryResource(final String formAttribute,
    final String elementAttribute,
    final String newUrl) {

        super();

        this.handle("POST", new TransactedResourceHandler() {
            public void handle(String path, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

                // Any value other than exactly "true" ends in a ServletException instead of an
                // error response.
                String edit = request.getParameter("edit"); //client must pass edit=true
                if ("true".equals(edit)) {
                    Form form = (Form)request.getAttribute(formAttribute);
                    XSDElementDeclaration element = (XSDElementDeclaration)request.getAttribute(elementAttribute);
                    // Both null and empty namespaces are rejected. This check also lets
                    // isDuplicateDocumentType call equals on the namespace without its own null
                    // test.
                    if ((element.getTargetNamespace() == null) || (element.getTargetNamespace().length() == 0)) {
                        sendJSONError(response, form, 294917);
                        return;
                    } else if (isDuplicateDocumentType(element, form)) {
                        sendJSONError(response, form, 294918);
                        return;
                    }

                    DocumentType dt = addDocumentType(element, form);

                    SchemaWrapper sw = (SchemaWrapper)request.getAttribute(SchemaWrapper.class.getName());
                    // When a service info matches, its URI is always copied. The read and write
                    // methods are copied only when they are non-null, so a null method in the
                    // schema leaves the resource type's current value untouched.
                    ServiceInfo si = findServiceInfo(sw, element);
                    if (si != null) {
                       DocumentsUtil.getResourceType(dt).setURI(si.getUri());

                       if (si.getReadMethod() != null)
                           DocumentsUtil.getResourceType(dt).setReadMethod(si.getReadMethod());
                       if (si.getWriteMethod() != null)
                           DocumentsUtil.getResourceType(dt).setWriteMethod(si.getWriteMethod());
                    }

                    // The source attribute is set only for the duration of the forward and removed
                    // afterwards, so later handling of the same request does not see the new
                    // document type.
                    request.setAttribute(SaxonServlet.SOURCE_ATTR, dt);
                    (new Redirector(newUrl)).forward().handle(path, request, response);
                    request.removeAttribute(SaxonServlet.SOURCE_ATTR);
                } else {
                    throw new ServletException("Internal Error: Create documentType POST requires edit=true. We should not get here.");
                }
            }
        });
    }

    private ServiceInfo findServiceInfo(SchemaWrapper sw, XSDElementDeclaration element) {
        // Returns the first service info whose global element name equals the element's name.
        // Entries without a name are skipped, and null means none matched.
        for (Object o : sw.getServiceInfos()) {
            ServiceInfo si = (ServiceInfo)o;
            if ((si.getGlobalElementName() != null) && (si.getGlobalElementName().equals(element.getName()))) {
                return si;
            }
        }
        return null;
    }

    private void sendJSONError(HttpServletResponse response, Form form, int errCode)
    throws IOException, ServletException {
        try {
            JSONObject obj = new JSONObject();
            // The error code is looked up in the string table and translated into the form's
            // locale.
            obj.put("error", ObvefenLocaleResolver.translate(FormsUtil.getLocale(form), ObvefenStrings.get(errCode)));
            response.setContentType("text/json; charset=utf-8");
            // The body is "x=" followed by the JSON, for example x={"error":"..."}, written as
            // UTF-8 bytes under a text/json content type.
            response.getOutputStream().write(("x=" + obj.toString()).getBytes("utf-8"));
        } catch (JSONException e) {
            throw new ServletException(e);
        }
    }

    private boolean isDuplicateDocumentType(XSDElementDeclaration element, Form form) {
        FormType formType = form.getType();
        // Only the target namespace is compared. A second element from a namespace already in use
        // counts as a duplicate even if its name differs.
        for (DocumentType dt : formType.getDocumentTypeSet().getDocumentTypes()) {
            if (element.getTargetNamespace().equals(dt.getTargetNamespace())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Updates the form type and the form instance together. The generated type is added to the
     * type set and to the binding types. A new instance of it is added to the form's document set
     * and binding documents. A binding then links the two, and the method returns the new type.
     */
    public static DocumentType addDocumentType(XSDElementDeclaration element, Form form) {

        FormType formType = form.getType();
        // add document type and binding to the form type
        DocumentType documentType = new DocumentTypeGenerator().generate(element);
        formType.getDocumentTypeSet().getDocumentTypes().add(documentType);
        formType.getBindingDocumentTypes().add(documentType);

        // add document instance to the form instance
        Document document = DocumentInstantiator.newInstance(documentType);
        form.getDocumentSet().getDocuments().add(document);
        form.getBindingDocuments().add(document);

        // add document binding to the form instance
        DocumentBinding db = FormTypeUtil.addDocumentBindings(form, documentType.getId(), document.getId());
        Initializer.initDocumentBinding(db);
        Initializer.initDocumentBindingType((DocumentBindingType)db.getType());

        // These checks run only when assertions are enabled. They confirm that each new object's
        // eContainer is the set it was added to, that the document's type is the new type, and
        // that the binding points to the new document.
        assert( formType.getDocumentTypeSet().getDocumentTypes().contains(documentType));
        assert( documentType.eContainer() == formType.getDocumentTypeSet());
        assert( document.getType() == documentType);
        assert( form.getDocumentSet().getDocuments().contains(document));
        assert( document.eContainer() == form.getDocumentSet());
        assert( db.getDocument() == document);

        return documentType;
    }
}
