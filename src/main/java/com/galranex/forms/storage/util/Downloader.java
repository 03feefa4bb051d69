package com.galranex.forms.storage.util;

import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.document.type.xsdtype.XSDDocumentType;
import com.galranex.forms.document.type.xsdtype.XSDSchemaType;
import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.flow.type.FormActivityType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.util.FormTypeUtil;
import com.galranex.forms.storage.FlowTypeWrapper;
import com.galranex.forms.storage.FormTypeWrapper;
import com.galranex.forms.storage.PathFilter;
import com.galranex.forms.storage.SchemaWrapper;
import com.galranex.forms.storage.WrappedException;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.Theme;
import com.galranex.forms.user.User;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDSchemaContent;
import org.eclipse.xsd.XSDSchemaDirective;
import org.eclipse.xsd.util.XSDConstants;
import org.eclipse.xsd.util.XSDResourceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exports what a persister stores as zip archives, laid out as in the store below the exported
 * object's folder:
 * <ul>
 * <li>a form type: "formtype.xml" (the form type as XMI), "customtypes.xsd" when it has custom
 * types, "assets/NAME" for each stored asset and "locales/FILE" for each language file;</li>
 * <li>a flow type: the same with "flowtype.xml", plus "formtypes/ID/assets/NAME" for the assets of
 * its activities' form types;</li>
 * <li>an application: "application.xml" (with its types inline, its flow types' step forms as
 * further roots), the files of each type
 * (custom types, assets, languages) below "formtypes/ID/" and "flowtypes/ID/", and the files of
 * its themes below "themes/ID/";</li>
 * <li>a form type taken out of a flow activity (downloadActivityFormType): a form type archive
 * with the schema files it refers to below "schemas/";</li>
 * <li>a schema wrapper: its schema files, each under the name it was uploaded as;</li>
 * <li>a user: "user.xml" (with its applications inline, their flow types' step forms as further
 * roots) and the files of the types of each application below "applications/ID/".</li>
 * </ul>
 * A language is exported as the stored file itself.
 */
public class Downloader {

	private static final Logger logger = LoggerFactory.getLogger("com.obvefen.forms.storage.util.Downloader");

	private final PersisterImpl persister;

	public Downloader(PersisterImpl persister) {
		this.persister = persister;
	}

	public Logger getLogger() {
		return logger;
	}

	/**
	 * A failure to read or write throws a WrappedException.
	 */
	public void downloadFormType(Application app, FormType ft, OutputStream out) {
		try {
			ZipOutputStream zip = new ZipOutputStream(out);
			writeFormType("", app, ft, zip);
			zip.finish();
			zip.flush();
		} catch (IOException e) {
			throw new WrappedException(e);
		}
	}

	public void downloadFlowType(Application app, FlowType flt, OutputStream out) throws IOException {
		ZipOutputStream zip = new ZipOutputStream(out);
		writeFlowType("", app, flt, zip);
		zip.finish();
		zip.flush();
	}

	public void downloadApplication(Application app, OutputStream out) throws IOException {
		ZipOutputStream zip = new ZipOutputStream(out);
		writeApplication("", app, zip);
		zip.finish();
		zip.flush();
	}

	/**
	 * Exports the stored user (loading it when needed) with its applications.
	 */
	public void downloadUser(Tenant tenant, String userId, OutputStream out) throws IOException {
		User user = persister.load(tenant.getId(), userId, null);
		if (user == null) {
			throw new FileNotFoundException("No user " + userId + " in tenant " + tenant.getId());
		}
		ZipOutputStream zip = new ZipOutputStream(out);
		writeXMI(PersisterIds.USER_FILE, withStepForms(user, user.getApplications()), zip);
		for (Application app : user.getApplications()) {
			writeTypeFiles(PersisterUtil.path(PersisterIds.APPLICATIONS, app.getId()) + PersisterUtil.PATH_SEPARATOR,
					app, zip);
		}
		zip.finish();
		zip.flush();
	}

	public void downloadLanguage(Application app, FormType ft, String locale, OutputStream out) throws IOException {
		if (!persister.loadLanguage(app.getOwner(), app, ft, locale, out)) {
			throw new FileNotFoundException("No language " + locale + " for form type " + ft.getId());
		}
	}

	public void downloadLanguage(Application app, FlowType flt, String locale, OutputStream out) throws IOException {
		if (!persister.loadLanguage(app.getOwner(), app, flt, locale, out)) {
			throw new FileNotFoundException("No language " + locale + " for flow type " + flt.getId());
		}
	}

