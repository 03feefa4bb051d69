package com.galranex.forms.document.instance.util;

import com.galranex.forms.document.instance.Attribute;
import com.galranex.forms.document.instance.ComplexElement;
import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.instance.DocumentFactory;
import com.galranex.forms.document.instance.Element;
import com.galranex.forms.document.instance.Node;
import com.galranex.forms.document.instance.SimpleElement;
import com.galranex.forms.document.instance.Value;
import com.galranex.forms.document.type.AttributeType;
import com.galranex.forms.document.type.ComplexElementType;
import com.galranex.forms.document.type.ModelGroupType;
import com.galranex.forms.document.type.NodeType;
import com.galranex.forms.document.type.ParticleType;
import com.galranex.forms.document.type.SimpleElementType;
import com.galranex.forms.document.type.ValueType;
import com.galranex.util.UUIDGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Merges the values of a document into another document, the document of a flow that takes in
 * the document of an added form. The node types of the source document are mapped to the node
 * types of the destination with the map a document type merge produced
 * (DocumentTypeMerginator / XSDDocumentTypeMerginator get_noNTMerges()).
 * <p>
 * The roots are paired; below them the n-th child of a node type pairs with the n-th child of
 * the mapped type in the destination parent. A paired simple element or attribute takes the
 * source values when the source has a non-empty one (empty source values leave the destination
 * alone). A source node without a counterpart is copied into the destination (new ids, mapped
 * types) at the place of its type in the parent's model group. Nodes whose type the map does
 * not know are left out. The source document is not changed.
 * <p>
 * With a list of referenced nodes only those nodes (and the elements on their way from the
 * root) are merged; attributes are then taken only with elements that are copied.
 */
public class DocumentMerginator {

	private static final Logger LOGGER = LoggerFactory.getLogger(DocumentMerginator.class);

	private final Document _dst;

	private final List<Node> _referencedNodes;

	/** the referenced nodes and their ancestors, null when everything is merged */
	private Set<Node> _wanted;

	/** source node type to destination node type */
	private Map<NodeType, NodeType> _ntMerges = Collections.emptyMap();

	/**
	 * @param dst the document the values are merged into
	 */
	public DocumentMerginator(final Document dst) {
		this(dst, null);
	}

	/**
	 * @param dst the document the values are merged into
	 * @param referencedNodes null to merge every node; else the nodes of the source document
	 *        that are merged (with the elements above them)
	 */
	public DocumentMerginator(final Document dst, final List<Node> referencedNodes) {
		_dst = dst;
		_referencedNodes = referencedNodes;
	}

	/**
	 * @param ntMerges source node type (key) vs. destination node type (value)
	 */
	public void set_NTMerges(final Map<NodeType, NodeType> ntMerges) {
		_ntMerges = ntMerges != null ? ntMerges : Collections.<NodeType, NodeType>emptyMap();
	}

	/**
	 * Merges the nodes of src into the destination document.
	 */
	public void mergeDocuments(final Document src) {
		if (src == null || src.getRootElement() == null)
			return;
		_wanted = null;
		if (_referencedNodes != null) {
			_wanted = Collections.newSetFromMap(new IdentityHashMap<Node, Boolean>());
			for (final Node n : _referencedNodes) {
				for (Node a = n; a != null && _wanted.add(a); a = a.getParent())
					;
			}
		}
		final Element sroot = src.getRootElement();
		if (!wanted(sroot))
			return;
		if (_dst.getRootElement() == null) {
			_dst.setRootElement((Element) create(sroot));
			return;
		}
		mergeElement(sroot, _dst.getRootElement());
	}

	private boolean wanted(final Node n) {
		return _wanted == null || _wanted.contains(n);
	}

	private NodeType map(final Node n) {
		return n.getType() == null ? null : _ntMerges.get(n.getType());
	}

	private void mergeElement(final Element s, final Element d) {
		if (_wanted == null) {
			for (final Attribute sa : s.getAttributes()) {
				final NodeType t = map(sa);
				if (t == null) {
					LOGGER.debug("No merged type for attribute {} of {}", sa.getName(), s.getName());
					continue;
				}
				Attribute da = null;
				for (final Attribute a : d.getAttributes()) {
					if (a.getType() == t) {
						da = a;
						break;
					}
				}
				if (da == null)
					d.getAttributes().add((Attribute) create(sa));
				else
					mergeValues(sa.getValues(), da.getValues(), da);
			}
		}
		if (s instanceof SimpleElement && d instanceof SimpleElement)
			mergeValues(((SimpleElement) s).getValues(), ((SimpleElement) d).getValues(), d);
		else if (s instanceof ComplexElement && d instanceof ComplexElement)
			mergeChildren((ComplexElement) s, (ComplexElement) d);
	}

