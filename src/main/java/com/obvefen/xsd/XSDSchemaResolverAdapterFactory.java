/*
 * Finds and loads the XML schemas that other schemas import or include, through an EMF adapter
 * factory that hands the same locator to any schema asking for either of the two XSD lookup roles.
 * When a schema asks for a referenced schema, the locator first checks the schema wrapper, then
 * the resources already in the requesting schema's resource set. After that it tries an HTTP GET
 * when the location is an HTTP URI, and finally a file in the folder lob. A newly loaded schema is
 * registered in the wrapper, so the first lookup finds it next time. Load failures become error
 * diagnostics on the requesting schema, while location resolution throws.
 */
package com.obvefen.xsd;

import com.obvefen.http.HttpClientHolder;
import com.obvefen.util.lob.FolderELob;
import com.galranex.forms.document.type.xsdtype.XSDSchemaType;
import com.galranex.forms.storage.SchemaWrapper;
import com.galranex.forms.storage.util.PersisterUtil;
import com.galranex.forms.ui.util.HttpInvokerImpl;
import com.galranex.forms.xsd.util.SchemaService;
import com.galranex.util.UUIDGenerator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.xsd.XSDDiagnostic;
import org.eclipse.xsd.XSDDiagnosticSeverity;
import org.eclipse.xsd.XSDFactory;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.util.XSDResourceImpl;
import org.eclipse.xsd.util.XSDSchemaLocationResolver;
import org.eclipse.xsd.util.XSDSchemaLocator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XSDSchemaResolverAdapterFactory extends AdapterFactoryImpl {

    /**
     * A deque with initial capacity 1; the factory only creates it, and getCurFolder returns this
     * same instance, so every caller shares and changes one stack.
     */
    private final Deque<String> curFolder = new ArrayDeque<>(1);

    public Deque<String> getCurFolder() {
        return curFolder;
    }

    private static final Logger LOGGER = LoggerFactory
            .getLogger(XSDSchemaResolverAdapterFactory.class.getName());

    /**
     * An inner, non-static class, so it reads the sw and lob fields of its enclosing factory; one
     * instance serves as both locator and location resolver.
     */
    class SchemaLocator extends AdapterImpl implements XSDSchemaLocator, XSDSchemaLocationResolver {
        public XSDSchema locateSchema(XSDSchema xsdSchema, String namespaceURI,
                String rawSchemaLocationURI, String resolvedSchemaLocation) {

            LOGGER.debug("Locating schema {} ({}) ...", namespaceURI,
                    resolvedSchemaLocation);

            // Checks the wrapper first, so a schema registered on an earlier lookup is returned
            // without being read again.
            XSDSchemaType xst = SchemaService.contains(sw, resolvedSchemaLocation,
                    namespaceURI);
            if (xst != null) {
                return xst.getSchema();
            }

            // The requesting schema must belong to a resource, because its resource set is
            // dereferenced here without a null check.
            Resource schemaRs = findResourceByNS(xsdSchema.eResource().getResourceSet(),
                    namespaceURI, resolvedSchemaLocation, xsdSchema.getSchemaLocation());

            // The first root object of a matching resource is taken as the schema.
            if (schemaRs != null && schemaRs.getContents().size() > 0) {
                return (XSDSchema) schemaRs.getContents().get(0);
            }

            XSDSchema schema = null;
            List<String> errors = new ArrayList<>(1);
            boolean http = false;
            String location = SchemaService.decodeSchemaLocation(resolvedSchemaLocation);

            String uri = HttpInvokerImpl.makeHttpURI(location);
            // The HTTP path runs only for HTTP URIs; other locations go straight to the folder
            // lookup.
            if (HttpInvokerImpl.isHttpURI(uri)) {
                HttpGet m = HttpClientHolder.get().httpGet(uri.toString());
                try (CloseableHttpResponse response = HttpClientHolder.getHttpClient()
                                .execute(m)) {
                    int status = response.getStatusLine().getStatusCode();
                    // A non-200 status only logs a warning and leaves schema null, so the folder
                    // lookup below still gets a chance.
                    if (status != HttpStatus.SC_OK) {
                        LOGGER.warn(
                                "Could not execute HTTP " + m.getMethod() + ". Got status: "
                                        + status);
                    } else {
                        schema = readSchemaFromStream(xsdSchema, resolvedSchemaLocation,
                                response.getEntity().getContent(), errors);
                        if (schema != null) {
                            // Marks the source so the stored location can be rewritten after
                            // loading.
                            http = true;
                        }
                    }
                } catch (Exception e) {
                    // Any exception here, including one thrown while reading the body, records a
                    // diagnostic and returns null without trying the folder.
                    String msg = "Exception: " + e.getLocalizedMessage()
                            + " while uploading imported/included schema: "
                            + resolvedSchemaLocation;
                    addDiagnostic(xsdSchema, msg);
                    return null;
                }
            }

            // Runs when HTTP did not apply or produced no schema, and only if a folder lob was
            // supplied.
            if (schema == null && lob != null) {
                try {
                    String locationFile = SchemaService
                            .decodeSchemaLocation(resolvedSchemaLocation);

                    // Normalizes with Unix separators, so "a/../b/c.xsd" becomes "b/c.xsd"; a path
                    // that climbs above its root, such as "../c.xsd", gives null and is logged as
                    // not found.
                    String normalizedFile = FilenameUtils.normalize(locationFile, true);
                    File f = normalizedFile != null ? lob.getFile(normalizedFile) : null;
                    if (f != null && f.exists()) {
                        schema = readSchemaFromStream(xsdSchema, resolvedSchemaLocation,
                                lob.getInputStream(normalizedFile), errors);
                    } else {
                        LOGGER.warn("Could not find XML Schema file {} ...",
                                resolvedSchemaLocation);

                    }

                } catch (IOException e) {
                    String msg = "IOException: " + e.getLocalizedMessage()
                            + " while uploading imported/included schema: "
                            + resolvedSchemaLocation;
                    addDiagnostic(xsdSchema, msg);
                    return null;
                }
            }

            if (schema != null) {
                // For schemas fetched over HTTP, the stored location becomes PersisterUtil's last
                // path name of the resolved location.
                if (http) {
                    String origFileName = PersisterUtil
                            .getLastNameInPath(resolvedSchemaLocation);
                    schema.setSchemaLocation(origFileName);
                }
                // Registers the schema under a fresh UUID, with the resolved location passed for
                // both location arguments.
                PersisterUtil.addSchema(sw, schema, UUIDGenerator.generateUUID(), null,
                        null, resolvedSchemaLocation, resolvedSchemaLocation);

                return schema;
            }
            return null;

        }

        private Resource findResourceByNS(ResourceSet resourceSet, String namespaceURI,
                String resolvedSchemaLocation, String baseLocation) {
            // A linear scan of the resource set; the first resource that matches wins.
            for (Resource rs : resourceSet.getResources()) {
                // Only XSD resources with at least one root object are compared, and null matches
                // only null for both namespace and location.
                if (rs instanceof XSDResourceImpl && rs.getContents().size() > 0) {

                    XSDSchema xsd = (XSDSchema) rs.getContents().get(0);
                    if (xsd != null) {

                        // See if the schema document matches both namespace and location
                        if (((namespaceURI == null && xsd.getTargetNamespace() == null)
                                || (namespaceURI != null
                                        && namespaceURI.equals(xsd.getTargetNamespace())))
                                && ((resolvedSchemaLocation == null
                                        && xsd.getSchemaLocation() == null)
                                        || (resolvedSchemaLocation != null
                                                && resolvedSchemaLocation
                                                        .equals(xsd.getSchemaLocation())))) {
                            return rs;
                        }

                    }
                }
            }
            return null;
        }

        /**
         * Loads through GlobalSchemaFactoryResource, passing this factory along, and reports
         * problems into both the caller's errors list and the requesting schema.
         */
        private XSDSchema readSchemaFromStream(XSDSchema xsdSchema,
                String resolvedSchemaLocation, InputStream stream, List<String> errors) {
            XSDSchema schema = null;
            ResourceSet rset = null;
            if (xsdSchema != null && xsdSchema.eResource() != null) {
                rset = xsdSchema.eResource().getResourceSet();
            }
            try {
                schema = GlobalSchemaFactoryResource.loadSchemaFromStream(rset, stream,
                        resolvedSchemaLocation, errors, XSDSchemaResolverAdapterFactory.this);
                // Every collected error becomes a diagnostic. An empty or null result with no
                // errors is only logged and added to the list, with no diagnostic.
                if (!errors.isEmpty()) {
                    for (String error : errors) {
                        addDiagnostic(xsdSchema, error);
                    }
                } else if (schema == null || schema.getContents().isEmpty()) {
                    String msg = "Empty or unparseable schema: " + resolvedSchemaLocation;
                    LOGGER.warn(msg);
                    errors.add(msg);
                }
            } catch (IOException e) {
                String msg = "IOException: " + e.getLocalizedMessage()
                        + " while uploading imported/included schema: "
                        + resolvedSchemaLocation;
                addDiagnostic(xsdSchema, msg);
            }
            return schema;
        }

        /**
         * Adds an ERROR-severity diagnostic at index 0, so the newest message comes first; the
         * schema passed in must not be null.
         */
        private void addDiagnostic(XSDSchema xsdSchema, String msg) {
            XSDDiagnostic diagnostic = XSDFactory.eINSTANCE.createXSDDiagnostic();
            diagnostic.setSeverity(XSDDiagnosticSeverity.ERROR_LITERAL);
            diagnostic.setLocationURI(xsdSchema.getSchemaLocation());
            diagnostic.setMessage(msg);
            diagnostic.setPrimaryComponent(xsdSchema);
            xsdSchema.getAllDiagnostics().add(0, diagnostic);
        }

        /**
         * Resolves a referenced location against the base schema's location. Example: base
         * "/schemas/main.xsd" and location "types/t.xsd" resolve under "tmp:" to
         * "tmp:/schemas/types/t.xsd", which is returned as "/schemas/types/t.xsd".
         */
        public String resolveSchemaLocation(XSDSchema baseSchema, String namespaceURI,
                String schemaLocationURI) {
            try {
                // Without a base location nothing can be resolved, so null is returned.
                if (baseSchema == null || baseSchema.getSchemaLocation() == null) {
                    return null;
                }
                String baseURI = baseSchema.getSchemaLocation();
                // All URIs should be Unix style
                baseURI = FilenameUtils.separatorsToUnix(baseURI);
                // A base without a scheme is resolved under a temporary "tmp:" scheme,
                // which is stripped again from the result
                if (URI.createURI(baseURI).scheme() == null) {
                    // A base such as "schemas/main.xsd", with no leading slash, makes an opaque
                    // "tmp:" URI, so the location is returned unchanged.
                    if (URI.createURI("tmp:" + baseURI).isHierarchical()
                            && !URI.createURI("tmp:" + baseURI).isRelative()) {
                        String resolved = URI.createURI(schemaLocationURI).resolve(
                                URI.createURI("tmp:" + baseURI)).toString();
                        // Only a result still carrying the temporary scheme is stripped; a
                        // location with its own scheme resolves to itself and comes back as is.
                        if (resolved.startsWith("tmp:")) {
                            return resolved.substring("tmp:".length());
                        } else {
                            return resolved;
                        }
                    } else {
                        return schemaLocationURI;
                    }
                } else {
                    return URI.createURI(schemaLocationURI).resolve(
                            URI.createURI(baseURI)).toString();
                }
            } catch (Exception e1) {
                // Unlike locateSchema, any failure here is thrown as a RuntimeException rather
                // than recorded as a diagnostic.
                throw new RuntimeException("Could not resolve schemaLocation "
                        + schemaLocationURI, e1);
            }
        }
    }

    /**
     * One locator per factory, returned for every target and both adapter types.
     */
    protected SchemaLocator schemaLocator = new SchemaLocator();

    private SchemaWrapper sw;
    /**
     * May be null, in which case the folder lookup is skipped entirely.
     */
    private FolderELob lob;

    public XSDSchemaResolverAdapterFactory(SchemaWrapper sw, FolderELob lob) {
        this.sw = sw;
        this.lob = lob;
    }

    @Override
    public boolean isFactoryForType(Object type) {
        // Matches the two XSD lookup interfaces by class identity, so adaptNew is used only for
        // these two types.
        if (type == XSDSchemaLocator.class) {
            return true;
        } else if (type == XSDSchemaLocationResolver.class) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Adapter adaptNew(Notifier target, Object type) {
        // Returns the shared locator whatever the target, so every adapted schema uses the same
        // instance.
        if (type == XSDSchemaLocator.class) {
            return schemaLocator;
        } else if (type == XSDSchemaLocationResolver.class) {
            return schemaLocator;
        } else {
            return null;
        }
    }

}