	/**
	 * The files of a theme of the application (or of the user when app is null) at the root of
	 * the zip, as a theme upload takes them.
	 */
	public void downloadTheme(User user, Application app, Theme theme, OutputStream out) throws IOException {
		String folder = PersisterIds.getThemeFolder(user.getTenant().getId(), user.getId(),
				app != null ? app.getId() : null, theme.getId());
		ZipOutputStream zip = new ZipOutputStream(out);
		writeFiles("", folder.substring(0, folder.length() - PersisterUtil.PATH_SEPARATOR.length()), "", zip);
		zip.finish();
		zip.flush();
	}

	// ---- schemas

	/**
	 * The schema files of the wrapper as a zip: one entry per schema type with a schema, named by
	 * the file name it was uploaded as (so the schemas' imports and includes find each other),
	 * the root schema first.
	 */
	public void downloadSchema(SchemaWrapper sw, OutputStream out) throws IOException {
		ZipOutputStream zip = new ZipOutputStream(out);
		Set<String> names = new HashSet<String>();
		List<XSDSchemaType> types = new ArrayList<XSDSchemaType>(sw.getSchemaType());
		if (sw.getRootSchemaType() != null && types.remove(sw.getRootSchemaType())) {
			types.add(0, sw.getRootSchemaType());
		}
		for (XSDSchemaType xst : types) {
			XSDSchema schema = xst.getSchema();
			if (schema == null) {
				logger.warn("Schema type {} of schema {} has no schema; left out", xst.getId(), sw.getId());
				continue;
			}
			String name = fileName(xst.getOrigFileName() != null ? xst.getOrigFileName() : schema.getSchemaLocation(),
					xst.getId());
			writeSchema(unique(names, name + ".xsd"), schema, zip);
		}
		zip.finish();
		zip.flush();
	}

	/**
	 * Puts into the scratch persister p the schemas the form type's document types come from
	 * (and the schemas they import or include), as files of the application's "schemas" folder,
	 * and returns their paths in p.
	 */
	public List<String> extractReferencedSchemas(Application app, FormType ft, ArquivoPersister p) throws IOException {
		List<XSDSchema> schemas = new ArrayList<XSDSchema>();
		if (ft.getDocumentTypeSet() != null) {
			for (DocumentType dt : ft.getDocumentTypeSet().getDocumentTypes()) {
				if (dt instanceof XSDDocumentType) {
					XSDElementDeclaration decl = ((XSDDocumentType) dt).getXsdElementDeclaration();
					if (decl == null || decl.eIsProxy() || decl.getSchema() == null) {
						logger.warn("Document type {} of form type {}: schema not found", dt.getId(), ft.getId());
						continue;
					}
					collectSchemas(decl.getSchema(), schemas);
				}
			}
		}
		User owner = app.getOwner();
		String folder = PersisterUtil.path(PersisterIds.getApplicationFolder(owner.getTenant().getId(), owner.getId(),
				app.getId()), PersisterIds.SCHEMAS) + PersisterUtil.PATH_SEPARATOR;
		Set<String> names = new HashSet<String>();
		List<String> paths = new ArrayList<String>();
		for (XSDSchema schema : schemas) {
			XSDSchemaType xst = findSchemaType(app, schema);
			String name = fileName(xst != null && xst.getOrigFileName() != null ? xst.getOrigFileName()
					: schema.getSchemaLocation(), "schema" + (paths.size() + 1));
			name = unique(names, name + ".xsd");
			name = name.substring(0, name.length() - ".xsd".length());
			p.save(owner, app, name, schema);
			paths.add(folder + name + ".xsd");
		}
		return paths;
	}

