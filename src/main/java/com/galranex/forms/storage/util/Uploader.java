package com.galranex.forms.storage.util;

import com.galranex.forms.core.Type;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.storage.FlowTypeWrapper;
import com.galranex.forms.storage.FormTypeWrapper;
import com.galranex.forms.storage.WrappedException;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.Theme;
import com.galranex.forms.user.User;
import com.galranex.forms.user.UserFactory;
import com.galranex.forms.user.UserPackage;
import com.galranex.forms.util.FormsUtil;
import com.galranex.util.UUIDGenerator;
import com.obvefen.security.Subject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.InternalEList;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.util.XSDResourceImpl;

/**
 * Imports the archives Downloader writes (see there for their layout) into a persister, and
 * stores uploaded languages and themes.
 */
public class Uploader {

	private final PersisterImpl persister;

	public Uploader(PersisterImpl persister) {
		this.persister = persister;
	}

	// ---- languages and themes

	public void uploadLanguage(Application app, FormType ft, String locale, InputStream is, boolean unicode)
			throws IOException {
		persister.saveLanguage(app.getOwner(), app, ft, locale, is, unicode);
	}

	public void uploadLanguage(Application app, FlowType flt, String locale, InputStream is, boolean unicode)
			throws IOException {
		persister.saveLanguage(app.getOwner(), app, flt, locale, is, unicode);
	}

	/**
	 * A new theme of the application (or of the user when app is null) made of the files of the
	 * zip; the owner is saved with it.
	 */
	public Theme uploadTheme(User user, Application app, InputStream zip, String name, String description)
			throws IOException {
		Theme theme = (Theme) UserFactory.eINSTANCE.create((EClass) UserPackage.eINSTANCE.getEClassifier("Theme"));
		theme.setId(UUIDGenerator.generateUUID());
		theme.setName(name);
		theme.setDescription(description);
		theme.setUpdated(new Date());
		if (app != null) {
			// an application's theme has no owner: its container is the application
			// (ThemeResource.getThemeBaseUrl, ThemeResource's edit check)
			persister.saveTheme(app, theme, zip);
			app.getThemes().add(theme);
			if (!app.isTransient()) {
				persister.save(app);
			}
		} else {
			theme.setOwner(user);
			persister.saveTheme(user, theme, zip);
			user.getThemes().add(theme);
			persister.save(user);
		}
		return theme;
	}

	// ---- form and flow types

	/**
	 * A new form type (with a new id) of the application from a form type archive, with its custom
	 * types, assets and languages; with cleanXss, scripts are taken out of its labels, hints and
	 * help. A transient application's form type is not stored (its files are). An unreadable
	 * archive throws a WrappedException.
	 */
	public FormType uploadFormType(Subject subject, Application app, InputStream is, boolean cleanXss) {
		try {
			return uploadFormType(subject, app, is, false, false, cleanXss);
		} catch (IOException e) {
			throw new WrappedException(e);
		}
	}

	/**
	 * A form type of the application from a form type archive: with override a form type of the
	 * same id is replaced (keeping the id), otherwise it gets a new id; ignoreXsd and cleanXss as
	 * for uploadFlowOrFormType.
	 */
	public FormType uploadFormType(Subject subject, Application app, InputStream is, boolean override,
			boolean ignoreXsd, boolean cleanXss) throws IOException {
		Type t = uploadFlowOrFormType(subject, app, is, override, ignoreXsd, cleanXss);
		if (!(t instanceof FormType)) {
			throw new IOException("Not a form type archive");
		}
		return (FormType) t;
	}

	public FlowType uploadFlowType(Subject subject, Application app, InputStream is, boolean override,
			boolean ignoreXsd, boolean cleanXss) throws IOException {
		Type t = uploadFlowOrFormType(subject, app, is, override, ignoreXsd, cleanXss);
		if (!(t instanceof FlowType)) {
			throw new IOException("Not a flow type archive");
		}
		return (FlowType) t;
	}

