package com.galranex.ecore;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.Type;

import org.eclipse.emf.ecore.EObject;

/**
 * The document node of the XML view of an EMF object tree (see {@link ENodeInfo}); it is a
 * {@link javax.xml.transform.Source} a Saxon transformer of the same configuration runs on. Its
 * only child is the root object, as an element named by the object's EClass; a document made
 * without an object is empty.
 */
public class EDocumentInfo extends ENodeInfo implements DocumentInfo {

	final Configuration configuration;
	final int documentNumber;
	private String systemId;
	private int sequence;
	private final EObject root;

	/**
	 * @param root the object that becomes the document element; null for an empty document
	 * @param systemId the base URI of the document; may be null
	 * @param configuration the configuration of the transformers that use the document
	 */
	public EDocumentInfo(EObject root, String systemId, Configuration configuration) {
		this(root, systemId, configuration, configuration.getDocumentNumberAllocator().allocateDocumentNumber());
	}

	private EDocumentInfo(EObject root, String systemId, Configuration configuration, int documentNumber) {
		super(null, null, Type.DOCUMENT, null, null, null, 0);
		this.root = root;
		this.systemId = systemId;
		this.configuration = configuration;
		this.documentNumber = documentNumber;
	}

	synchronized int nextSequence() {
		return sequence++;
	}

	@Override
	protected List<ENodeInfo> makeChildren() {
		List<ENodeInfo> list = new ArrayList<ENodeInfo>(1);
		if (root != null) {
			list.add(new ENodeInfo(this, this, Type.ELEMENT, root, root.eClass().getName(), null, 0));
		}
		return list;
	}

	/** @return the element of the root object, or null for an empty document */
	public ENodeInfo getDocumentElement() {
		List<ENodeInfo> c = children();
		return c.isEmpty() ? null : c.get(0);
	}

	/** @return the root object */
	@Override
	public Object getUnderlyingNode() {
		return root;
	}

	@Override
	public String getSystemId() {
		return systemId;
	}

	@Override
	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	/** IDs are not declared in the view. */
	public NodeInfo selectID(String id) {
		return null;
	}

	public String[] getUnparsedEntity(String name) {
		return null;
	}
}
