package com.galranex.forms.web;

import com.obvefen.locale.ObvefenLocaleResolver;
import com.obvefen.locale.ObvefenStrings;
import com.galranex.forms.core.Resource;
import com.galranex.forms.core.TransactedResourceHandler;
import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.form.instance.DocumentBinding;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.type.BindingType;
import com.galranex.forms.form.type.DocumentBindingType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.impl.BindingTypeImpl;
import com.galranex.forms.ui.util.VisitorUtilities;
import com.galranex.forms.util.FormsUtil;

import java.io.IOException;
import java.util.ListIterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DELETE removes a document type from the form being edited, but refuses while any control is
 * bound to it.
 */
public class DocumentTypeResource extends Resource
{
    public DocumentTypeResource(final String formAttribute, final String docTypeIdAttribute) {
        super();

        this.handle("DELETE", new TransactedResourceHandler() {
            public void handle(String path, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
                String edit = request.getParameter("edit"); //client must pass edit=true
                if ("true".equals(edit)) {
                    Form form = (Form)request.getAttribute(formAttribute);
                    FormType formType = form.getType();
                    String docTypeId = (String)request.getAttribute(docTypeIdAttribute);
                    DocumentType docType = formType.getDocumentTypeSet().getDocumentType(docTypeId);
                    boolean controlsInDocType =
                            (new VisitorUtilities()).new ControlsInDocumentTypeAnalyzer(docType.getId()).
                                    analyzeFormType(formType);
                    // The type is kept and a JSON error is written as "x=" plus the object. On
                    // success nothing is written.
                    if (controlsInDocType) {
                        try {
                            JSONObject obj = new JSONObject();
                            obj.put("error",
                                    ObvefenLocaleResolver.translate(FormsUtil.getLocale(form),
                                            ObvefenStrings.get(294916)));
                            response.setContentType("text/json; charset=utf-8");
                            response.getOutputStream().write(("x=" + obj.toString()).getBytes("utf-8"));
                        } catch (JSONException e) {
                            throw new ServletException(e);
                        }

                    } else {
                        removeDocumentType(form, docType);
                    }

                } else {
                    throw new ServletException("Internal Error: documentType DELETE requires edit=true. We should not get here.");
                }
            }
        });
    }

    /**
     * Order matters: the binding type is found before it is removed from the form type, and the
     * instance binding is looked up by it afterwards. Documents of the type are matched by
     * identity and removed through the iterator so the live list can change while it is walked.
     */
    public static void removeDocumentType(Form form, DocumentType docType) {
        FormType formType = form.getType();
        DocumentBindingType docBindingType = FormsUtil.findDocumentBindingType(formType, docType);
        cleanBindingTypes(docBindingType);
        formType.getDocumentBindingType().remove(docBindingType);
        formType.getDocumentTypeSet().getDocumentTypes().remove(docType);

        DocumentBinding docBinding = FormsUtil.findDocumentBinding(form, docBindingType);
        form.getDocumentBinding().remove(docBinding);
        docBinding.getBindings().clear();
        for (ListIterator<Document> iter = form.getDocumentSet().getDocuments().listIterator();iter.hasNext();){
            Document doc = iter.next();
            if (doc.getType() == docType) {
                iter.remove();
            }
        }
    }


    //clean the type hierarchy of the sub tree:
    //reset each child's type definition, recurse, then clear the hierarchy
    private static void cleanBindingTypes(BindingType bindingType) {
        for (Object o : bindingType.getBindingTypes()) {
            BindingTypeImpl b = (BindingTypeImpl)o;
            b.forceSetTypeDefinition(b.getTypeDefinition());
            cleanBindingTypes(b);
        }
        bindingType.getBindingTypes().clear();
    }
}