	/**
	 * Imports a form or flow type archive into the application. With override, a type of the
	 * same id already in the application is replaced (keeping the id); otherwise the type (and a
	 * flow type's default flow) gets a new id. With ignoreXsd the archive's custom types are left out.
	 */
	public Type uploadFlowOrFormType(Subject subject, Application app, InputStream is, boolean override,
			boolean ignoreXsd, boolean cleanXss) throws IOException {
		Map<String, byte[]> entries = read(is);
		boolean form = entries.containsKey(PersisterIds.FORMTYPE_FILE);
		byte[] xmi = entries.get(form ? PersisterIds.FORMTYPE_FILE : PersisterIds.FLOWTYPE_FILE);
		if (xmi == null) {
			throw new IOException("Neither " + PersisterIds.FORMTYPE_FILE + " nor " + PersisterIds.FLOWTYPE_FILE
					+ " in the archive");
		}
		Type type = (Type) loadXMI(xmi);
		XSDSchema types = null;
		if (!ignoreXsd && entries.containsKey(PersisterIds.FORM_SCHEMA_FILE)) {
			XSDResourceImpl rs = loadSchemaResource(entries.get(PersisterIds.FORM_SCHEMA_FILE));
			relinkCustomTypes(type, PersisterUtil.path(form ? PersisterIds.FORMTYPES : PersisterIds.FLOWTYPES,
					type.getId(), PersisterIds.FORM_SCHEMA_FILE), rs);
			types = rs.getSchema();
		}
		if (cleanXss) {
			cleanXss(type);
		}
		boolean replaced = override && replace(app, type);
		if (!replaced) {
			type.setId(UUIDGenerator.generateUUID());
			if (form) {
				FormTypeWrapper w = WrapperCreator.createFormTypeWrapper(app.getOwner());
				w.setFormType((FormType) type);
				app.getFormTypes().add(w);
			} else {
				// the designer's copy is found by the default flow's id: one of its own
				((FlowType) type).getDefaultFlow().setId(UUIDGenerator.generateUUID());
				FlowTypeWrapper w = WrapperCreator.createFlowTypeWrapper(app.getOwner());
				w.setFlowType((FlowType) type);
				app.getFlowTypes().add(w);
			}
		}
		if (form) {
			((FormType) type).setCustomTypes(types);
		} else {
			((FlowType) type).setCustomTypes(types);
		}
		storeFiles(app, type, entries);
		if (!app.isTransient()) {
			if (form) {
				persister.onNewFormType(app, (FormType) type);
			} else {
				persister.onNewFlowType(app, (FlowType) type);
			}
			persister.save(app);
		}
		return type;
	}

