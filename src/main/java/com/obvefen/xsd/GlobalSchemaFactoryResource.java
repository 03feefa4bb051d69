/*
 * Serves tenant-wide ("global") schemas over HTTP and turns an uploaded file into a stored schema.
 * GET forwards either to the upload page or to the list page, and POST with edit=true runs
 * doUploadSchema. The upload flows through these steps in order: doUploadSchema reads the
 * multipart fields; doReadSchemasIntoWrapper copies the stream into a temporary folder and tries
 * to expand it as an archive; doReadSchemasIntoWrapperIn picks the root XSD; processFile and
 * loadSchemaFromStream parse and validate it. Problems are gathered as strings in one shared list,
 * and a non-empty list sends the user back to the upload page with those messages. Only a fully
 * checked wrapper is added to the container and persisted.
 */
package com.obvefen.xsd;

import com.obvefen.forms.pdf.PdfSchemaGenerator;
import com.obvefen.util.lob.FolderELob;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.document.type.xsdtype.XSDSchemaType;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.storage.SchemaWrapper;
import com.galranex.forms.storage.util.PersisterUtil;
import com.galranex.forms.storage.util.WrapperCreator;
import com.galranex.forms.ui.util.HttpInvokerImpl;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.SchemaContainer;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.xsd.util.SchemaService;
import com.galranex.util.UUIDGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.saxon.om.ListIterator;
import net.sf.saxon.value.TextFragmentValue;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FilenameUtils;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.xsd.XSDDiagnostic;
import org.eclipse.xsd.XSDDiagnosticSeverity;
import org.eclipse.xsd.XSDPlugin;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDSchemaDirective;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This resource represents a new global schema that has not yet been created.
 */
public class GlobalSchemaFactoryResource extends Resource {

    /**
     * The logger category is this explicit string, which lies under com.obvefen.forms.web rather
     * than this class's package, so logging configuration must target that name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.forms.web.GlobalSchemaFactoryResource");

    /**
     * Request attribute key filled by setupAdminUser before each forward back to the upload page
     * after a failed upload.
     */
    public static final String TENANT_ADMIN_USER_ATTRIBUTE = "tenant.admin.user";

    /**
     * @param listUrl can be to redirect to list schemas page if not invoked on
     *            global schema page
     * @param uploadUrl upload url
     */
    public GlobalSchemaFactoryResource(final String listUrl, final String uploadUrl) {

        // GET shows the upload form when edit=true, and otherwise the tenant-level schema list.
        handle("GET", new Handler() {

            /**
             * @see com.galranex.forms.core.Handler#handle(java.lang.String,
             *      javax.servlet.http.HttpServletRequest,
             *      javax.servlet.http.HttpServletResponse)
             */
            public void handle(String path, HttpServletRequest request, HttpServletResponse response)
                            throws ServletException, IOException {
                String edit = request.getParameter("edit");
                // The comparison is exact and null-safe: a missing edit parameter, or any value
                // other than "true", takes the list branch.
                if ("true".equals(edit)) {
                    // for now this is the only way to know if it's global !?
                    request.setAttribute("global", true);
                    new Redirector(uploadUrl).forward().handle(path, request, response);
                } else {
                    // Precondition: the tenant must already be stored under this attribute. A null
                    // here makes t.getAdminUserId() throw a NullPointerException.
                    Tenant t = (Tenant) request.getAttribute("com.galranex.forms.user.Tenant");
                    User tenantAdminUser = ApplicationContainer.getUsers().getUser(t, t.getAdminUserId());
                    // This check only runs when JVM assertions are enabled; otherwise a null user
                    // is stored in sc-user unchanged.
                    assert (tenantAdminUser != null);
                    // The list page is given the tenant admin as the schema owner, labelled with
                    // the tenant id; for example, tenant 42 is shown as "Tenant 42".
                    request.setAttribute("sc-name", "Tenant " + t.getId());
                    request.setAttribute("sc-user", tenantAdminUser);
                    request.setAttribute("global", true);
                    new Redirector(listUrl).forward().handle(path, request, response);
                }
            }
        });

        // POST accepts only the edit=true upload and rejects every other request.
        handle("POST", new Handler() {

            /**
             * @see com.galranex.forms.core.Handler#handle(java.lang.String,
             *      javax.servlet.http.HttpServletRequest,
             *      javax.servlet.http.HttpServletResponse)
             */
            public void handle(String path, HttpServletRequest request, HttpServletResponse response)
                            throws ServletException, IOException {
                String edit = request.getParameter("edit");
                if ("true".equals(edit)) {
                    Tenant t = (Tenant) request.getAttribute("com.galranex.forms.user.Tenant");
                    // The tenant admin is passed both as the schema container and, through its id,
                    // as creator, so the new schema belongs to the tenant rather than to the
                    // requesting user.
                    User tenantAdminUser = ApplicationContainer.getUsers().getUser(t, t.getAdminUserId());
                    // The requesting user is used only to build the return path,
                    // "../<userId>/schema".
                    User user = (User) request.getAttribute("com.galranex.forms.user.User");
                    request.setAttribute("global", true);
                    // Application is null here; the last argument is where doUploadSchema
                    // redirects when the action field is not "Upload".
                    if (doUploadSchema(uploadUrl,
                                       path,
                                       request,
                                       response,
                                       t,
                                       tenantAdminUser,
                                       tenantAdminUser.getId(),
                                       null,
                                       "../" + user.getId() + "/schema")) {
                        // Redirect only on success; on false, doUploadSchema has already forwarded
                        // or redirected the response itself.
                        response.sendRedirect("../" + user.getId() + "/schema");
                    }
                } else {
                    throw new ServletException("Internal Error: .../user/{user.id}/schema POST requires edit=true. "
                                               + "We should not get here.");
                }
            }
        });
    }