	/**
	 * The schema files below folder of the persister p (the application's "schemas" folder when
	 * folder is null) that the form type refers to: its custom types ("ID_types.xsd"), the
	 * schemas of the target namespaces of its document types and, in turn, the files those
	 * import or include. Unreadable files are logged to logger and left out.
	 */
	public static List<String> getReferencedSchemas(Application app, PersisterImpl p, FormType ft, String folder,
			Logger logger) throws IOException {
		if (folder == null) {
			User owner = app.getOwner();
			folder = PersisterUtil.path(PersisterIds.getApplicationFolder(owner.getTenant().getId(), owner.getId(),
					app.getId()), PersisterIds.SCHEMAS) + PersisterUtil.PATH_SEPARATOR;
		}
		Set<String> namespaces = new HashSet<String>();
		if (ft.getDocumentTypeSet() != null) {
			for (DocumentType dt : ft.getDocumentTypeSet().getDocumentTypes()) {
				namespaces.add(dt.getTargetNamespace() == null ? "" : dt.getTargetNamespace());
			}
		}
		// each file: its target namespace and the names of the files it refers to
		Map<String, String> targetNamespaces = new LinkedHashMap<String, String>();
		Map<String, List<String>> locations = new LinkedHashMap<String, List<String>>();
		Iterator<String> files = p.getURIHandler().doGetChildren(folder, PathFilter.FILES_ONLY);
		while (files.hasNext()) {
			String path = files.next();
			while (path.startsWith(PersisterUtil.PATH_SEPARATOR)) {
				path = path.substring(1);
			}
			if (!path.endsWith(".xsd")) {
				continue;
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			XSDSchema schema = null;
			try {
				if (p.loadResource(path, bos)) {
					XSDResourceImpl rs = new XSDResourceImpl(URI.createURI(PersisterUtil.name(path)));
					rs.load(new ByteArrayInputStream(bos.toByteArray()), null);
					schema = rs.getSchema();
				}
			} catch (Exception e) {
				logger.warn("Unreadable schema " + path + "; left out", e);
			}
			if (schema == null) {
				continue;
			}
			targetNamespaces.put(path, schema.getTargetNamespace() == null ? "" : schema.getTargetNamespace());
			List<String> refs = new ArrayList<String>();
			for (XSDSchemaContent c : schema.getContents()) {
				if (c instanceof XSDSchemaDirective && ((XSDSchemaDirective) c).getSchemaLocation() != null) {
					refs.add(PersisterUtil.name(((XSDSchemaDirective) c).getSchemaLocation()));
				}
			}
			locations.put(path, refs);
		}
		List<String> result = new ArrayList<String>();
		for (Map.Entry<String, String> e : targetNamespaces.entrySet()) {
			String name = PersisterUtil.name(e.getKey());
			if (name.equals(ft.getId() + "_types.xsd") || namespaces.contains(e.getValue())) {
				result.add(e.getKey());
			}
		}
		for (int i = 0; i < result.size(); i++) {
			for (String ref : locations.get(result.get(i))) {
				for (String path : targetNamespaces.keySet()) {
					if (PersisterUtil.name(path).equals(ref) && !result.contains(path)) {
						result.add(path);
					}
				}
			}
		}
		return result;
	}

	/**
	 * The form type archive (as downloadFormType) of a form type stored in this downloader's
	 * persister (e.g. one taken out of a flow activity into a scratch persister), with the given
	 * schema files of that persister below "schemas/".
	 */
	public void downloadActivityFormType(Application app, FormType ft, List<String> xsdFiles, OutputStream out)
			throws IOException {
		ZipOutputStream zip = new ZipOutputStream(out);
		writeFormType("", app, ft, zip);
		Set<String> names = new HashSet<String>();
		if (xsdFiles != null) {
			for (String path : xsdFiles) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				if (!persister.loadResource(path, bos)) {
					logger.warn("Schema {} not stored; left out of the archive", path);
					continue;
				}
				String name = PersisterUtil.name(path);
				if (!names.add(name)) {
					continue;
				}
				zip.putNextEntry(new ZipEntry(PersisterUtil.path(PersisterIds.SCHEMAS, name)));
				zip.write(bos.toByteArray());
				zip.closeEntry();
			}
		}
		zip.finish();
		zip.flush();
	}

	private static void collectSchemas(XSDSchema schema, List<XSDSchema> schemas) {
		if (schema == null || schemas.contains(schema)
				|| XSDConstants.isSchemaForSchemaNamespace(schema.getTargetNamespace())) {
			return;
		}
		schemas.add(schema);
		for (XSDSchemaContent c : schema.getContents()) {
			if (c instanceof XSDSchemaDirective) {
				collectSchemas(((XSDSchemaDirective) c).getResolvedSchema(), schemas);
			}
		}
	}

	/**
	 * The schema type of one of the application's schema wrappers holding the schema, or null.
	 */
	private static XSDSchemaType findSchemaType(Application app, XSDSchema schema) {
		for (SchemaWrapper sw : app.getSchemas()) {
			for (XSDSchemaType xst : sw.getSchemaType()) {
				if (xst.getSchema() == schema) {
					return xst;
				}
			}
		}
		return null;
	}

