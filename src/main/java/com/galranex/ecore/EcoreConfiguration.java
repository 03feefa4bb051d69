package com.galranex.ecore;

import net.sf.saxon.Configuration;

/**
 * The Saxon configuration shared by the stylesheets of the application and the EMF documents
 * ({@link EDocumentInfo}) they are applied to; a transformer accepts a node of another
 * configuration's name pool only with difficulty, so both sides use this one.
 */
public class EcoreConfiguration extends Configuration {

	private static final long serialVersionUID = 1L;

	public static final EcoreConfiguration INSTANCE = new EcoreConfiguration();

	protected EcoreConfiguration() {
		super();
	}
}
