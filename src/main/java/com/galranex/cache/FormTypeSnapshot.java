/*
 * Caches one version of a form type as a single zip entry holding the resource that contains its
 * default form. Reading loads that resource, takes the FormType from it, initialises it for
 * editing and returns its default form. The cache key includes the type version, so each version
 * is stored under its own key.
 */
package com.galranex.cache;

import com.obvefen.security.Subject;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.service.FormTypeService;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.storage.cache.ValueHolder;
import com.galranex.forms.storage.cache.impl.CollectionHelper;
import com.galranex.forms.storage.cache.impl.TypedHolderImpl;
import com.galranex.forms.storage.cache.impl.ValueHolderImpl;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;

import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;

public class FormTypeSnapshot
        extends TypedHolderImpl<Form, FormType, FormTypeSnapshot> {

    public FormTypeSnapshot() {}

    public FormTypeSnapshot(FormType value, Subject subject, Tenant t,
            User owner, Application app) {
        // The holder's value is the type's default form. A type with a null version fails here
        // with NullPointerException.
        super(value.getDefaultForm(), null, value, value.getVersion().intValue(), subject,
                t, owner, app);
    }

    /*
     * Appends the version number of the cached formtype (not necessarily the latest version).
     */
    @Override
    public final String getKey() {
        // Adding the type version keeps versions apart: with the same id, app, owner and tenant,
        // versions 3 and 4 give two different keys.
        return key(getClass(), new String[]{getId(), getAppId(), getOwnerId(), getTenantId(),
                String.valueOf(getTypeVersion())});

    }

    @Override
    public Form getValue(Application app) {
        return readValue(new ValueHolder.Unmarshaller<Form, FormTypeSnapshot>() {
            public Form unmarshal(FormTypeSnapshot vh, ZipInputStream is)
                    throws IOException {
                // The entry name is rebuilt from the key and used only as the resource URI; the
                // actual name in the stream is not checked.
                String name = vh.getKey() + ".formtype";

                if (is.getNextEntry() == null)
                    return null;
                try {
                    ResourceSet rset = getResourceSet((Resource) null);
                    URI uri = uri(name);
                    Resource rs = createResource(rset, uri);
                    rs.load(new ValueHolderImpl.UnclosableInputStream(is),
                            rset.getLoadOptions());
                    FormType type = CollectionHelper
                            .getContent(rs, FormType.class);
                    // If the resource held no FormType, prepareFormType falls back to looking the
                    // type up by id in the application.
                    return prepareFormType(app, type).getDefaultForm();
                } finally {
                    is.closeEntry();
                }
            }
        });
    }

    @Override
    public FormType getType(Application app) {
        if (app == null) {
            return null;
        }
        return FormsService.getFormType(app, getTypeId());
    }

    /**
     * @param vh
     *            the value holder attributes
     * @param value
     *            the object to marshall
     * @param os
     *            the output stream to marshal the object to.
     * @throws IOException
     *             in the case of an error.
     */
    @Override
    public void marshall(FormTypeSnapshot vh, Form value, ZipOutputStream os)
            throws IOException {
        ResourceSet rset = getResourceSet(value.eResource());
        String name = vh.getKey() + ".formtype";
        os.putNextEntry(new ZipEntry(name));
        try {
            Resource rs = value.eResource();
            // A form in no resource is put into a new one named from the key. An existing resource
            // is saved as is, under its own URI.
            if (rs == null) {
                URI uri = uri(name);
                rs = createResource(rset, uri);
                rs.getContents().add(value);
            }
            rs.save(new ValueHolderImpl.UnclosableOutputStream(os), null);
        } finally {
            os.closeEntry();
        }
    }

    /**
     * The loaded type is initialised for editing; it is fetched by type id from the application
     * only when none was loaded.
     */
    private FormType prepareFormType(Application app, FormType type) {
        if (type == null)
            type = FormsService.getFormType(app, getTypeId());
        type = FormTypeService.initEditingFormType(type);
        type.getDefaultForm();
        return type;
    }
}
