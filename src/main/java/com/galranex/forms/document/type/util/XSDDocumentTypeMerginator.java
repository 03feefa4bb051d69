package com.galranex.forms.document.type.util;

import com.galranex.ecore.ETraversor;
import com.galranex.ecore.EVisitor;
import com.galranex.ecore.EVisitorContext;
import com.galranex.forms.document.type.AttributeType;
import com.galranex.forms.document.type.ComplexElementType;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.document.type.ElementType;
import com.galranex.forms.document.type.ModelGroupType;
import com.galranex.forms.document.type.NodeType;
import com.galranex.forms.document.type.SimpleElementType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

/**
 *  This class acts as a traversor of a document type hierarchy.
 *  It traverses a source document type, and for each node type in it searches
 *  for an equivalent one (by name) in the destination document type. Once found, 
 *  its id will be added to the instance variable _noMerges which is available 
 *  from outside of this class. 
 *  
 */
public class XSDDocumentTypeMerginator extends EVisitor<NodeType> {

	/**
	 * This stores the parent of the current destination NodeType to be found
	 */
	private Stack<NodeType> _dstCurNodeType = new Stack<NodeType>();

	/**
	 * No-merge map. Key=ID of original type, Value=ID of equivalency
	 */
	private Map<String, String> _noMerges = new HashMap<String, String>();

	/**
	 * No-merge map. Key=original NodeType object, Value=equivalent NodeType object
	 */
	private Map<NodeType, NodeType> _noNTMerges = new HashMap<NodeType, NodeType>();

	/**
	 * Constructor
	 */
	public XSDDocumentTypeMerginator() {
	}

	/**
	 * This method traverses the source document type and maps each of its node types
	 * to the equivalent node type of the destination document type.
	 * @param src is the document type to be merged.
	 * @param dst is the new document type that is to "include" the src.
	 * @return source node type's id (key) vs. destination node type's id (value).
	 */
	public Map<String, String> mergeDocumentTypes(final DocumentType src, final DocumentType dst) {

		// The roots are paired whatever their names; the traversal below skips the root element
		// because it has no parent node type.
		_noMerges.put(src.getRootElementType().getId(), dst.getRootElementType().getId());

		// A simple root has no model group, so the root pair is the whole result.
		if (src.getRootElementType() instanceof SimpleElementType)
			return _noMerges;

		_noMerges.put(((ComplexElementType) src.getRootElementType()).getModelGroupType().getId(), ((ComplexElementType) dst.getRootElementType()).getModelGroupType().getId());
		// Group names go in as keys in the same map as the ids.
		_noMerges.put(((ComplexElementType) src.getRootElementType()).getModelGroupType().getName(), ((ComplexElementType) dst.getRootElementType()).getModelGroupType().getName());
		// Seeds the stack so the root's children are searched in the destination root group; the
		// root's visitOut pops this entry.
		_dstCurNodeType.push(((ComplexElementType) dst.getRootElementType()).getModelGroupType());

		ETraversor traversor = new ETraversor(this);
		traversor.traverse(((ComplexElementType) src.getRootElementType()), null);
		return _noMerges;
	}

	@SuppressWarnings("unchecked")
	public Object visitIn(ComplexElementType cet, EVisitorContext<NodeType> ctx) {

		if (cet.getParentNodeType() == null)
			return null;
		// below an element without counterpart there is none; pushed for visitOut to pop
		if (_dstCurNodeType.peek() == null) {
			_dstCurNodeType.push(null);
			return null;
		}

		assert _dstCurNodeType.peek() instanceof ModelGroupType;

		ComplexElementType det = null;
		// Only direct particles and one level of nested groups are searched, and the first complex
		// element with the same name wins.
		for (Object ont : ((ModelGroupType) _dstCurNodeType.peek()).getParticleTypes()) {
			if ((ont instanceof ComplexElementType)) {
				if (((ComplexElementType) ont).getName().equals(cet.getName())) {
					det = (ComplexElementType) ont;
					_noMerges.put(cet.getId(), det.getId());
					_noNTMerges.put(cet, det);
					break;
				}
			} else if ((ont instanceof ModelGroupType)) {
				for (Object oont : ((ModelGroupType) ont).getParticleTypes()) {
					if ((oont instanceof ComplexElementType) && (((ComplexElementType) oont).getName().equals(cet.getName()))) {
						det = (ComplexElementType) oont;
						_noMerges.put(cet.getId(), det.getId());
						_noNTMerges.put(cet, det);
						break;
					}
				}
				// keep searching the following particles if this nested group had no match
				if (det != null)
					break;
			}
		}

		// An element with a model group and a same-named counterpart found above pushes the
		// counterpart's group; any other pushes its counterpart (null when none), so visitOut
		// always pops.
		if (cet.getModelGroupType() != null && det != null) {
			_noMerges.put(cet.getModelGroupType().getId(), det.getModelGroupType().getId());
			_noMerges.put(cet.getModelGroupType().getName(), det.getModelGroupType().getName());
			_noNTMerges.put(cet.getModelGroupType(), det.getModelGroupType());
			_dstCurNodeType.push(det.getModelGroupType());
		} else
			_dstCurNodeType.push(det);

		return null;
	}

