package com.galranex.ecore;

import javax.xml.transform.Source;

import net.sf.saxon.TransformerFactoryImpl;

/**
 * The transformer factory of the application's stylesheets: a Saxon factory on
 * {@link EcoreConfiguration#INSTANCE}, so that its templates run over {@link EDocumentInfo}s.
 */
public class EcoreTransformerFactory extends TransformerFactoryImpl {

	public static final EcoreTransformerFactory INSTANCE = new EcoreTransformerFactory();

	/** An empty document, the source of stylesheets that are given nothing to transform. */
	public static final Source NULL_SOURCE = new EDocumentInfo(null, null, EcoreConfiguration.INSTANCE);

	protected EcoreTransformerFactory() {
		super(EcoreConfiguration.INSTANCE);
	}
}