    /**
     * Handles a multipart schema upload and adds the resulting schema to the
     * application.
     * 
     * @param uploadUrl url
     * @param path path
     * @param request request
     * @param response response
     * @param t tenant
     * @param schemaContainer container
     * @param creator creator
     * @param app app
     * @param schemasHomeURL home url
     * @return true if uploaded
     * @throws ServletException ex
     * @throws IOException ex
     * @throws UnsupportedEncodingException ex
     */
    public static boolean doUploadSchema(String uploadUrl,
                                         String path,
                                         HttpServletRequest request,
                                         HttpServletResponse response,
                                         Tenant t,
                                         SchemaContainer schemaContainer,
                                         String creator,
                                         Application app,
                                         String schemasHomeURL) throws ServletException, IOException,
                    UnsupportedEncodingException {
        // handle file upload
        if (request.getContentType().startsWith("multipart/form-data")) {
            // Holds the stream of the last schema-file part seen; the finally block below closes
            // it on every exit.
            InputStream is = null;
            try {
                String fileName = null;
                String schemaName = null;
                String schemaDescription = null;
                String origFileName = null;
                String rootXSDFileName = null;
                // Parts are handled in the order they arrive, so the action check only stops the
                // fields that come after it.
                List<FileItem> fileItems = Utilities.parseRequest(request, LOGGER);
                for (FileItem item : fileItems) {
                    if ("schema-file".equals(item.getFieldName())) {
                        // If more than one schema-file part is sent, the previous stream is closed
                        // and the last part wins.
                        if (is != null)
                            is.close();
                        is = item.getInputStream();
                        fileName = item.getName();
                        // Both names start as the browser-supplied upload name; the reading step
                        // may replace its own copy of fileName with a name found inside an
                        // archive.
                        origFileName = item.getName();
                    } else if ("schema-name".equals(item.getFieldName())) {
                        // Text fields are decoded as UTF-8 so that non-ASCII names and
                        // descriptions survive.
                        schemaName = item.getString("utf-8");
                    } else if ("schema-root".equals(item.getFieldName())) {
                        rootXSDFileName = item.getString("utf-8");
                    } else if ("schema-desc".equals(item.getFieldName())) {
                        schemaDescription = item.getString("utf-8");
                    } else if ("action".equals(item.getFieldName())) {
                        String action = item.getString("utf-8");
                        // Any value other than exactly "Upload" aborts with a redirect. A missing
                        // action part does not abort.
                        if (!"Upload".equals(action)) {
                            LOGGER.warn("Invalid action parameter. Expecting 'Upload'");
                            response.sendRedirect(schemasHomeURL);
                            return false;
                        }

                    }
                }

                // A missing schema-file part, or a stream reporting zero available bytes, counts
                // as an empty upload.
                if ((is == null) || (is.available() <= 0)) {
                    List<TextFragmentValue> errors = new ArrayList<TextFragmentValue>(1);
                    errors.add(new TextFragmentValue("Uploaded file is empty or corrupt (cannot be read)", null));
                    // Messages are wrapped as Saxon text values inside a ListIterator, and the
                    // upload page reads them as "messages-error".
                    request.setAttribute("messages-error", new ListIterator(errors));
                    // The upload page is re-rendered by a forward, so it needs the admin user
                    // attribute set again.
                    setupAdminUser(request, t);
                    new Redirector(uploadUrl).forward().handle(path, request, response);
                    return false;
                }

                // The callee fills strErrors and returns null whenever it adds an error, so sw is
                // only dereferenced once the list is known to be empty.
                List<String> strErrors = new ArrayList<String>(1);
                SchemaWrapper sw = doReadSchemasIntoWrapper(t, creator, is, fileName, schemaName, schemaDescription,
                                origFileName, rootXSDFileName, strErrors);
                if (!strErrors.isEmpty()) {
                    List<TextFragmentValue> errors = new ArrayList<TextFragmentValue>(1);
                    for (String strError : strErrors) {
                        errors.add(new TextFragmentValue(strError, null));
                    }
                    request.setAttribute("messages-error", new ListIterator(errors));
                    setupAdminUser(request, t);
                    new Redirector(uploadUrl).forward().handle(path, request, response);
                    return false;
                }
                // Checked again before saving, so a wrapper without schema types is never added or
                // persisted.
                if (sw.getSchemaType().isEmpty() == true) {
                    List<TextFragmentValue> errors = new ArrayList<TextFragmentValue>(1);
                    errors.add(new TextFragmentValue("Could not find a valid schema in uploaded file", null));
                    request.setAttribute("messages-error", new ListIterator(errors));
                    setupAdminUser(request, t);
                    new Redirector(uploadUrl).forward().handle(path, request, response);
                    return false;
                }
                // The schema is added to the container first and then persisted together with that
                // container.
                FormsService.addSchema(schemaContainer, sw);
                PersisterManager.getPersister().save(schemaContainer, sw);
                return true;

            } finally {
                if (is != null) {
                    is.close();
                }
            }
        }
        // Requests that are not multipart return false without writing a response, so the POST
        // handler sends nothing.
        return false;

    }

