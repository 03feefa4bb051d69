package com.galranex.ecore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.EmptyIterator;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.ListIterator;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.Navigator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SiblingCountingNode;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.om.VirtualNode;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Value;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * A node of the XML view Saxon gets of an EMF object tree (see {@link EDocumentInfo}):
 * <ul>
 * <li>an EObject is an element named by the feature that contains it (the root by its EClass
 * name);</li>
 * <li>a single-valued attribute that has a value is an XML attribute; a single-valued
 * non-containment reference is an attribute holding the id of the referenced object (when it
 * has one);</li>
 * <li>the items of a many-valued attribute are child elements named by the attribute, each
 * holding the item as text, or, for an item that is an EObject, that object's element;</li>
 * <li>contained objects are child elements, in feature order.</li>
 * </ul>
 * The view is read-only and built lazily; a node's children are made once, so the same node
 * object always stands for the same part of the tree. Nodes are untyped.
 */
public class ENodeInfo implements SiblingCountingNode, VirtualNode {

	/** Keeps the fingerprint of a name code. */
	private static final int FP_MASK = 0xfffff;

	protected final EDocumentInfo document;
	protected final ENodeInfo parent;
	protected final int kind;
	/** The object of an element; null for attributes and text. */
	protected final EObject object;
	/** Local name of an element or attribute. */
	protected final String name;
	/** Value of an attribute or text node. */
	protected final String value;
	/** Position among the parent's children (or attributes). */
	protected final int siblingPosition;
	/** Creation order within the document, used for generated ids. */
	private final int sequence;

	private int nameCode = -1;
	private List<ENodeInfo> children;
	private List<ENodeInfo> attributes;

	ENodeInfo(EDocumentInfo document, ENodeInfo parent, int kind, EObject object, String name, String value,
			int siblingPosition) {
		this.document = document != null ? document : (EDocumentInfo) this;
		this.parent = parent;
		this.kind = kind;
		this.object = object;
		this.name = name;
		this.value = value;
		this.siblingPosition = siblingPosition;
		this.sequence = this.document.nextSequence();
	}

	// ---- iterators handed to stylesheets as parameters ------------------------------------------

	/**
	 * @return the objects as a sequence of element nodes, each the root element of its own
	 *         document
	 */
	public static SequenceIterator createListIterator(Collection<? extends EObject> objects) {
		List<Item> items = new ArrayList<Item>();
		if (objects != null) {
			for (EObject o : objects) {
				if (o != null) {
					items.add(new EDocumentInfo(o, null, EcoreConfiguration.INSTANCE).getDocumentElement());
				}
			}
		}
		return new ListIterator(items);
	}

	/** @return the strings as a sequence of string values */
	public static SequenceIterator createIterator(String[] strings) {
		List<Item> items = new ArrayList<Item>();
		if (strings != null) {
			for (String s : strings) {
				if (s != null) {
					items.add(StringValue.makeStringValue(s));
				}
			}
		}
		return new ListIterator(items);
	}

	// ---- the tree ------------------------------------------------------------------------------

	/** @return the children, made on first use */
	protected synchronized List<ENodeInfo> children() {
		if (children == null) {
			children = makeChildren();
		}
		return children;
	}

	/** @return the attributes, made on first use */
	protected synchronized List<ENodeInfo> attributes() {
		if (attributes == null) {
			attributes = kind == Type.ELEMENT && object != null ? makeAttributes()
					: Collections.<ENodeInfo>emptyList();
		}
		return attributes;
	}