	/**
	 * The last name of the location without ".xsd", or fallback when there is none.
	 */
	private static String fileName(String location, String fallback) {
		String name = location != null ? PersisterUtil.name(location.replace('\\', '/')) : null;
		if (name != null && name.endsWith(".xsd")) {
			name = name.substring(0, name.length() - ".xsd".length());
		}
		return name == null || name.length() == 0 ? fallback : name;
	}

	/**
	 * name, or name with a number before its extension when names already has it; added to
	 * names.
	 */
	private static String unique(Set<String> names, String name) {
		String result = name;
		int dot = name.lastIndexOf('.');
		for (int i = 2; names.contains(result); i++) {
			result = dot > 0 ? name.substring(0, dot) + i + name.substring(dot) : name + i;
		}
		names.add(result);
		return result;
	}

	// ---- archive parts

	/**
	 * The application as XMI with its types inline and its flow types' step forms as further
	 * roots (as writeFlowType's), and the files of each type below "formtypes/ID/" and
	 * "flowtypes/ID/".
	 */
	private void writeApplication(String prefix, Application app, ZipOutputStream zip) throws IOException {
		// the device layouts made after the last commit have binding types of their own (writeFormType)
		for (FormTypeWrapper w : app.getFormTypes()) {
			if (w.getFormType() != null) {
				FormTypeUtil.adoptBindingTypes(w.getFormType());
			}
		}
		writeXMI(prefix + PersisterIds.APPLICATION_FILE, withStepForms(app, Collections.singletonList(app)), zip);
		writeTypeFiles(prefix, app, zip);
		User owner = app.getOwner();
		writeFiles(prefix, PersisterIds.getApplicationFolder(owner.getTenant().getId(), owner.getId(), app.getId()),
				PersisterIds.THEMES, zip);
	}

	private void writeTypeFiles(String prefix, Application app, ZipOutputStream zip) throws IOException {
		User owner = app.getOwner();
		String tenantId = owner.getTenant().getId();
		for (FormTypeWrapper w : app.getFormTypes()) {
			FormType ft = w.getFormType();
			if (ft == null) {
				continue;
			}
			String p = prefix + PersisterUtil.path(PersisterIds.FORMTYPES, ft.getId()) + PersisterUtil.PATH_SEPARATOR;
			if (ft.getCustomTypes() != null) {
				writeSchema(p + PersisterIds.FORM_SCHEMA_FILE, ft.getCustomTypes(), zip);
			}
			String folder = PersisterIds.getFormFolder(tenantId, owner.getId(), app.getId(), ft.getId());
			writeFiles(p, folder, PersisterIds.ASSETS, zip);
			writeFiles(p, folder, PersisterIds.LOCALES, zip);
		}
		for (FlowTypeWrapper w : app.getFlowTypes()) {
			FlowType flt = w.getFlowType();
			if (flt == null) {
				continue;
			}
			String p = prefix + PersisterUtil.path(PersisterIds.FLOWTYPES, flt.getId()) + PersisterUtil.PATH_SEPARATOR;
			if (flt.getCustomTypes() != null) {
				writeSchema(p + PersisterIds.FORM_SCHEMA_FILE, flt.getCustomTypes(), zip);
			}
			String folder = PersisterIds.getFlowFolder(tenantId, owner.getId(), app.getId(), flt.getId());
			writeFiles(p, folder, PersisterIds.ASSETS, zip);
			writeFiles(p, folder, PersisterIds.LOCALES, zip);
			writeFiles(p, folder, PersisterIds.FORMTYPES, zip);
			writeFiles(p, folder, PersisterIds.ACTIVITIES, zip);
		}
	}

	private void writeFormType(String prefix, Application app, FormType ft, ZipOutputStream zip) throws IOException {
		User owner = app.getOwner();
		String tenantId = owner.getTenant().getId();
		// the device layouts made after the last commit have binding types of their own
		FormTypeUtil.adoptBindingTypes(ft);
		writeXMI(prefix + PersisterIds.FORMTYPE_FILE, ft, zip);
		if (ft.getCustomTypes() != null) {
			writeSchema(prefix + PersisterIds.FORM_SCHEMA_FILE, ft.getCustomTypes(), zip);
		}
		String folder = PersisterIds.getFormFolder(tenantId, owner.getId(), app.getId(), ft.getId());
		writeFiles(prefix, folder, PersisterIds.ASSETS, zip);
		writeFiles(prefix, folder, PersisterIds.LOCALES, zip);
	}