    /**
     * @param sw schema wrapper
     */
    public static void rewriteHttpSchemaLocations(SchemaWrapper sw) {
        // For each loaded schema that has a location, directives that point to it by an http URI
        // are rewritten as paths relative to the referencing schema.
        for (XSDSchemaType xsdType : sw.getSchemaType()) {
            XSDSchema xsd = xsdType.getSchema();
            // Schemas without a location are skipped, because the relative path is built from this
            // location.
            if (xsd.getSchemaLocation() != null) {
                for (XSDSchemaDirective d : xsd.getReferencingDirectives()) {
                    String uri = HttpInvokerImpl.makeHttpURI(d.getSchemaLocation());
                    // The eContainer test guarantees the cast below, so only directives placed
                    // directly inside a schema are rewritten.
                    if (HttpInvokerImpl.isHttpURI(uri) && (d.eContainer() instanceof XSDSchema)) {
                        XSDSchema referencingXSD = (XSDSchema) d.eContainer();
                        d.setSchemaLocation(convertSchemaLocation(referencingXSD.getSchemaLocation(),
                                                                  xsd.getSchemaLocation()));
                    }
                }
            }
        }
    }

    private static String convertSchemaLocation(String schemaLocation, String refLocation) {
        // First collapses each "segment/../" pair; for example, "/a/b/../c/x.xsd" becomes
        // "/a/c/x.xsd".
        Pattern p = Pattern.compile("[^/]+/\\.\\./");
        Matcher m = p.matcher(schemaLocation);
        while (m.find()) {
            // The matcher walks the original string, while each match is removed from the first
            // place it occurs in the current string.
            schemaLocation = schemaLocation.replaceFirst(Pattern.quote(m.group()), "");
        }

        int index = schemaLocation.lastIndexOf('/');
        // A location with a directory part is turned into one "../" per directory. Tracing
        // "a/c/x.xsd" with reference "types/y.xsd": "../c/x.xsd", then "../../x.xsd", then
        // "../../types/y.xsd".
        if (index > 0) {
            // A leading slash is dropped so that it does not count as an extra directory level.
            schemaLocation = schemaLocation.startsWith("/") ? schemaLocation.substring(1) : schemaLocation;
            p = Pattern.compile("[^/]+/");
            m = p.matcher(schemaLocation);
            while (m.find()) {
                schemaLocation = schemaLocation.replaceFirst(Pattern.quote(m.group()), "../");
            }
            index = schemaLocation.lastIndexOf('/');
            schemaLocation = schemaLocation.substring(0, index + 1) + refLocation;
        } else {
            // A location with no slash, or only a leading one such as "/x.xsd", returns
            // refLocation unchanged.
            schemaLocation = refLocation;
        }
        return schemaLocation;
    }

