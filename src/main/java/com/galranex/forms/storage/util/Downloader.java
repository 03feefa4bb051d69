package com.galranex.forms.storage.util;

import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.storage.FlowTypeWrapper;
import com.galranex.forms.storage.FormTypeWrapper;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.eclipse.xsd.XSDSchema;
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
 * <li>an application: "application.xml" (with its types inline) and the files of each type
 * (custom types, assets, languages) below "formtypes/ID/" and "flowtypes/ID/";</li>
 * <li>a user: "user.xml" (with its applications inline) and the files of the types of each
 * application below "applications/ID/".</li>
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

	public void downloadFormType(Application app, FormType ft, OutputStream out) throws IOException {
		ZipOutputStream zip = new ZipOutputStream(out);
		writeFormType("", app, ft, zip);
		zip.finish();
		zip.flush();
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
		writeXMI(PersisterIds.USER_FILE, user, zip);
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

	// ---- archive parts

	/**
	 * The application as XMI with its types inline, and the files of each type below
	 * "formtypes/ID/" and "flowtypes/ID/".
	 */
	private void writeApplication(String prefix, Application app, ZipOutputStream zip) throws IOException {
		writeXMI(prefix + PersisterIds.APPLICATION_FILE, app, zip);
		writeTypeFiles(prefix, app, zip);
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
		writeXMI(prefix + PersisterIds.FLOWTYPE_FILE, flt, zip);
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
