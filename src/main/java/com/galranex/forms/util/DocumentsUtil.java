package com.galranex.forms.util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDSchema;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.galranex.forms.document.instance.Attribute;
import com.galranex.forms.document.instance.ComplexElement;
import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.instance.DocumentSet;
import com.galranex.forms.document.instance.Element;
import com.galranex.forms.document.instance.Node;
import com.galranex.forms.document.instance.SimpleElement;
import com.galranex.forms.document.instance.Value;
import com.galranex.forms.document.instance.util.DocumentInstantiator;
import com.galranex.forms.document.instance.util.DocumentMerginator;
import com.galranex.forms.document.instance.util.XMLExporter;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.document.type.DocumentTypeFactory;
import com.galranex.forms.document.type.ElementType;
import com.galranex.forms.document.type.NodeType;
import com.galranex.forms.document.type.ResourceType;
import com.galranex.forms.document.type.SimpleElementType;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.RepeatControl;

/**
 * Helpers on documents and document types: their read and write URIs (made on first use),
 * initial values from the _data of a request, names of node types, lookup of elements by name,
 * merging of document sets and debug tracing of documents.
 */
public class DocumentsUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(DocumentsUtil.class);

	private DocumentsUtil() {
	}

	// ---- URIs ---------------------------------------------------------------------------

	/** @return the URI and write method of the document, made when it has none yet */
	public static ResourceType getResource(Document doc) {
		if (doc.getResource() == null) {
			doc.setResource(DocumentTypeFactory.eINSTANCE.createResourceType());
		}
		return doc.getResource();
	}

	/** @return the read URI and method of the document type, made when it has none yet */
	public static ResourceType getResourceType(DocumentType dt) {
		if (dt.getResourceType() == null) {
			dt.setResourceType(DocumentTypeFactory.eINSTANCE.createResourceType());
		}
		return dt.getResourceType();
	}

	/** @return the write URI and method of the document type, made when it has none yet */
	public static ResourceType getWriteResourceType(DocumentType dt) {
		if (dt.getWriteResourceType() == null) {
			dt.setWriteResourceType(DocumentTypeFactory.eINSTANCE.createResourceType());
		}
		return dt.getWriteResourceType();
	}

	// ---- node types ---------------------------------------------------------------------

	/** @return whether the element is declared at the top level of its schema */
	public static boolean isGlobalElement(XSDElementDeclaration ed) {
		return ed != null && ed.getContainer() instanceof XSDSchema;
	}

	/**
	 * @return the nearest element type holding the element type that may repeat (maxOccurs
	 *         above 1, or unbounded, -1); null when none does
	 */
	public static ElementType getRepeatingAscendent(ElementType et) {
		for (NodeType nt = et == null ? null : et.getParentNodeType(); nt != null; nt = nt.getParentNodeType()) {
			if (nt instanceof ElementType && (nt.getMaxOccurs() > 1 || nt.getMaxOccurs() == -1)) {
				return (ElementType) nt;
			}
		}
		return null;
	}

	/**
	 * @return the names of the element types holding the node type, outermost first, separated
	 *         by " > " (model groups left out); empty for a root element type
	 */
	public static String getDocCrumbsForNodeType(NodeType nt) {
		LinkedList<String> crumbs = new LinkedList<String>();
		for (NodeType p = nt == null ? null : nt.getParentNodeType(); p != null; p = p.getParentNodeType()) {
			if (p instanceof ElementType && p.getName() != null) {
				crumbs.addFirst(p.getName());
			}
		}
		StringBuilder sb = new StringBuilder();
		for (String c : crumbs) {
			if (sb.length() > 0) {
				sb.append(" > ");
			}
			sb.append(c);
		}
		return sb.toString();
	}

	// ---- initial data -------------------------------------------------------------------

	/**
	 * Sets values of the document from the data of a request (_data): the keys of a JSON
	 * object are the names of child elements ("@name" an attribute), an object goes into a
	 * complex element, an array spreads over the elements of that name in order (or, for the one
	 * simple element of its name, gives its values separated by commas), and any other
	 * value becomes the value of a simple element or attribute. The data may hold the root
	 * element under its name or be its content. Names the document does not have are ignored.
	 *
	 * @param params the request parameters the data came from (the data is already taken from
	 *            them)
	 * @return whether a value of the document changed
	 */
	public static boolean initializeDocumentFromParameterData(Document doc, JSONObject data, Map<String, String[]> params) {
		if (doc == null || data == null || doc.getRootElement() == null) {
			return false;
		}
		Element root = doc.getRootElement();
		Object content = data;
		if (data.opt(root.getName()) instanceof JSONObject) {
			content = data.opt(root.getName());
		}
		boolean updated = set(root, content);
		if (content instanceof JSONObject && root instanceof ComplexElement) {
			// a name of simple elements below the root's children (in groups or repeat items,
			// e.g. EN:!('a','b') for the EN of each item): a list spreads over them in order, the
			// repeat holding them getting an item for each value beyond them
			JSONObject o = (JSONObject) content;
			java.util.Set<String> direct = new java.util.HashSet<String>();
			for (Element child : ((ComplexElement) root).getChildElements()) {
				direct.add(child.getName());
			}
			for (java.util.Iterator<?> keys = o.keys(); keys.hasNext();) {
				String name = (String) keys.next();
				if (direct.contains(name)) {
					continue;
				}
				List<SimpleElement> found = new java.util.ArrayList<SimpleElement>();
				for (java.util.Iterator<EObject> it = root.eAllContents(); it.hasNext();) {
					EObject n = it.next();
					if (n instanceof SimpleElement && name.equals(((SimpleElement) n).getName())) {
						found.add((SimpleElement) n);
					}
				}
				Object v = o.opt(name);
				if (v instanceof JSONArray && !found.isEmpty() && ((JSONArray) v).length() > found.size()) {
					addRepeatItems(doc, found, name, ((JSONArray) v).length());
				}
				for (int i = 0; i < found.size(); i++) {
					Object fv = v instanceof JSONArray ? ((JSONArray) v).opt(i) : (i == 0 ? v : null);
					updated |= set(found.get(i), fv);
				}
			}
		}
		return updated;
	}

	/**
	 * Items added at the end of the form's repeat whose items hold the elements found, as its +
	 * button adds them (each with an element of its own), until there are count elements of the
	 * name; the found list gets theirs. Nothing for a document of no form or in no repeat.
	 */
	private static void addRepeatItems(Document doc, List<SimpleElement> found, String name, int count) {
		EObject form = doc.eContainer() == null ? null : doc.eContainer().eContainer();
		if (!(form instanceof Form) || ((Form) form).getRootControl() == null) {
			return;
		}
		RepeatControl rc = null;
		for (Iterator<EObject> it = ((Form) form).getRootControl().eAllContents(); it.hasNext();) {
			EObject c = it.next();
			if (c instanceof RepeatControl && ((RepeatControl) c).getBinding() != null) {
				for (Node n : ((RepeatControl) c).getBinding().getNodes()) {
					if (EcoreUtil.isAncestor(n, found.get(found.size() - 1))) {
						rc = (RepeatControl) c; // the innermost
					}
				}
			}
		}
		int size = -1;
		List<Node> nodes = rc == null ? null : rc.getBinding().getNodes();
		while (rc != null && found.size() < count && found.size() > size && rc.addRepeatItem(rc.getControls().size()) != null
				&& nodes.size() == rc.getControls().size()) {
			size = found.size();
			for (Iterator<EObject> it = nodes.get(nodes.size() - 1).eAllContents(); it.hasNext();) {
				EObject n = it.next();
				if (n instanceof SimpleElement && name.equals(((SimpleElement) n).getName())) {
					found.add((SimpleElement) n);
				}
			}
		}
	}

	private static boolean set(Element e, Object v) {
		if (v == null || v == JSONObject.NULL) {
			return false;
		}
		if (v instanceof JSONObject) {
			JSONObject o = (JSONObject) v;
			boolean updated = false;
			for (Attribute a : e.getAttributes()) {
				Object av = o.opt("@" + a.getName());
				if (av != null && av != JSONObject.NULL && !(av instanceof JSONObject) && !(av instanceof JSONArray)) {
					updated |= setValue(a.getValues(), av.toString(), a.getType());
				}
			}
			if (e instanceof ComplexElement) {
				Map<String, Integer> seen = new HashMap<String, Integer>();
				Map<String, Integer> count = new HashMap<String, Integer>();
				for (Element child : ((ComplexElement) e).getChildElements()) {
					count.put(child.getName(), count.containsKey(child.getName()) ? count.get(child.getName()) + 1 : 1);
				}
				for (Element child : ((ComplexElement) e).getChildElements()) {
					Object cv = o.opt(child.getName());
					if (cv == null) {
						continue;
					}
					int i = seen.containsKey(child.getName()) ? seen.get(child.getName()) : 0;
					seen.put(child.getName(), i + 1);
					if (cv instanceof JSONArray && child instanceof SimpleElement && count.get(child.getName()) == 1) {
						// a list for the one element of its name (e.g. Role:!(a,b!)): the values
						// separated by commas
						updated |= setValue(((SimpleElement) child).getValues(), join((JSONArray) cv), child.getType());
					} else if (cv instanceof JSONArray) {
						updated |= set(child, ((JSONArray) cv).opt(i));
					} else if (i == 0) {
						updated |= set(child, cv);
					}
				}
			}
			return updated;
		}
		if (v instanceof JSONArray || !(e instanceof SimpleElement)) {
			return false;
		}
		return setValue(((SimpleElement) e).getValues(), v.toString(), e.getType());
	}

	private static String join(JSONArray a) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.length(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(a.opt(i));
		}
		return sb.toString();
	}

	private static boolean setValue(List<Value> values, String value, EObject nodeType) {
		if (values.isEmpty()) {
			Value nv = DocumentInstantiator.newValue(nodeType instanceof SimpleElementType
					? ((SimpleElementType) nodeType).getValueType() : null);
			values.add(nv);
		}
		Value first = values.get(0);
		if (value.equals(first.getValue())) {
			return false;
		}
		first.setValue(value);
		return true;
	}

	// ---- lookup -------------------------------------------------------------------------

	/**
	 * @return the first simple element named name in the documents of the set (in document
	 *         order, depth first); null when there is none
	 */
	public static SimpleElement getFirstNodeforName(DocumentSet documentSet, String name) {
		if (documentSet == null || name == null) {
			return null;
		}
		for (Document d : documentSet.getDocuments()) {
			Element root = d.getRootElement();
			if (root == null) {
				continue;
			}
			if (root instanceof SimpleElement && name.equals(root.getName())) {
				return (SimpleElement) root;
			}
			for (Iterator<EObject> it = root.eAllContents(); it.hasNext();) {
				EObject o = it.next();
				if (o instanceof SimpleElement && name.equals(((SimpleElement) o).getName())) {
					return (SimpleElement) o;
				}
			}
		}
		return null;
	}

	// ---- merging ------------------------------------------------------------------------

	/**
	 * Merges the documents of src into the documents of dst: a source document is merged (by
	 * {@link DocumentMerginator}: non-empty source values win, missing nodes are copied in) into
	 * the destination document of the same document type (the same type, or one with the same
	 * id, whose node types are then paired by id); a source document of a type dst has no
	 * document of is added to dst as a copy. The read/write URI of a source document replaces
	 * that of its destination. The source documents are not changed.
	 */
	public static void mergeDocuments(DocumentSet src, DocumentSet dst) {
		if (src == null || dst == null) {
			return;
		}
		for (Document s : src.getDocuments()) {
			Document d = findDocumentOfType(dst, s.getType());
			if (d == null) {
				dst.getDocuments().add(EcoreUtil.copy(s));
				continue;
			}
			DocumentMerginator dm = new DocumentMerginator(d);
			dm.set_NTMerges(pairNodeTypes(s.getType(), d.getType()));
			dm.mergeDocuments(s);
			if (s.getResource() != null) {
				d.setResource(EcoreUtil.copy(s.getResource()));
			}
		}
	}

	private static Document findDocumentOfType(DocumentSet ds, DocumentType dt) {
		if (dt == null) {
			return null;
		}
		for (Document d : ds.getDocuments()) {
			if (d.getType() == dt) {
				return d;
			}
		}
		for (Document d : ds.getDocuments()) {
			if (d.getType() != null && dt.getId() != null && dt.getId().equals(d.getType().getId())) {
				return d;
			}
		}
		return null;
	}

	/**
	 * @return each node type of the source document type to the node type of the destination
	 *         document type with the same id (itself when both are the same type)
	 */
	private static Map<NodeType, NodeType> pairNodeTypes(DocumentType srcType, DocumentType dstType) {
		Map<NodeType, NodeType> pairs = new HashMap<NodeType, NodeType>();
		if (srcType == null || dstType == null) {
			return pairs;
		}
		Map<String, NodeType> dstById = new HashMap<String, NodeType>();
		if (srcType != dstType) {
			for (Iterator<EObject> it = dstType.eAllContents(); it.hasNext();) {
				EObject o = it.next();
				if (o instanceof NodeType && ((NodeType) o).getId() != null) {
					dstById.put(((NodeType) o).getId(), (NodeType) o);
				}
			}
		}
		for (Iterator<EObject> it = srcType.eAllContents(); it.hasNext();) {
			EObject o = it.next();
			if (!(o instanceof NodeType)) {
				continue;
			}
			NodeType nt = (NodeType) o;
			NodeType paired = srcType == dstType ? nt : dstById.get(nt.getId());
			if (paired != null) {
				pairs.put(nt, paired);
			}
		}
		return pairs;
	}

	// ---- tracing ------------------------------------------------------------------------

	/**
	 * Logs the message and the XML of each document at debug level (nothing is done when
	 * debug logging of this class is off).
	 */
	public static void trace(EList<Document> documents, String message) {
		if (!LOGGER.isDebugEnabled() || documents == null) {
			return;
		}
		StringBuilder sb = new StringBuilder(message == null ? "" : message);
		for (Document d : documents) {
			sb.append("\n--- document ").append(d.getName()).append(" (").append(d.getId()).append(")\n");
			try {
				sb.append(new String(XMLExporter.exportBytes(d), java.nio.charset.StandardCharsets.UTF_8));
			} catch (IllegalStateException e) {
				sb.append("(not exportable: ").append(e.getMessage()).append(')');
			}
		}
		LOGGER.debug(sb.toString());
	}
}