	public Object visitOut(ComplexElementType cet, EVisitorContext<NodeType> ctx) {
		_dstCurNodeType.pop();
		return null;
	}

	@SuppressWarnings("unchecked")
	public Object visitIn(SimpleElementType set, EVisitorContext<NodeType> ctx) {

		// below an element without counterpart there is none; pushed for visitOut to pop
		if (_dstCurNodeType.peek() == null) {
			_dstCurNodeType.push(null);
			return null;
		}

		assert _dstCurNodeType.peek() instanceof ModelGroupType;

		SimpleElementType det = null;
		for (Object ont : ((ModelGroupType) _dstCurNodeType.peek()).getParticleTypes()) {
			if ((ont instanceof SimpleElementType)) {
				if (((SimpleElementType) ont).getName().equals(set.getName())) {
					det = (SimpleElementType) ont;
					_noMerges.put(set.getId(), det.getId());
					_noNTMerges.put(set, det);
					_noNTMerges.put(set.getValueType(), det.getValueType());
					break;
				}
			} else if ((ont instanceof ModelGroupType)) {
				for (Object oont : ((ModelGroupType) ont).getParticleTypes()) {
					if ((oont instanceof SimpleElementType) && (((SimpleElementType) oont).getName().equals(set.getName()))) {
						det = (SimpleElementType) oont;
						_noMerges.put(set.getId(), det.getId());
						_noNTMerges.put(set, det);
						_noNTMerges.put(set.getValueType(), det.getValueType());
						break;
					}
				}
				// keep searching the following particles if this nested group had no match
				if (det != null)
					break;
			}
		}

		// Pushed even when no match was found, because visitOut always pops; attributes of this
		// element read this entry.
		_dstCurNodeType.push(det);

		return null;
	}

	public Object visitOut(SimpleElementType cet, EVisitorContext<NodeType> ctx) {
		_dstCurNodeType.pop();
		return null;
	}

	@SuppressWarnings("unchecked")
	public Object visitIn(AttributeType sat, EVisitorContext<NodeType> ctx) {

		// This visit pushes nothing onto the stack, so it has no matching visitOut.
		AttributeType dat = null;
		// The top is either a model group, for attributes of a complex element, whose parent
		// element is used, or the element pushed by its visitIn.
		NodeType nt = _dstCurNodeType.peek();
		ElementType et = null;
		if (nt == null)
			return null;

		if (nt instanceof ModelGroupType) {
			et = (ElementType) nt.getParentNodeType();
		} else
			et = (ElementType) nt;

		for (Object ont : et.getAttributeTypes()) {
			if ((ont instanceof AttributeType)) {
				if (((AttributeType) ont).getName().equals(sat.getName())) {
					dat = (AttributeType) ont;
					_noMerges.put(sat.getId(), dat.getId());
					_noNTMerges.put(sat, dat);
					_noNTMerges.put(sat.getValueType(), dat.getValueType());
					break;
				}
			}
		}

		return null;
	}

	/**
	 * Returns the map itself, not a copy; the maps are never cleared, so use one instance per
	 * merge.
	 */
	public Map<NodeType, NodeType> get_noNTMerges() {
		return _noNTMerges;
	}

	public Map<String, String> get_noMerges() {
		return _noMerges;
	}

}
