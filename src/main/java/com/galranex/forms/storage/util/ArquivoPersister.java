package com.galranex.forms.storage.util;

import com.galranex.forms.user.Application;
import com.galranex.forms.user.User;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.xsd.XSDSchema;

/**
 * A scratch persister over a new temporary folder (ArquivoURIHandler), used to put together what
 * an export needs (e.g. a form type extracted from a flow activity) without touching the real
 * store. It has no transactions. delete() removes the folder.
 */
public class ArquivoPersister extends PersisterImpl {

	public ArquivoPersister() throws IOException {
		this(Files.createTempDirectory("arquivo").toFile());
	}

	public ArquivoPersister(File folder) {
		super(new ArquivoURIHandler(null, "arquivo", folder.getAbsolutePath()));
	}

	/**
	 * Stores a schema of the application as "schemas/NAME.xsd" in its folder.
	 */
	public void save(User owner, Application app, String name, XSDSchema schema) {
		XSDSchema copy = (XSDSchema) schema.cloneConcreteComponent(true, false);
		List<Resource> parts = new ArrayList<Resource>();
		parts.add(place(copy, PersisterUtil.path(PersisterIds.getApplicationFolder(owner.getTenant().getId(),
				owner.getId(), app.getId()), PersisterIds.SCHEMAS, name + ".xsd")));
		for (Resource rs : parts) {
			saveResource(rs);
		}
	}

	/**
	 * Removes the temporary folder and everything in it.
	 */
	public void delete() {
		((ArquivoURIHandler) getURIHandler()).deleteAll();
	}

	@Override
	protected boolean doBeginTransaction() {
		return false;
	}

	@Override
	protected void doCommitTransaction() {
	}

	@Override
	protected void doRollbackTransaction() {
	}

	@Override
	public boolean isInTransaction() {
		return false;
	}
}
