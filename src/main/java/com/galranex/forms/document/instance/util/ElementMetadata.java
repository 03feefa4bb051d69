package com.galranex.forms.document.instance.util;

import com.galranex.forms.document.instance.Element;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.impl.AdapterImpl;

/**
 * Metadata of a document element that is not part of its data: the id of the control type
 * bound to it (FormDocumentMetadata). It rides on the element as an adapter, is not saved with
 * the document, and {@link XMLExporter} writes it as the attribute
 * {@link #NAMESPACE}:{@link #TYPE_ID} of the element.
 */
public class ElementMetadata extends AdapterImpl {

    public static final String NAMESPACE = "http://www.galranex.com/forms/metadata";
    public static final String PREFIX = "gm";
    public static final String TYPE_ID = "typeId";

    private String typeId;

    @Override
    public boolean isAdapterForType(Object type) {
        return type == ElementMetadata.class;
    }

    public static ElementMetadata get(Element e) {
        for (Adapter a : e.eAdapters()) {
            if (a instanceof ElementMetadata)
                return (ElementMetadata) a;
        }
        return null;
    }

    /** Sets (or with null clears) the type id of e. */
    public static void setTypeId(Element e, String typeId) {
        ElementMetadata m = get(e);
        if (m == null) {
            if (typeId == null)
                return;
            m = new ElementMetadata();
            e.eAdapters().add(m);
        }
        m.typeId = typeId;
    }

    public static String getTypeId(Element e) {
        ElementMetadata m = get(e);
        return m != null ? m.typeId : null;
    }
}
