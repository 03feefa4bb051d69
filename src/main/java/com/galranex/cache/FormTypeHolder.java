/*
 * Caches a form type's editing state as a sequence of zip entries and rebuilds it on read.
 * marshall writes them in a fixed order: an optional XSD entry for the custom types, then the form
 * type as an EMF resource, then a ".params" entry with the deploy state, change version and
 * default form parameters. After that come a "LastPersistedFormType" entry and one entry per form
 * generation mapping, named by the mapping's id. The unmarshaller in getValue reads back in the
 * same order, and readFormGenerationState consumes every remaining entry. That entry order is the
 * contract between the two sides, so changing one side means changing the other.
 */
package com.galranex.cache;

import com.obvefen.security.Subject;
import com.galranex.forms.core.DeployState;
import com.galranex.forms.document.mapping.FormGenerationMapping;
import com.galranex.forms.flow.formgen.FormGenerationAdapter;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.service.FormTypeService;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.storage.FormTypeWrapper;
import com.galranex.forms.storage.cache.ValueHolder;
import com.galranex.forms.storage.cache.impl.CollectionHelper;
import com.galranex.forms.storage.cache.impl.TypedHolderImpl;
import com.galranex.forms.storage.cache.impl.ValueHolderImpl;
import com.galranex.forms.storage.util.PersisterIds;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.util.adapter.FormPropertiesAdapter;
import com.galranex.forms.web.ApplicationContainer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.BinaryResourceImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.util.XSDResourceImpl;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormTypeHolder extends TypedHolderImpl<Form, FormType, FormTypeHolder>
{
    private static final Logger logger = LoggerFactory.getLogger("com.obvefen.cache.FormTypeHolder");

    /**
     * Holds only the flow type's id, and only when the eight-argument constructor gets a non-null
     * flow type; otherwise it stays null.
     */
    private String flowTypeId;

    public FormTypeHolder()
    {
    }

    /**
     * Construct FormTypeHolder.
     *
     * @param value
     *            the entity bean to cache.
     * @param extId
     *            the id passed on to the holder, or null.
     * @param subject
     *            the subject to use to read the value. or null if not needed.
     * @param t
     *            the tenant of the entity. or null if not needed.
     * @param owner
     *            the user / application permission to use when reading the
     *            entity. or null if not needed.
     */
    public FormTypeHolder(Form value, String extId, FormType type, Subject subject, Tenant t, User owner, Application app)
    {
        // Passes a null flow type, so flowTypeId stays null for holders built this way.
        this(value, extId, type, subject, t, owner, app, null);
    }

    /**
     * Construct FormTypeHolder.
     *
     * @param value
     *            the entity bean to cache.
     * @param extId
     *            the id passed on to the holder, or null.
     * @param subject
     *            the subject to use to read the value. or null if not needed.
     * @param t
     *            the tenant of the entity. or null if not needed.
     * @param owner
     *            the user / application permission to use when reading the
     *            entity. or null if not needed.
     */
    public FormTypeHolder(Form value, String extId, FormType type, Subject subject, Tenant t, User owner, Application app,
            FlowType flt)
    {
        // The form type's version goes through unbox and becomes the holder's type version. The
        // asserts below run only with assertions enabled: they check that a given flow type is the
        // form type's own and that it belongs to app.
        super(value, extId, type, unbox(type.getVersion()), subject, t, owner, app);
        assert (flt == null || FormsUtil.getFlowType(type) == flt);
        assert (flt == null || FormsUtil.getApplication(flt) == app);
        if (flt != null) {
            this.flowTypeId = flt.getId();
        }
    }

    public String getFlowTypeId()
    {
        return this.flowTypeId;
    }

    /**
     * Deserialize the cached editing FormType and return its default form.
     *
     * @param app
     *            the application the form type belongs to.
     *
     * @return the default form of the editing FormType or null if the stream
     *         is incomplete.
     */
    @Override
    public Form getValue(Application app)
    {
        // Each missing entry makes the unmarshaller return null rather than throw, so an
        // incomplete stream yields null.
        return readValue(new ValueHolder.Unmarshaller<Form, FormTypeHolder>()
        {
            public Form unmarshal(FormTypeHolder vh, ZipInputStream is) throws IOException
            {
                ZipEntry entry = is.getNextEntry();
                if (entry == null)
                    return null;
                // The XSD resource is added to this same resource set before the form type, so the
                // form type's references to its custom schema can be found in the set.
                ResourceSet rset = getResourceSet((Resource) null);
                URI uri = URI.createURI(entry.getName());
                /*
                 * If the first part of this zipped resource set ends w/.xsd,
                 * then this must be a editingFormType serialized with a
                 * customTypes attribute. Deserialize the customTypes attribute.
                 *
                 * Note: Should we have a header file in the general cache stream?
                 */
                if (uri.path().endsWith(".xsd"))
                {
                    try
                    {
                        Resource rs = new XSDResourceImpl(uri);
                        rset.getResources().add(rs);
                        // The unclosable wrapper keeps load from closing the zip stream, so later
                        // entries stay readable; closeEntry in finally moves past this entry even
                        // if load fails.
                        rs.load(new ValueHolderImpl.UnclosableInputStream(is), rset.getLoadOptions());
                    }
                    finally
                    {
                        is.closeEntry();
                    }
                    // Once the optional schema is consumed, the next entry must hold the form type
                    // itself.
                    entry = is.getNextEntry();
                    if (entry == null)
                        return null;
                }

                FormType type = null;
                try
                {
                    // The entry name is turned back into the resource URI written by marshall, and
                    // the entry is loaded as an EMF binary resource.
                    uri = URI.createURI(entry.getName());
                    Resource rs = new BinaryResourceImpl(uri);
                    rset.getResources().add(rs);
                    rs.load(new ValueHolderImpl.UnclosableInputStream(is), rset.getLoadOptions());
                    type = CollectionHelper.getContent(rs, FormType.class);
                }
                finally
                {
                    is.closeEntry();
                }

                type.getCustomTypes();

                entry = is.getNextEntry();
                if (entry == null)
                    return null;

                // The params entry is read with Java serialization in marshall's order: deploy
                // state string, change version object, then the default form's parameters.
                ObjectInputStream ois = new ObjectInputStream(is);

                try
                {
                    Form defaultForm = type.getDefaultForm();

                    type.setDeployState(DeployState.get(readUTF(ois)));
                    FormPropertiesAdapter.get(defaultForm).setProperty("changeVersion", ois.readObject());

                    FormHolder.readFormParams(ApplicationContainer.getGlobalUser(), app, defaultForm, ois);
                }
                catch (ClassNotFoundException ae)
                {
                    // Checked failures from deserialization and JSON parsing are wrapped so the
                    // unmarshaller still only throws IOException.
                    throw new IOException(ae);
                }
                catch (JSONException e)
                {
                    throw new IOException(e);
                }
                finally
                {
                    is.closeEntry();
                }

                // Consumes all entries after params: the last persisted type id, then per-mapping
                // generation state.
                readFormGenerationState(type, is, app);

                // The result is the loaded type's default form, not the type.
                return prepareFormType(app, type);
            }
        });
    }

    @Override
    public FormType getType(Application app)
    {
        // With no application there is nothing to look the type up in, so null is returned.
        if (app == null)
        {
            return null;
        }
        // Looks up the current type by stored type id through FormsService, not from the cached
        // stream.
        return FormsService.getFormType(app, getTypeId());
    }

    @Override
    public void marshall(FormTypeHolder entry, Form value, ZipOutputStream os) throws IOException
    {
        FormType type = value.getType();

        ResourceSet rset = getResourceSet(type.eResource());
        // The schema entry is written only when the type has custom types, which is why the reader
        // treats it as optional.
        XSDSchema types = type.getCustomTypes();
        if (types != null)
        {
            Resource rs = types.eResource();
            // A schema that is not yet in any resource gets a new XSD resource, keyed by tenant,
            // owner, app and type id, so it can be saved.
            if (rs == null)
            {
                URI uri = uri(PersisterIds.getFormSchemaKey(entry.getTenantId(), entry.getOwnerId(), entry.getAppId(),
                        entry.getTypeId()));
                rs = new XSDResourceImpl(uri);
                rset.getResources().add(rs);
                rs.getContents().add(types);
            }

            URI uri = rs.getURI();
            // The reader recognises this entry only by its name's path ending in ".xsd", so the
            // schema resource's URI must keep that ending.
            os.putNextEntry(new ZipEntry(uri.toString()));

            try
            {
                logger.debug("Saving customTypes: {}", uri);
                rs.save(new ValueHolderImpl.UnclosableOutputStream(os), null);
            }
            finally
            {
                os.closeEntry();
            }
        }

        // The entry name is the form key URI; the reader rebuilds the resource URI from it.
        URI uri = uri(PersisterIds.getFormKey(entry.getTenantId(), entry.getOwnerId(), entry.getAppId(), entry.getTypeId()));
        os.putNextEntry(new ZipEntry(uri.toString()));

        try
        {
            // Reuses the type's own resource. Failing that, it reuses one already in the set under
            // this URI, and only then creates a binary resource.
            Resource rs = type.eResource();
            if (rs == null)
            {
                rs = rset.getResource(uri, false);
                if (rs == null)
                {
                    rs = new BinaryResourceImpl(uri);
                    rset.getResources().add(rs);
                }
                rs.getContents().add(type);
            }
            // Only logs cross-references at trace level; it does not change what is saved.
            checkDependencies(rs);
            logger.debug("Saving editingFormType: {}", uri);
            rs.save(new ValueHolderImpl.UnclosableOutputStream(os), null);
        }
        finally
        {
            os.closeEntry();
        }

        // The reader does not check this name; it only needs an entry to be there.
        String paramsName = value.getId() + ".params";
        os.putNextEntry(new ZipEntry(paramsName));
        // The object stream wraps the zip stream directly. It is flushed but not closed, because
        // closing it would close the zip stream.
        ObjectOutputStream oos = new ObjectOutputStream(os);
        try
        {
            writeUTF(oos, type.getDeployState().toString());
            oos.writeObject(FormPropertiesAdapter.get(type.getDefaultForm()).getProperty("changeVersion"));
            FormHolder.writeFormParams(value, oos);
        }
        finally
        {
            oos.flush();
            os.closeEntry();
        }

        // Must come last, because the reader treats every entry after this point as generation
        // state.
        writeFormGenerationState(type, os);
    }

    //write the last persisted form type id and the state of each form generation
    private void writeFormGenerationState(FormType ft, ZipOutputStream os) throws IOException
    {
        logger.info("FormTypeHolder.writeFormGenerationState");
        // Fixed name for the first generation-state entry, always written even when there is no
        // last persisted type.
        os.putNextEntry(new ZipEntry("LastPersistedFormType"));
        ObjectOutputStream oos = new ObjectOutputStream(new ValueHolderImpl.UnclosableOutputStream(os));
        try
        {
            FormType lpft = ft.getLastPersistedFormType();
            if (lpft != null)
            {
                oos.writeUTF(lpft.getId());
            }
            else
            {
                // writeUTF rejects null; an empty id marks "none"
                oos.writeUTF("");
            }
        }
        finally
        {
            oos.flush();
            os.closeEntry();
        }
        // One entry per mapping, named by its id, so the reader can match it by name. Two mappings
        // with the same id would make putNextEntry throw ZipException for a duplicate entry.
        for (FormGenerationMapping fgm : ft.getFormGenerationMappings())
        {
            logger.info("FormTypeHolder writing an fgm's state, id: " + fgm.getId());
            os.putNextEntry(new ZipEntry(fgm.getId()));
            oos = new ObjectOutputStream(new ValueHolderImpl.UnclosableOutputStream(os));
            try
            {
                FormGenerationAdapter fga = FormGenerationAdapter.get(fgm);
                fga.writeExternal(oos);
            }
            finally
            {
                oos.flush();
                os.closeEntry();
            }
        }
    }

    //read the last persisted form type id and the state of each form generation.
    private void readFormGenerationState(FormType ft, ZipInputStream is, Application app) throws IOException
    {
        logger.info("FormTypeHolder.readFormGenerationState");
        // Unlike the entries read in getValue, a missing entry here is an error rather than a null
        // result.
        ZipEntry entry = is.getNextEntry();
        if (entry == null)
        {
            throw new IOException(
                    "Invalid deserialization of form type form generations.  Expecting serialized LastPersistedFormType id.");
        }
        ObjectInputStream oiss = new ObjectInputStream(new ValueHolderImpl.UnclosableInputStream(is));
        try
        {
            String lastPersistedFormTypeId = oiss.readUTF();
            // An empty id means no last persisted type, matching the empty string written by
            // writeFormGenerationState.
            if (lastPersistedFormTypeId != null && !lastPersistedFormTypeId.isEmpty())
            {
                Iterator<FormTypeWrapper> iterator = app.getFormTypes().iterator();
                // The scan does not stop at a match, so if several wrappers carry the id, the last
                // one wins; wrappers without a form type are skipped.
                while (iterator.hasNext())
                {
                    FormTypeWrapper fw = iterator.next();
                    if (fw.getFormType() != null && fw.getFormType().getId().equals(lastPersistedFormTypeId))
                    {
                        ft.setLastPersistedFormType(fw.getFormType());
                    }
                }
            }
        }
        finally
        {
            is.closeEntry();
        }
        // Every remaining entry is taken as one mapping's state, keyed by entry name.
        while (null != (entry = is.getNextEntry()))
        {
            ObjectInputStream ois = new ObjectInputStream(new ValueHolderImpl.UnclosableInputStream(is));
            try
            {
                String fgmId = entry.getName();
                FormGenerationAdapter fga = null;
                for (FormGenerationMapping fgm : ft.getFormGenerationMappings())
                {
                    if (fgm.getId().equals(fgmId))
                    {
                        fga = FormGenerationAdapter.get(fgm);
                        break;
                    }
                }
                // Entries whose name matches no current mapping are skipped; closeEntry then
                // discards their unread bytes.
                if (fga != null)
                {
                    logger.info("FormTypeHolder reading an fgm's state, id: " + fgmId);
                    fga.readExternal(ois);
                }
            }
            catch (ClassNotFoundException e)
            {
                throw new IOException(e);
            }
            finally
            {
                is.closeEntry();
            }
        }
    }

    private void checkDependencies(Resource rs)
    {
        // All work happens only at trace level. It gathers, in sorted order, the URIs of resources
        // that rs references, and logs each reference with the features pointing at it.
        if (logger.isTraceEnabled())
        {
            Set<String> xsds = new TreeSet<String>();
            Map<EObject, Collection<EStructuralFeature.Setting>> map = EcoreUtil.ExternalCrossReferencer.find(rs);
            logger.trace("XRefs for formtype : {}", rs.getURI());
            for (Map.Entry<EObject, Collection<EStructuralFeature.Setting>> e : map.entrySet())
            {
                EObject xref = e.getKey();
                // Referenced objects that are in no resource are logged instead of added to the
                // set.
                if (xref.eResource() != null)
                    xsds.add(xref.eResource().getURI().toString());
                else
                    logger.trace("XSD reference without Resource!! {}", xref);
                logger.trace("===> {} (proxy={})", xref.eClass().getName() + " - " + EcoreUtil.getURI(xref),
                        xref.eIsProxy());
                for (EStructuralFeature.Setting s : e.getValue())
                {
                    logger.trace("   ===> feature={} (object={})", s.getEStructuralFeature(), s.getEObject());
                }

            }
            logger.trace("XSD refs: {}", xsds);
        }
    }

    private Form prepareFormType(Application app, FormType type)
    {
        // The default form is taken from the loaded type before initEditingFormType runs, and that
        // form is what getValue returns.
        Form value = type.getDefaultForm();
        type = FormTypeService.initEditingFormType(type);
        return value;
    }
}
