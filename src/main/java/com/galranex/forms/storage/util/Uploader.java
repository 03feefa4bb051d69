package com.galranex.forms.storage.util;

import com.galranex.forms.core.Type;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.storage.FlowTypeWrapper;
import com.galranex.forms.storage.FormTypeWrapper;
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
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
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
			theme.setOwner(app.getOwner());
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
	 * help. A transient application's form type is not stored (its files are).
	 */
	public FormType uploadFormType(Subject subject, Application app, InputStream is, boolean cleanXss)
			throws IOException {
		Type t = uploadFlowOrFormType(subject, app, is, false, false, cleanXss);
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
	 * same id already in the application is replaced (keeping the id); otherwise the type gets a
	 * new id. With ignoreXsd the archive's custom types are left out.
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
			types = loadSchema(entries.get(PersisterIds.FORM_SCHEMA_FILE));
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
			XSDSchema schema = loadSchema(own.get(PersisterIds.FORM_SCHEMA_FILE));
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