	/**
	 * Puts type in the place of the application's type with the same id; false when there is
	 * none.
	 */
	private static boolean replace(Application app, Type type) {
		if (type instanceof FormType) {
			for (FormTypeWrapper w : app.getFormTypes()) {
				if (w.getFormType() != null && type.getId().equals(w.getFormType().getId())) {
					w.setFormType((FormType) type);
					return true;
				}
			}
		} else {
			for (FlowTypeWrapper w : app.getFlowTypes()) {
				if (w.getFlowType() != null && type.getId().equals(w.getFlowType().getId())) {
					w.setFlowType((FlowType) type);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Stores the assets and languages of the archive (and, for a flow type, the assets of its
	 * activities) in the type's folder.
	 */
	private void storeFiles(Application app, Type type, Map<String, byte[]> entries) throws IOException {
		User owner = app.getOwner();
		String folder = type instanceof FormType
				? PersisterIds.getFormFolder(owner.getTenant().getId(), owner.getId(), app.getId(), type.getId())
				: PersisterIds.getFlowFolder(owner.getTenant().getId(), owner.getId(), app.getId(), type.getId());
		for (Map.Entry<String, byte[]> e : entries.entrySet()) {
			String name = e.getKey();
			if (name.startsWith(PersisterIds.ASSETS + PersisterUtil.PATH_SEPARATOR)
					|| name.startsWith(PersisterIds.LOCALES + PersisterUtil.PATH_SEPARATOR)
					|| (type instanceof FlowType && (name.startsWith(PersisterIds.FORMTYPES + PersisterUtil.PATH_SEPARATOR)
							|| name.startsWith(PersisterIds.ACTIVITIES + PersisterUtil.PATH_SEPARATOR)))) {
				persister.getURIHandler().doSaveResource(PersisterUtil.path(folder, name), new ByteArrayInputStream(e.getValue()));
			}
		}
	}

	/**
	 * Takes scripts out of the labels, hints and help texts of the type's contents.
	 */
	private static void cleanXss(EObject type) {
		for (TreeIterator<EObject> i = type.eAllContents(); i.hasNext();) {
			EObject o = i.next();
			for (EAttribute a : o.eClass().getEAllAttributes()) {
				String n = a.getName();
				if (a.getEType().getInstanceClass() == String.class && !a.isMany() && a.isChangeable()
						&& ("label".equals(n) || "hint".equals(n) || "help".equals(n))) {
					String v = (String) o.eGet(a);
					String clean = FormsUtil.makeXSSSafeHtml(v);
					if (v != null && !v.equals(clean)) {
						o.eSet(a, clean);
					}
				}
			}
		}
	}

	// ---- applications

	/**
	 * Imports an application archive (Downloader.downloadApplication) into the user, with its
	 * form and flow types, their custom types, assets and languages, and its themes' files. The
	 * application and its types keep their ids. When the user already has an application of that
	 * id: with override it is replaced (everything stored for it is removed first, and the ids of
	 * its types the archive lacks are added to typesRemoved); otherwise with copy the upload
	 * becomes a new application with a new id; with neither an IllegalArgumentException tells
	 * the caller to choose, as it tells of an archive that is empty or holds no application. With
	 * cleanXss, scripts are taken out of labels, hints and help. globalUser is the user holding
	 * the shared resources (or null). A transient user's application is not stored (its files
	 * are).
	 */
	public Application uploadApplication(Subject subject, User user, User globalUser, InputStream is,
			boolean override, boolean copy, Set<String> typesRemoved, boolean cleanXss) throws IOException {
		if (user == null || user.getTenant() == null) {
			throw new IllegalArgumentException("No user to upload the application to");
		}
		Map<String, byte[]> entries;
		EObject root;
		try {
			entries = read(is);
			byte[] xmi = entries.get(PersisterIds.APPLICATION_FILE);
			if (xmi == null) {
				throw new IllegalArgumentException("Not an application archive: it has no " + PersisterIds.APPLICATION_FILE);
			}
			root = loadXMI(xmi);
		} catch (IOException e) {
			throw new IllegalArgumentException("Not an application archive: " + e.getMessage(), e);
		}
		if (!(root instanceof Application)) {
			throw new IllegalArgumentException("Not an application archive: " + PersisterIds.APPLICATION_FILE
					+ " holds a " + root.eClass().getName());
		}
		Application app = (Application) root;
		if (app.getId() == null) {
			app.setId(UUIDGenerator.generateUUID());
		}

		// the custom types of each type, its references to them pointed at the archive's copy
		Map<Type, XSDSchema> customTypes = new LinkedHashMap<Type, XSDSchema>();
		for (Type type : types(app)) {
			String file = PersisterUtil.path(type instanceof FormType ? PersisterIds.FORMTYPES : PersisterIds.FLOWTYPES,
					type.getId(), PersisterIds.FORM_SCHEMA_FILE);
			if (entries.containsKey(file)) {
				XSDResourceImpl rs = loadSchemaResource(entries.get(file));
				relinkCustomTypes(app, file, rs);
				customTypes.put(type, rs.getSchema());
			}
		}
		if (cleanXss) {
			cleanXss(app);
		}

		Application existing = user.getApplication(app.getId());
		int index = -1;
		if (existing != null) {
			if (override) {
				Set<String> kept = new HashSet<String>();
				for (Type type : types(app)) {
					kept.add(type.getId());
				}
				for (Type type : types(existing)) {
					if (!kept.contains(type.getId()) && typesRemoved != null) {
						typesRemoved.add(type.getId());
					}
				}
				index = user.getApplications().indexOf(existing);
				user.getApplications().remove(existing);
				persister.removeStored(PersisterIds.getApplicationFolder(user.getTenant().getId(), user.getId(),
						existing.getId()));
			} else if (copy) {
				app.setId(UUIDGenerator.generateUUID());
			} else {
				throw new IllegalArgumentException("The application '" + existing.getName()
						+ "' already exists: replace it or upload a copy");
			}
		}
		if (index >= 0 && index <= user.getApplications().size()) {
			user.getApplications().add(index, app);
		} else {
			user.getApplications().add(app);
		}

		for (Map.Entry<Type, XSDSchema> e : customTypes.entrySet()) {
			if (e.getKey() instanceof FormType) {
				((FormType) e.getKey()).setCustomTypes(e.getValue());
			} else {
				((FlowType) e.getKey()).setCustomTypes(e.getValue());
			}
		}
		for (Type type : types(app)) {
			storeFiles(app, type, below(entries, PersisterUtil.path(type instanceof FormType
					? PersisterIds.FORMTYPES : PersisterIds.FLOWTYPES, type.getId()) + PersisterUtil.PATH_SEPARATOR));
		}
		String appFolder = PersisterIds.getApplicationFolder(user.getTenant().getId(), user.getId(), app.getId());
		for (Map.Entry<String, byte[]> e : entries.entrySet()) {
			if (e.getKey().startsWith(PersisterIds.THEMES + PersisterUtil.PATH_SEPARATOR)) {
				persister.getURIHandler().doSaveResource(PersisterUtil.path(appFolder, e.getKey()),
						new ByteArrayInputStream(e.getValue()));
			}
		}

		persister.initializeApplication(globalUser, user, app);
		for (FormTypeWrapper w : app.getFormTypes()) {
			if (w.getFormType() != null) {
				persister.doInitFormType(user, app, w, w.getFormType());
			}
		}
		for (FlowTypeWrapper w : app.getFlowTypes()) {
			if (w.getFlowType() != null) {
				persister.doInitFlowType(user, app, w, w.getFlowType());
			}
		}
		if (!user.isTransient()) {
			persister.save(app);
		}
		return app;
	}

	/**
	 * The form and flow types of the application.
	 */
	private static List<Type> types(Application app) {
		List<Type> types = new ArrayList<Type>();
		for (FormTypeWrapper w : app.getFormTypes()) {
			if (w.getFormType() != null) {
				types.add(w.getFormType());
			}
		}
		for (FlowTypeWrapper w : app.getFlowTypes()) {
			if (w.getFlowType() != null) {
				types.add(w.getFlowType());
			}
		}
		return types;
	}

	/**
	 * The entries below prefix, named relative to it.
	 */
	private static Map<String, byte[]> below(Map<String, byte[]> entries, String prefix) {
		Map<String, byte[]> own = new LinkedHashMap<String, byte[]>();
		for (Map.Entry<String, byte[]> e : entries.entrySet()) {
			if (e.getKey().startsWith(prefix)) {
				own.put(e.getKey().substring(prefix.length()), e.getValue());
			}
		}
		return own;
	}

	/**
	 * The archive's XMI refers to custom types by the store path they had where it was
	 * exported (".../formtypes/ID/customtypes.xsd#fragment"); points every such reference below
	 * root whose path ends with file at the same definition of the archive's schema resource.
	 */
	private static void relinkCustomTypes(EObject root, String file, XSDResourceImpl rs) {
		List<EObject> objects = new ArrayList<EObject>();
		objects.add(root);
		for (TreeIterator<EObject> i = root.eAllContents(); i.hasNext();) {
			objects.add(i.next());
		}
		String suffix = PersisterUtil.PATH_SEPARATOR + file;
		for (EObject o : objects) {
			for (EReference ref : o.eClass().getEAllReferences()) {
				if (ref.isContainment() || ref.isContainer() || ref.isDerived() || !ref.isChangeable()) {
					continue;
				}
				if (ref.isMany()) {
					@SuppressWarnings("unchecked")
					List<EObject> values = ((InternalEList<EObject>) o.eGet(ref, false)).basicList();
					for (int i = 0; i < values.size(); i++) {
						EObject to = relinked(values.get(i), suffix, file, rs);
						if (to != null) {
							@SuppressWarnings("unchecked")
							List<EObject> list = (List<EObject>) o.eGet(ref);
							list.set(i, to);
						}
					}
				} else {
					EObject to = relinked((EObject) o.eGet(ref, false), suffix, file, rs);
					if (to != null) {
						o.eSet(ref, to);
					}
				}
			}
		}
	}

	private static EObject relinked(EObject value, String suffix, String file, XSDResourceImpl rs) {
		if (value == null || !value.eIsProxy()) {
			return null;
		}
		URI uri = ((InternalEObject) value).eProxyURI();
		String path = uri.trimFragment().toString();
		if (!(path.endsWith(suffix) || path.equals(file)) || uri.fragment() == null) {
			return null;
		}
		return rs.getEObject(uri.fragment());
	}

	// ---- users

	/**
	 * Imports a user archive (Downloader.downloadUser) into the tenant and saves the user with its
	 * applications; the ids are kept.
	 */
	public User uploadUser(Tenant tenant, InputStream is) throws IOException {
		Map<String, byte[]> entries = read(is);
		byte[] xmi = entries.get(PersisterIds.USER_FILE);
		if (xmi == null) {
			throw new IOException("No " + PersisterIds.USER_FILE + " in the archive");
		}
		User user = (User) loadXMI(xmi);
		user.setTenant(tenant);
		for (Application app : user.getApplications()) {
			String prefix = PersisterUtil.path(PersisterIds.APPLICATIONS, app.getId()) + PersisterUtil.PATH_SEPARATOR;
			for (FormTypeWrapper w : app.getFormTypes()) {
				if (w.getFormType() != null) {
					importTypeFiles(app, w.getFormType(), prefix + PersisterUtil.path(PersisterIds.FORMTYPES,
							w.getFormType().getId()) + PersisterUtil.PATH_SEPARATOR, entries);
				}
			}
			for (FlowTypeWrapper w : app.getFlowTypes()) {
				if (w.getFlowType() != null) {
					importTypeFiles(app, w.getFlowType(), prefix + PersisterUtil.path(PersisterIds.FLOWTYPES,
							w.getFlowType().getId()) + PersisterUtil.PATH_SEPARATOR, entries);
				}
			}
		}
		persister.save(user);
		return user;
	}

	private void importTypeFiles(Application app, Type type, String prefix, Map<String, byte[]> entries)
			throws IOException {
		Map<String, byte[]> own = new LinkedHashMap<String, byte[]>();
		for (Map.Entry<String, byte[]> e : entries.entrySet()) {
			if (e.getKey().startsWith(prefix)) {
				own.put(e.getKey().substring(prefix.length()), e.getValue());
			}
		}
		if (own.containsKey(PersisterIds.FORM_SCHEMA_FILE)) {
			XSDResourceImpl rs = loadSchemaResource(own.get(PersisterIds.FORM_SCHEMA_FILE));
			relinkCustomTypes(app, PersisterUtil.path(type instanceof FormType ? PersisterIds.FORMTYPES
					: PersisterIds.FLOWTYPES, type.getId(), PersisterIds.FORM_SCHEMA_FILE), rs);
			XSDSchema schema = rs.getSchema();
			if (type instanceof FormType) {
				((FormType) type).setCustomTypes(schema);
			} else {
				((FlowType) type).setCustomTypes(schema);
			}
		}
		storeFiles(app, type, own);
	}

	// ---- archive reading

	private static Map<String, byte[]> read(InputStream is) throws IOException {
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		ZipInputStream zip = new ZipInputStream(is);
		for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
			if (e.isDirectory() || e.getName().contains("..")) {
				continue;
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = zip.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			entries.put(e.getName().replace('\\', '/'), bos.toByteArray());
		}
		if (entries.isEmpty()) {
			throw new IOException("Empty or unreadable archive");
		}
		return entries;
	}

	/**
	 * The root object of the XMI, detached from the resource it was read into (references to
	 * stored resources resolve through the persister).
	 */
	private EObject loadXMI(byte[] xmi) throws IOException {
		ResourceSet rset = new PersisterResourceSet(persister.getURIHandler());
		Resource rs = new XMIResourceImpl(URI.createURI("upload:/" + UUIDGenerator.generateUUID() + ".xml"));
		rset.getResources().add(rs);
		rs.load(new ByteArrayInputStream(xmi), rset.getLoadOptions());
		if (rs.getContents().isEmpty()) {
			throw new IOException("Empty model in the archive");
		}
		EObject root = rs.getContents().get(0);
		rs.getContents().clear();
		return root;
	}

	/**
	 * The schema read into a resource of its own (not in a resource set).
	 */
	private static XSDResourceImpl loadSchemaResource(byte[] xsd) throws IOException {
		XSDResourceImpl rs = new XSDResourceImpl(URI.createURI("upload:/" + UUIDGenerator.generateUUID() + ".xsd"));
		rs.load(new ByteArrayInputStream(xsd), null);
		if (rs.getSchema() == null) {
			throw new IOException("Unreadable custom types in the archive");
		}
		return rs;
	}

	private static XSDSchema loadSchema(byte[] xsd) throws IOException {
		XSDResourceImpl rs = new XSDResourceImpl(URI.createURI("upload:/" + UUIDGenerator.generateUUID() + ".xsd"));
		rs.load(new ByteArrayInputStream(xsd), null);
		XSDSchema schema = rs.getSchema();
		if (schema != null) {
			rs.getContents().clear();
		}
		return schema;
	}
}