	protected List<ENodeInfo> makeChildren() {
		if (kind != Type.ELEMENT) {
			return Collections.emptyList();
		}
		List<ENodeInfo> list = new ArrayList<ENodeInfo>();
		if (object == null) {
			// an item of a many-valued attribute: its text
			if (value != null && value.length() > 0) {
				list.add(new ENodeInfo(document, this, Type.TEXT, null, null, value, 0));
			}
			return list;
		}
		for (EStructuralFeature f : object.eClass().getEAllStructuralFeatures()) {
			if (!f.isMany()) {
				if (f instanceof EReference && ((EReference) f).isContainment()) {
					Object v = object.eGet(f);
					if (v instanceof EObject) {
						list.add(new ENodeInfo(document, this, Type.ELEMENT, (EObject) v, f.getName(), null,
								list.size()));
					}
				}
				continue;
			}
			Object v = object.eGet(f);
			if (!(v instanceof List)) {
				continue;
			}
			if (f instanceof EReference) {
				if (((EReference) f).isContainment()) {
					for (Object o : (List<?>) v) {
						if (o instanceof EObject) {
							list.add(new ENodeInfo(document, this, Type.ELEMENT, (EObject) o, f.getName(), null,
									list.size()));
						}
					}
				}
			} else {
				for (Object o : (List<?>) v) {
					if (o instanceof EObject) {
						// an object held by a Java-typed attribute (TreeNode data): its element
						list.add(new ENodeInfo(document, this, Type.ELEMENT, (EObject) o, f.getName(), null,
								list.size()));
					} else {
						list.add(new ENodeInfo(document, this, Type.ELEMENT, null, f.getName(),
								toString((EAttribute) f, o), list.size()));
					}
				}
			}
		}
		return list;
	}

	protected List<ENodeInfo> makeAttributes() {
		List<ENodeInfo> list = new ArrayList<ENodeInfo>();
		for (EStructuralFeature f : object.eClass().getEAllStructuralFeatures()) {
			if (f.isMany()) {
				continue;
			}
			String s = null;
			if (f instanceof EAttribute) {
				Object v = object.eGet(f);
				if (v != null) {
					s = toString((EAttribute) f, v);
				}
			} else if (!((EReference) f).isContainment() && !((EReference) f).isContainer()) {
				Object v = object.eGet(f, false);
				if (v instanceof EObject) {
					s = EcoreUtil.getID((EObject) v);
					if (s == null) {
						EStructuralFeature id = ((EObject) v).eClass().getEStructuralFeature("id");
						Object idValue = id != null ? ((EObject) v).eGet(id) : null;
						s = idValue != null ? idValue.toString() : null;
					}
				}
			}
			if (s != null) {
				list.add(new ENodeInfo(document, this, Type.ATTRIBUTE, null, f.getName(), s, list.size()));
			}
		}
		return list;
	}

	private static String toString(EAttribute f, Object v) {
		if (v == null) {
			return "";
		}
		// an Object-typed value (a control's value) as its text, not as serialized bytes
		if (f.getEAttributeType().getInstanceClass() == Object.class) {
			return v.toString();
		}
		try {
			String s = EcoreUtil.convertToString(f.getEAttributeType(), v);
			return s != null ? s : "";
		} catch (RuntimeException e) {
			return v.toString();
		}
	}

	// ---- NodeInfo ------------------------------------------------------------------------------

	public int getNodeKind() {
		return kind;
	}

	public boolean isSameNodeInfo(NodeInfo other) {
		return this == other;
	}

	public String getSystemId() {
		return document.getSystemId();
	}

	public void setSystemId(String systemId) {
		document.setSystemId(systemId);
	}

	public String getBaseURI() {
		return getSystemId();
	}

	public int getLineNumber() {
		return -1;
	}

	public int getSiblingPosition() {
		return siblingPosition;
	}

	public int compareOrder(NodeInfo other) {
		if (other instanceof SiblingCountingNode) {
			return Navigator.compareOrder(this, (SiblingCountingNode) other);
		}
		return -other.compareOrder(this);
	}

	public String getStringValue() {
		switch (kind) {
		case Type.ATTRIBUTE:
		case Type.TEXT:
			return value;
		default:
			FastStringBuffer sb = new FastStringBuffer(64);
			appendText(sb);
			return sb.toString();
		}
	}

	private void appendText(FastStringBuffer sb) {
		for (ENodeInfo c : children()) {
			if (c.kind == Type.TEXT) {
				sb.append(c.value);
			} else {
				c.appendText(sb);
			}
		}
	}

	public CharSequence getStringValueCS() {
		return getStringValue();
	}

	public SequenceIterator getTypedValue() throws XPathException {
		return SingletonIterator.makeIterator(new UntypedAtomicValue(getStringValue()));
	}

	public Value atomize() throws XPathException {
		return new UntypedAtomicValue(getStringValue());
	}

	public int getNameCode() {
		if (name == null) {
			return -1;
		}
		if (nameCode == -1) {
			nameCode = getNamePool().allocate("", "", name);
		}
		return nameCode;
	}

	public int getFingerprint() {
		int nc = getNameCode();
		return nc == -1 ? -1 : nc & FP_MASK;
	}

