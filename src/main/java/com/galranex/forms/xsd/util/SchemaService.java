package com.galranex.forms.xsd.util;

import com.galranex.forms.core.Type;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.document.type.DocumentTypeContainer;
import com.galranex.forms.document.type.xsdtype.XSDDocumentType;
import com.galranex.forms.document.type.xsdtype.XSDSchemaType;
import com.galranex.forms.storage.FlowTypeWrapper;
import com.galranex.forms.storage.FormTypeWrapper;
import com.galranex.forms.storage.SchemaWrapper;
import com.galranex.forms.user.Application;
import com.obvefen.security.Subject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;

import org.eclipse.emf.common.util.URI;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDSchema;

/**
 * Schema changes in an application (SchemaServiceImpl carries them into the form and flow
 * types), and look-ups of the schemas of a schema wrapper.
 */
public abstract class SchemaService {

    /**
     * Carries the replacement of swOld by swNew (null: swOld is deleted) into every form type and
     * flow type of the application.
     */
    public abstract void analyzeApplication(Subject subject, Application a, SchemaWrapper swOld, SchemaWrapper swNew)
            throws IOException, ServletException;

    /**
     * The schema of sw stored at schemaLocation (its schema location, compared decoded), of
     * namespace when that is not null; null if none.
     */
    public static XSDSchemaType contains(SchemaWrapper sw, String schemaLocation, String namespace) {
        if (sw == null || schemaLocation == null)
            return null;
        String location = decodeSchemaLocation(schemaLocation);
        for (XSDSchemaType xst : sw.getSchemaType()) {
            XSDSchema s = xst.getSchema();
            if (s == null || s.getSchemaLocation() == null)
                continue;
            if (!location.equals(decodeSchemaLocation(s.getSchemaLocation())))
                continue;
            if (namespace != null && !namespace.equals(s.getTargetNamespace()))
                continue;
            return xst;
        }
        return null;
    }

    /** A schema location with its %-escapes decoded ("/my%20types.xsd" is "/my types.xsd"). */
    public static String decodeSchemaLocation(String schemaLocation) {
        return schemaLocation == null ? null : URI.decode(schemaLocation);
    }

    /**
     * The form types and flow types of the application with a schema document type whose element
     * declaration belongs to a schema of sw or which names sw as its schema wrapper.
     */
    public static List<Type> findTypesUsingSchemaWrapper(Application a, SchemaWrapper sw) {
        List<Type> types = new ArrayList<Type>();
        for (FormTypeWrapper fw : a.getFormTypes()) {
            if (fw.getFormType() != null && uses(fw.getFormType(), sw))
                types.add(fw.getFormType());
        }
        for (FlowTypeWrapper fw : a.getFlowTypes()) {
            if (fw.getFlowType() != null && uses(fw.getFlowType(), sw))
                types.add(fw.getFlowType());
        }
        return types;
    }

    private static boolean uses(DocumentTypeContainer dtc, SchemaWrapper sw) {
        if (dtc.getDocumentTypeSet() == null)
            return false;
        for (DocumentType dt : dtc.getDocumentTypeSet().getDocumentTypes()) {
            if (!(dt instanceof XSDDocumentType))
                continue;
            XSDDocumentType xdt = (XSDDocumentType) dt;
            if (sw.getId() != null && sw.getId().equals(xdt.getSchemaWrapperId()))
                return true;
            XSDElementDeclaration ed = xdt.getXsdElementDeclaration();
            XSDSchema s = ed != null ? ed.getSchema() : null;
            for (XSDSchemaType xst : sw.getSchemaType()) {
                if (s != null && s == xst.getSchema())
                    return true;
            }
        }
        return false;
    }
}