    /**
     * <pre>
     * Algorithm as follows:
     * 
     *  1. If rootXSDFileName supplied:
     *      a) look for rootXSDFileName in folderElob
     *         found: load that xsd into the wrapper.
     *         not found: return with an error that the
     *                   specified root xsd was not found
     *  2. If rootXSDFileName is not supplied:
     *      a) look for the top level xsds in the folderElob.
     *      b) only a single xsd was found:
     *             => load that xsd into the wrapper
     *      c) many xsds found: return with an error
     * </pre>
     * 
     * @param t tenant
     * @param creator creator
     * @param is input stream
     * @param schemaName schema name
     * @param schemaDescription schema description
     * @param rootXSDFileName root file
     * @param errors list
     * @param fileName file name
     * @param origFileName original file name
     * @throws IOException io ex
     * @return schemawrapper
     * 
     */
    public static SchemaWrapper doReadSchemasIntoWrapper(Tenant t, String creator, InputStream is, String fileName,
                                                         String schemaName, String schemaDescription,
                                                         String origFileName, String rootXSDFileName, List<String> errors)
                    throws IOException {
        // The raw upload is first saved as a single file named "uploaded_schema" in its own
        // temporary folder.
        FolderELob temp = createFolderELob();
        try {
            temp.readFrom("uploaded_schema", is);
            File filePathFile = null;
            // Only the first file returned is used; the loop exists only to fetch it.
            for (Iterator<File> iterator = temp.getFiles(); iterator.hasNext();) {
                filePathFile = iterator.next();
                break;
            }

            // A missing file throws an unchecked exception instead of adding to errors, so it
            // propagates out of doUploadSchema.
            if (filePathFile == null || !filePathFile.exists()) {
                throw new IllegalStateException("File: " + filePathFile + " does not exist.");
            }

            // A second folder holds the expanded archive, or else a copy of the single file, and
            // is what the resolver reads from.
            FolderELob lob = createFolderELob();
            try {
                try {
                    FileInputStream fis = new FileInputStream(filePathFile);
                    try {
                        lob.expandFrom(fis);
                    } finally {
                        fis.close();
                    }
                    // The xsd extension is set before the scan below and before the folder is
                    // passed on.
                    lob.setExtensions(new String[] { "xsd" });
                    /*
                     * pick the first existing XSD file, ignoring _MACOS and
                     * .svn folders
                     */
                    for (Iterator<File> iterator = lob.getFiles(); iterator.hasNext();) {
                        File f = iterator.next();
                        // Skips archive clutter; the first remaining XSD gives only its bare name,
                        // for example "main.xsd" from "sub/main.xsd".
                        if (f.exists() && !f.getPath().contains("_MACOS") && !f.getPath().contains(".svn")) {
                            // This name becomes the default schema name when none was typed. If no
                            // file qualifies, the upload name is kept.
                            fileName = f.getName();
                            break;
                        }
                    }
                } catch (IOException e) {
                    // could not be expanded as an archive: read the uploaded file as is
                    FileInputStream fis = new FileInputStream(filePathFile);
                    try {
                        // Stored under the upload name, which keeps the ".pdf" or ".xsd" suffix
                        // that loadSchemaFromStream uses to choose a parser.
                        lob.readFrom(fileName, fis);
                    } finally {
                        fis.close();
                    }
                }
                // The schemas must be fully loaded inside this call, because the folder is deleted
                // in the finally block below, whether this returns or throws.
                return doReadSchemasIntoWrapperIn(creator, lob, fileName, schemaName, schemaDescription, origFileName,
                                                  rootXSDFileName, errors);
            } finally {
                try {
                    lob.deleteFolder();
                } finally {
                    LOGGER.debug("Could not delete elob folder : {}", lob.getFolder());
                    lob = null;

                }
            }
        } finally {
            // The caller's stream is closed here as well as in doUploadSchema.
            is.close();
            is = null;
            try {
                temp.deleteFolder();
            } finally {
                LOGGER.debug("Could not delete temp elob folder : {}", temp.getFolder());
            }
        }
    }