	public String getLocalPart() {
		return name != null ? name : "";
	}

	public String getURI() {
		return "";
	}

	public String getDisplayName() {
		return getLocalPart();
	}

	public String getPrefix() {
		return "";
	}

	public Configuration getConfiguration() {
		return document.configuration;
	}

	public NamePool getNamePool() {
		return getConfiguration().getNamePool();
	}

	public int getTypeAnnotation() {
		return -1;
	}

	public NodeInfo getParent() {
		return parent;
	}

	public AxisIterator iterateAxis(byte axisNumber) {
		return iterateAxis(axisNumber, null);
	}

	public AxisIterator iterateAxis(byte axisNumber, NodeTest nodeTest) {
		AxisIterator it;
		switch (axisNumber) {
		case Axis.ANCESTOR:
			it = new Navigator.AncestorEnumeration(this, false);
			break;
		case Axis.ANCESTOR_OR_SELF:
			it = new Navigator.AncestorEnumeration(this, true);
			break;
		case Axis.ATTRIBUTE:
			it = new ListIterator(attributes());
			break;
		case Axis.CHILD:
			it = new ListIterator(children());
			break;
		case Axis.DESCENDANT:
			it = new Navigator.DescendantEnumeration(this, false, true);
			break;
		case Axis.DESCENDANT_OR_SELF:
			it = new Navigator.DescendantEnumeration(this, true, true);
			break;
		case Axis.FOLLOWING:
			it = new Navigator.FollowingEnumeration(this);
			break;
		case Axis.FOLLOWING_SIBLING:
			it = new ListIterator(siblings(true));
			break;
		case Axis.PARENT:
			it = parent == null ? EmptyIterator.getInstance() : SingletonIterator.makeIterator(parent);
			break;
		case Axis.PRECEDING:
			it = new Navigator.PrecedingEnumeration(this, false);
			break;
		case Axis.PRECEDING_OR_ANCESTOR:
			it = new Navigator.PrecedingEnumeration(this, true);
			break;
		case Axis.PRECEDING_SIBLING:
			it = new ListIterator(siblings(false));
			break;
		case Axis.SELF:
			it = SingletonIterator.makeIterator(this);
			break;
		case Axis.NAMESPACE:
		default:
			it = EmptyIterator.getInstance();
			break;
		}
		return nodeTest == null ? it : new Navigator.AxisFilter(it, nodeTest);
	}

	/** @return the following siblings in order, or the preceding ones in reverse order */
	private List<ENodeInfo> siblings(boolean following) {
		if (parent == null || kind == Type.ATTRIBUTE) {
			return Collections.emptyList();
		}
		List<ENodeInfo> all = parent.children();
		if (following) {
			return all.subList(siblingPosition + 1, all.size());
		}
		List<ENodeInfo> preceding = new ArrayList<ENodeInfo>(all.subList(0, siblingPosition));
		Collections.reverse(preceding);
		return preceding;
	}

	public String getAttributeValue(int fingerprint) {
		for (ENodeInfo a : attributes()) {
			if (a.getFingerprint() == fingerprint) {
				return a.value;
			}
		}
		return null;
	}

	public NodeInfo getRoot() {
		return document;
	}

	public DocumentInfo getDocumentRoot() {
		return document;
	}

	public boolean hasChildNodes() {
		return !children().isEmpty();
	}

	public void generateId(FastStringBuffer buffer) {
		buffer.append("e");
		buffer.append(Integer.toString(getDocumentNumber()));
		buffer.append("n");
		buffer.append(Integer.toString(sequence));
	}

	public int getDocumentNumber() {
		return document.documentNumber;
	}

	public void copy(Receiver out, int whichNamespaces, boolean copyAnnotations, int locationId)
			throws XPathException {
		Navigator.copy(this, out, getNamePool(), whichNamespaces, copyAnnotations, locationId);
	}

	public void sendNamespaceDeclarations(Receiver out, boolean includeAncestors) throws XPathException {
		// the view has no namespaces
	}

	public int[] getDeclaredNamespaces(int[] buffer) {
		return EMPTY_NAMESPACE_LIST;
	}

	/** @return the EObject of an element, else the value of the node */
	public Object getUnderlyingNode() {
		return object != null ? object : value;
	}

	@Override
	public boolean equals(Object other) {
		return this == other;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(this);
	}
}