	private void writeFlowType(String prefix, Application app, FlowType flt, ZipOutputStream zip) throws IOException {
		User owner = app.getOwner();
		String tenantId = owner.getTenant().getId();
		writeXMI(prefix + PersisterIds.FLOWTYPE_FILE, withStepForms(flt), zip);
		if (flt.getCustomTypes() != null) {
			writeSchema(prefix + PersisterIds.FORM_SCHEMA_FILE, flt.getCustomTypes(), zip);
		}
		String folder = PersisterIds.getFlowFolder(tenantId, owner.getId(), app.getId(), flt.getId());
		writeFiles(prefix, folder, PersisterIds.ASSETS, zip);
		writeFiles(prefix, folder, PersisterIds.LOCALES, zip);
		writeFiles(prefix, folder, PersisterIds.FORMTYPES, zip);
		writeFiles(prefix, folder, PersisterIds.ACTIVITIES, zip);
	}

	/**
	 * Every stored file below folder/sub, under the same relative name below prefix.
	 */
	private void writeFiles(String prefix, String folder, String sub, ZipOutputStream zip) throws IOException {
		String from = PersisterUtil.path(folder, sub) + PersisterUtil.PATH_SEPARATOR;
		Iterator<String> files = persister.getURIHandler().doGetNested(from);
		while (files.hasNext()) {
			String path = files.next();
			while (path.startsWith(PersisterUtil.PATH_SEPARATOR)) {
				path = path.substring(1);
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			if (!persister.loadResource(path, bos)) {
				continue;
			}
			String name = prefix + PersisterUtil.path(sub, path.substring(from.length()));
			zip.putNextEntry(new ZipEntry(name));
			zip.write(bos.toByteArray());
			zip.closeEntry();
		}
	}

	/**
	 * The flow type, then the wrappers of its steps' form types: no one contains them, so they
	 * are written as further roots beside the flow type (Uploader reads the first root). A step
	 * form edited in the designer holds the binding types of its new controls, as writeFormType's.
	 */
	private static List<EObject> withStepForms(FlowType flt) {
		List<EObject> roots = new ArrayList<EObject>();
		roots.add(flt);
		for (ActivityType at : flt.getActivityTypes()) {
			if (at instanceof FormActivityType) {
				FormTypeWrapper w = ((FormActivityType) at).getFormType();
				if (w != null && !roots.contains(w)) {
					if (w.getFormType() != null) {
						FormTypeUtil.adoptBindingTypes(w.getFormType());
					}
					roots.add(w);
				}
			}
		}
		return roots;
	}

	/** The root, then the step forms of the flow types of the applications as further roots. */
	private static List<EObject> withStepForms(EObject root, List<Application> apps) {
		List<EObject> roots = new ArrayList<EObject>();
		roots.add(root);
		for (Application app : apps) {
			for (FlowTypeWrapper w : app.getFlowTypes()) {
				if (w.getFlowType() != null) {
					List<EObject> steps = withStepForms(w.getFlowType());
					roots.addAll(steps.subList(1, steps.size()));
				}
			}
		}
		return roots;
	}

	private static void writeXMI(String name, List<EObject> objects, ZipOutputStream zip) throws IOException {
		Resource rs = new XMIResourceImpl(URI.createURI(name));
		rs.getContents().addAll(EcoreUtil.copyAll(objects));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		rs.save(bos, PersisterResourceSet.saveOptions());
		zip.putNextEntry(new ZipEntry(name));
		zip.write(bos.toByteArray());
		zip.closeEntry();
	}

	/**
	 * The object as XMI: a copy in a resource of its own, so the object stays where it is;
	 * references outside the copy are written as links to the resources holding them.
	 */
	private static void writeXMI(String name, EObject object, ZipOutputStream zip) throws IOException {
		Resource rs = new XMIResourceImpl(URI.createURI(name));
		rs.getContents().add(EcoreUtil.copy(object));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		rs.save(bos, PersisterResourceSet.saveOptions());
		zip.putNextEntry(new ZipEntry(name));
		zip.write(bos.toByteArray());
		zip.closeEntry();
	}

	private void writeSchema(String name, XSDSchema schema, ZipOutputStream zip) throws IOException {
		XSDSchema copy = (XSDSchema) schema.cloneConcreteComponent(true, false);
		XSDResourceImpl rs = new XSDResourceImpl(URI.createURI(name));
		rs.getContents().add(copy);
		byte[] bytes = PersisterImpl.serializeSchema(rs);
		zip.putNextEntry(new ZipEntry(name));
		zip.write(bytes);
		zip.closeEntry();
	}
}