    private static SchemaWrapper doReadSchemasIntoWrapperIn(String creator, FolderELob lob, String fileName,
                                                            String schemaName, String schemaDescription,
                                                            String origFileName, String rootXSDFileName,
                                                            List<String> errors) throws IOException {
        // The wrapper is created for the creator id, and metadata is filled before any schema is
        // parsed.
        SchemaWrapper sw = WrapperCreator.createSchemaWrapper(creator);

        // A null or empty name falls back to fileName; for example, a blank name with "orders.xsd"
        // found in the archive gives "orders.xsd".
        schemaName = (schemaName != null && schemaName.length() > 0) ? schemaName : fileName;

        sw.getMetadata().setName(schemaName);
        // Only null is replaced by the name; an empty description string is kept as it is.
        sw.getMetadata().setDescription((schemaDescription != null) ? schemaDescription : schemaName);
        // Metadata keeps the original upload name, such as an archive name, not the chosen root
        // XSD.
        sw.getMetadata().setFileName(origFileName);

        // One resolver factory, bound to this wrapper and folder, is passed to the schema load.
        XSDSchemaResolverAdapterFactory xf = new XSDSchemaResolverAdapterFactory(sw, lob);

        if (rootXSDFileName != null && rootXSDFileName.length() > 0) {
            // The user path is normalized to the folder's form; for example, "xsd\main.xsd"
            // becomes "/xsd/main.xsd".
            rootXSDFileName = FilenameUtils.separatorsToUnix(rootXSDFileName);
            if (!rootXSDFileName.startsWith("/")) {
                rootXSDFileName = "/" + rootXSDFileName;
            }
            File f = lob.getFile(rootXSDFileName);
            // A root that does not exist produces an error, and a directory (checked next)
            // produces a different one.
            if (f == null || !(f.exists())) {
                errors.add("Could not find root XSD File: " + rootXSDFileName);
                return null;
            }
            if (f != null && !f.isFile()) {
                errors.add("Root name is not an file: " + rootXSDFileName);
                return null;
            }
            processFile(schemaDescription, errors, sw, f, rootXSDFileName, xf);
        } else {
            // With no root given, only files directly in the top folder can be chosen, and exactly
            // one must qualify.
            String lobPath = lob.getFolder().getAbsolutePath();
            int found = 0;
            List<String> rootXSDFileNames = new ArrayList<String>();
            File f = null;
            File rootFile = null;
            for (Iterator<File> iterator = lob.getFiles(); iterator.hasNext();) {
                f = iterator.next();
                // Strips the folder path and its separator; for example, "/tmp/L/sub/a.xsd"
                // becomes "sub/a.xsd", which contains a separator and is skipped as nested.
                rootXSDFileName = f.getAbsolutePath().substring(lobPath.length() + 1);
                if (rootXSDFileName.indexOf(File.separatorChar) > 0) {
                    continue;
                }
                rootXSDFileName = FilenameUtils.separatorsToUnix(rootXSDFileName);
                if (!rootXSDFileName.startsWith("/")) {
                    rootXSDFileName = "/" + rootXSDFileName;
                }
                // Files that SchemaService.contains reports as already in the wrapper are not
                // counted as candidates.
                if (SchemaService.contains(sw, rootXSDFileName, null) != null) {
                    continue;
                }
                found++;
                rootXSDFileNames.add(rootXSDFileName);
                rootFile = f;
            }
            // f is non-null whenever the folder listed any file. A count of 0, with every file
            // nested, also takes this error, with an empty list in the message.
            if (f != null) {
                if (found != 1) {
                    errors.add("Many XSD files found, but no Root XSD file was specified: " + rootXSDFileNames);
                    return null;
                }
                processFile(schemaDescription, errors, sw, rootFile, rootXSDFileNames.get(0), xf);
            }
        }

        // Reached with an empty wrapper when the folder had no files or when processFile recorded
        // an error.
        if (sw.getSchemaType().isEmpty() == true) {
            errors.add("No XSD found in uploaded file. If you uploaded a zip file, you may need to specify a root XSD "
                       + "file name. This needs to be relative to the top level directory in the zip.");
            return null;
        }

        // Locations are rewritten while the schemas are still attached, before the detaching loop
        // below.
        rewriteHttpSchemaLocations(sw);

        // Remove the schemas from their resources so they are not written out with them
        // and do not stay loaded in the resource set.
        for (XSDSchemaType xsdType : sw.getSchemaType()) {
            XSDSchema xsd = xsdType.getSchema();
            if (xsd.eResource() != null) {
                xsd.eResource().getContents().remove(xsd);
            }
        }

        return sw;
    }