	private void mergeChildren(final ComplexElement s, final ComplexElement d) {
		final Map<NodeType, Integer> seen = new HashMap<NodeType, Integer>();
		for (final Element sc : s.getChildElements()) {
			if (!wanted(sc))
				continue;
			final NodeType t = map(sc);
			if (t == null) {
				LOGGER.debug("No merged type for element {} in {}", sc.getName(), s.getName());
				continue;
			}
			final int k = seen.containsKey(t) ? seen.get(t) : 0;
			seen.put(t, k + 1);
			Element dc = null;
			int i = 0;
			for (final Element c : d.getChildElements()) {
				if (c.getType() == t && i++ == k) {
					dc = c;
					break;
				}
			}
			if (dc != null)
				mergeElement(sc, dc);
			else
				insert(d, (Element) create(sc));
		}
	}

	/**
	 * Adds the new child before the first child whose type comes later in the parent's model
	 * group; at the end when the order is not known.
	 */
	private static void insert(final ComplexElement parent, final Element child) {
		final List<NodeType> order = new ArrayList<NodeType>();
		if (parent.getType() instanceof ComplexElementType && ((ComplexElementType) parent.getType()).getModelGroupType() != null)
			particles(((ComplexElementType) parent.getType()).getModelGroupType(), order);
		final int pos = order.indexOf(child.getType());
		final List<Element> children = parent.getChildElements();
		if (pos >= 0) {
			for (int i = 0; i < children.size(); i++) {
				if (order.indexOf(children.get(i).getType()) > pos) {
					children.add(i, child);
					return;
				}
			}
		}
		children.add(child);
	}

	private static void particles(final ModelGroupType group, final List<NodeType> order) {
		for (final ParticleType p : group.getParticleTypes()) {
			if (p instanceof ModelGroupType)
				particles((ModelGroupType) p, order);
			else
				order.add(p);
		}
	}

	/**
	 * The destination values become copies of the source values, when one of these is not
	 * empty.
	 */
	private void mergeValues(final List<Value> svalues, final List<Value> dvalues, final Node downer) {
		boolean empty = true;
		for (final Value v : svalues) {
			if (v != null && v.getValue() != null && v.getValue().length() > 0) {
				empty = false;
				break;
			}
		}
		if (empty)
			return;
		dvalues.clear();
		for (final Value v : svalues) {
			if (v != null)
				dvalues.add(newValue(v, downer.getType()));
		}
	}

	/**
	 * A copy of the source node in the destination: new ids, mapped types, the wanted children.
	 */
	private Node create(final Node s) {
		final NodeType t = map(s);
		final Node n;
		if (s instanceof Attribute) {
			final Attribute a = DocumentFactory.eINSTANCE.createAttribute();
			a.setName(((Attribute) s).getName());
			for (final Value v : ((Attribute) s).getValues())
				a.getValues().add(newValue(v, t));
			n = a;
		} else if (s instanceof SimpleElement) {
			final SimpleElement se = DocumentFactory.eINSTANCE.createSimpleElement();
			for (final Value v : ((SimpleElement) s).getValues())
				se.getValues().add(newValue(v, t));
			n = se;
		} else {
			final ComplexElement ce = DocumentFactory.eINSTANCE.createComplexElement();
			for (final Element c : ((ComplexElement) s).getChildElements()) {
				if (wanted(c) && map(c) != null)
					ce.getChildElements().add((Element) create(c));
			}
			n = ce;
		}
		if (n instanceof Element) {
			final Element e = (Element) n;
			e.setName(((Element) s).getName());
			e.setNamespace(((Element) s).getNamespace());
			for (final Attribute a : ((Element) s).getAttributes()) {
				if (map(a) != null)
					e.getAttributes().add((Attribute) create(a));
			}
		}
		n.setId(UUIDGenerator.generateUUID());
		n.setType(t != null ? t : s.getType());
		n.setProxy(s.isProxy());
		return n;
	}

	/**
	 * A copy of the value typed with the value type of its destination owner type.
	 */
	private Value newValue(final Value v, final NodeType ownerType) {
		final Value n = DocumentFactory.eINSTANCE.createValue();
		n.setId(UUIDGenerator.generateUUID());
		ValueType vt = null;
		if (ownerType instanceof SimpleElementType)
			vt = ((SimpleElementType) ownerType).getValueType();
		else if (ownerType instanceof AttributeType)
			vt = ((AttributeType) ownerType).getValueType();
		if (vt == null && v.getType() != null)
			vt = (ValueType) (_ntMerges.containsKey(v.getType()) ? _ntMerges.get(v.getType()) : v.getType());
		n.setType(vt);
		n.setValue(v.getValue());
		return n;
	}
}