    private static void processFile(String schemaDescription, List<String> errors, SchemaWrapper sw, File f,
                                    String name, XSDSchemaResolverAdapterFactory xf) throws FileNotFoundException,
                    IOException {
        // The root is parsed with no resource set; the name given becomes its location and
        // resolves its suffix-based parser choice.
        InputStream is = new FileInputStream(f);
        try {
            XSDSchema schema = loadSchemaFromStream(null, is, name, errors, xf);
            // Any entry in the shared list stops processing, including errors recorded before this
            // call.
            if (!errors.isEmpty()) {
                return;
            }
            // Covers the case where the loader returns null without recording an error.
            if (schema == null || schema.getContents().isEmpty()) {
                String msg = "Empty or unparseable schema " + name;
                LOGGER.warn(msg);
                errors.add(msg);
                return;
            }
            String ofn = name;
            // Registered under a fresh UUID, with the stored file name forced to end in ".xsd";
            // for example, "/form.pdf" becomes "/form.pdf.xsd", while "/a.xsd" stays unchanged.
            XSDSchemaType xst = PersisterUtil.addSchema(sw,
                                                        schema,
                                                        UUIDGenerator.generateUUID(),
                                                        name,
                                                        schemaDescription,
                                                        name,
                                                        (ofn.endsWith(".xsd") ? ofn : ofn + ".xsd"));
            // this wrapper is not saved. The root wrapper is saved later
            if (xst != null) {
                // The added type becomes the wrapper's root only when addSchema returns one.
                sw.setRootSchemaType(xst);
            }

        } finally {
            is.close();
        }
    }

    @SuppressWarnings("unused")
    /**
     * @param parent parent
     * @param name name
     * @return file
     */
    private static File findFile(File parent, String name) {
        if (parent == null || !parent.isDirectory() || name == null) {
            return null;
        }

        for (File f : parent.listFiles()) {
            if (name.equals(f.getName())) {
                return f;
            }
        }

        return null;
    }

    /**
     * Helper method for loading a {@link XSDSchema} from an {@link InputStream}
     * 
     * @param rset resource set
     * @param is input stream
     * @param fileName file name
     * @param xf schema resolver adapter
     * @param errors list
     * @throws IOException io ex
     * @return schema
     */
    public static XSDSchema loadSchemaFromStream(ResourceSet rset, InputStream is, String fileName, List<String> errors,
                                                 XSDSchemaResolverAdapterFactory xf) throws IOException {
        XSDSchema schema = null;
        // The suffix test is case-sensitive, so "/Form.PDF" goes to the XSD loader.
        if (fileName.endsWith(".pdf")) {
            schema = PdfSchemaGenerator.generatePdfSchema(is, fileName);
        } else {
            try {
                // rset may be null, as it is from processFile; the factory is passed along for the
                // load.
                schema = FormsService.loadSchema(rset, fileName, is, xf);
            } catch (org.eclipse.emf.ecore.resource.Resource.IOWrappedException e) {
                errors.add("Error: " + fileName + " is not a well-formed schema: " + e.getMessage());
                return null;
            }
        }

        // A null result returns without adding an error; processFile reports this case itself.
        if (schema == null) {
            return null;
        }
        if (schema.getContents().isEmpty()) {
            errors.add("Error: Empty schema " + fileName);
            return null;
        }

        // Validation fills the diagnostics that errorDiagnostics reads next, so it must run before
        // that check.
        schema.validate();

        if (errorDiagnostics(errors, schema)) {
            return null;
        }

        // Schemas with no target namespace are rejected even when they are otherwise valid.
        if (schema.getTargetNamespace() == null) {
            String msg = "Uploaded schema has no target namespace. You must specify a target namespace.";
            LOGGER.error(msg);
            errors.add(msg);
            return null;
        }
        return schema;

    }

    private static boolean errorDiagnostics(List<String> errors, XSDSchema schema) {
        // XSDSchema has been validated, check validation diagnostics
        boolean hasErrors = false;
        for (Iterator<XSDDiagnostic> diagnostics = schema.getAllDiagnostics().iterator(); diagnostics.hasNext();) {
            XSDDiagnostic xsdDiagnostic = diagnostics.next();
            // The severity label is looked up from the XSD plugin's resources by a key built from
            // the severity literal.
            String localizedSeverity = XSDPlugin.INSTANCE.getString("_UI_XSDDiagnosticSeverity_"
                                                                    + xsdDiagnostic.getSeverity());
            // Information and warning diagnostics are only logged and never block the upload.
            if (xsdDiagnostic.getSeverity() == XSDDiagnosticSeverity.INFORMATION_LITERAL
                || (xsdDiagnostic.getSeverity() == XSDDiagnosticSeverity.WARNING_LITERAL)) {
                LOGGER.info(localizedSeverity + ": " + xsdDiagnostic.getMessage());
            }
            // any other is considered an error
            else {
                hasErrors = true;
                errors.add(localizedSeverity + ": " + xsdDiagnostic.getMessage());
            }
        }
        // True when at least one diagnostic was an error; every such diagnostic has already been
        // appended to errors.
        return hasErrors;
    }

    /**
     * Sets the tenant admin user as a request attribute for the upload and list pages.
     * @param request request
     * @param t tenant
     */
    public static void setupAdminUser(HttpServletRequest request, Tenant t) {

        // The admin user is looked up again on each call, and its null result is stored unchanged.
        request.setAttribute(TENANT_ADMIN_USER_ATTRIBUTE, ApplicationContainer.getUsers().getUser(t, t.getAdminUserId()));
    }

    private static FolderELob createFolderELob() {
        // Each call makes a separate folder, so the temporary copy and the expanded files never
        // share one.
        return new FolderELob();
    }

}
