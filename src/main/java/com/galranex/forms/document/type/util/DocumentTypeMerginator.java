package com.galranex.forms.document.type.util;

import com.galranex.forms.document.type.AttributeType;
import com.galranex.forms.document.type.ComplexElementType;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.document.type.ElementType;
import com.galranex.forms.document.type.ModelGroupType;
import com.galranex.forms.document.type.NodeType;
import com.galranex.forms.document.type.ParticleType;
import com.galranex.forms.document.type.SimpleElementType;
import com.galranex.forms.document.type.ValueType;
import com.galranex.util.UUIDGenerator;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Merges a (from scratch) document type into another one, the document type of a flow type
 * that takes in the document type of an added form type.
 * <p>
 * The source is not changed. First the destination is made to include the source: node types
 * of the source that have no counterpart of the same kind and name in the destination (searched
 * as {@link XSDDocumentTypeMerginator} searches them) are copied into it (a copy keeps its ids
 * unless the destination document type already uses one; then it gets a new one); common element
 * and attribute types are merged: the destination takes the wider occurrence bounds and the
 * allowed values it lacks. Then the source is paired with the destination by the
 * {@link XSDDocumentTypeMerginator} traversal, so {@link #get_noMerges()} maps the id of every
 * source node type to the id of its counterpart and {@link #get_noNTMerges()} every source node
 * type to its counterpart (copies included).
 * <p>
 * New elements are appended to the model group of the destination parent element (a nested
 * group of the source is not copied as a group: its elements are merged into the group of the
 * parent element, where the pairing looks for them).
 */
public class DocumentTypeMerginator extends XSDDocumentTypeMerginator {

	/**
	 * The document type the merges go into; no two of its node types may share an id.
	 */
	private final DocumentType _docType;

	/**
	 * The node type ids in use in the destination, collected at the start of a merge.
	 */
	private final Set<String> _usedIds = new HashSet<String>();

	/**
	 * @param docType the document type the merged node types go into
	 */
	public DocumentTypeMerginator(final DocumentType docType) {
		_docType = docType;
	}

	/**
	 * Merges src into dst (see the class comment).
	 * @param src is the document type to be merged, it is not changed.
	 * @param dst is the document type that is to "include" the src.
	 * @return source node type's id (key) vs. destination node type's id (value).
	 * @throws IllegalArgumentException when the source root element is complex and the
	 *         destination root element is not
	 */
	@Override
	public Map<String, String> mergeDocumentTypes(final DocumentType src, final DocumentType dst) {
		final ElementType srcRoot = src.getRootElementType();
		if (srcRoot == null)
			return get_noMerges();
		_usedIds.clear();
		collectIds(_docType);
		collectIds(dst);

		if (dst.getRootElementType() == null) {
			dst.setRootElementType((ElementType) copy(srcRoot));
		}
		final ElementType dstRoot = dst.getRootElementType();
		if (srcRoot instanceof ComplexElementType && !(dstRoot instanceof ComplexElementType))
			throw new IllegalArgumentException("Cannot merge the complex root element " + srcRoot.getName()
					+ " into the simple root element " + dstRoot.getName());

		// the roots are paired whatever their names, as in the pairing below; a simple source
		// root has nothing a complex destination root could take in
		if ((srcRoot instanceof SimpleElementType) == (dstRoot instanceof SimpleElementType))
			includeElement(srcRoot, dstRoot);

		if (srcRoot instanceof ComplexElementType && ((ComplexElementType) srcRoot).getModelGroupType() == null) {
			// nothing below the root for the pairing traversal to walk: pair the root and its
			// attributes here
			get_noMerges().put(srcRoot.getId(), dstRoot.getId());
			get_noNTMerges().put(srcRoot, dstRoot);
			for (final AttributeType sat : srcRoot.getAttributeTypes()) {
				final AttributeType dat = findAttribute(dstRoot, sat.getName());
				get_noMerges().put(sat.getId(), dat.getId());
				get_noNTMerges().put(sat, dat);
				get_noNTMerges().put(sat.getValueType(), dat.getValueType());
			}
			return get_noMerges();
		}
		super.mergeDocumentTypes(src, dst);
		// the pairing leaves these out: the root elements themselves and value types by id
		get_noNTMerges().put(srcRoot, dstRoot);
		if (srcRoot instanceof ComplexElementType)
			get_noNTMerges().put(((ComplexElementType) srcRoot).getModelGroupType(), ((ComplexElementType) dstRoot).getModelGroupType());
		else if (dstRoot instanceof SimpleElementType)
			get_noNTMerges().put(((SimpleElementType) srcRoot).getValueType(), ((SimpleElementType) dstRoot).getValueType());
		return get_noMerges();
	}

	/**
	 * Makes the element type det include the element type set of the same kind: its attribute
	 * types and (for complex types) its content.
	 */
	private void includeElement(final ElementType set, final ElementType det) {
		for (final AttributeType sat : set.getAttributeTypes()) {
			final AttributeType dat = findAttribute(det, sat.getName());
			if (dat == null) {
				det.getAttributeTypes().add((AttributeType) copy(sat));
			} else {
				widen(sat, dat);
				includeValueType(sat.getValueType(), dat);
			}
		}
		if (set instanceof SimpleElementType) {
			includeValueType(((SimpleElementType) set).getValueType(), det);
			return;
		}
		final ModelGroupType sgroup = ((ComplexElementType) set).getModelGroupType();
		if (sgroup == null)
			return;
		final ComplexElementType dcet = (ComplexElementType) det;
		if (dcet.getModelGroupType() == null) {
			dcet.setModelGroupType((ModelGroupType) copy(sgroup));
			return;
		}
		includeGroup(sgroup, dcet.getModelGroupType());
	}

	/**
	 * Merges the particles of the source group sgroup (nested groups included) into the
	 * destination group dgroup of the counterpart parent element.
	 */
	private void includeGroup(final ModelGroupType sgroup, final ModelGroupType dgroup) {
		for (final ParticleType sp : sgroup.getParticleTypes()) {
			if (sp instanceof ModelGroupType) {
				includeGroup((ModelGroupType) sp, dgroup);
				continue;
			}
			final ElementType det = sp instanceof ComplexElementType ? findComplex(dgroup, sp.getName())
					: findSimple(dgroup, sp.getName());
			if (det == null) {
				dgroup.getParticleTypes().add((ParticleType) copy(sp));
			} else {
				widen(sp, det);
				includeElement((ElementType) sp, det);
			}
		}
	}

	/**
	 * Gives the destination value type of an attribute or simple element the allowed values of
	 * the source it lacks, or a copy of the source value type when it has none.
	 */
	private void includeValueType(final ValueType svt, final NodeType owner) {
		if (svt == null)
			return;
		final ValueType dvt = owner instanceof AttributeType ? ((AttributeType) owner).getValueType()
				: ((SimpleElementType) owner).getValueType();
		if (dvt == null) {
			if (owner instanceof AttributeType)
				((AttributeType) owner).setValueType((ValueType) copy(svt));
			else
				((SimpleElementType) owner).setValueType((ValueType) copy(svt));
			return;
		}
		// an enumeration stays one only when both are: an empty list allows any value
		if (dvt.getAllowedValues().isEmpty())
			return;
		if (svt.getAllowedValues().isEmpty()) {
			dvt.getAllowedValues().clear();
			return;
		}
		for (final String v : svt.getAllowedValues()) {
			if (!dvt.getAllowedValues().contains(v))
				dvt.getAllowedValues().add(v);
		}
	}

	/**
	 * The destination accepts what either accepts: the lower minOccurs and the higher
	 * maxOccurs (-1 is unbounded).
	 */
	private static void widen(final NodeType snt, final NodeType dnt) {
		if (snt.getMinOccurs() < dnt.getMinOccurs())
			dnt.setMinOccurs(snt.getMinOccurs());
		if (dnt.getMaxOccurs() != -1 && (snt.getMaxOccurs() == -1 || snt.getMaxOccurs() > dnt.getMaxOccurs()))
			dnt.setMaxOccurs(snt.getMaxOccurs());
	}

	/**
	 * The first complex element type named name among the particles of group and of the groups
	 * nested directly in it: where the pairing traversal looks for complex element types.
	 */
	private static ComplexElementType findComplex(final ModelGroupType group, final String name) {
		for (final ParticleType p : group.getParticleTypes()) {
			if (p instanceof ComplexElementType) {
				if (p.getName().equals(name))
					return (ComplexElementType) p;
			} else if (p instanceof ModelGroupType) {
				for (final ParticleType pp : ((ModelGroupType) p).getParticleTypes()) {
					if (pp instanceof ComplexElementType && pp.getName().equals(name))
						return (ComplexElementType) pp;
				}
			}
		}
		return null;
	}

	/**
	 * The first simple element type named name among the particles of group itself: where the
	 * pairing traversal looks for simple element types.
	 */
	private static SimpleElementType findSimple(final ModelGroupType group, final String name) {
		for (final ParticleType p : group.getParticleTypes()) {
			if (p instanceof SimpleElementType && p.getName().equals(name))
				return (SimpleElementType) p;
		}
		return null;
	}

	private static AttributeType findAttribute(final ElementType et, final String name) {
		for (final AttributeType at : et.getAttributeTypes()) {
			if (at.getName().equals(name))
				return at;
		}
		return null;
	}

	/**
	 * A copy of the source node type and everything in it, with new ids where the destination
	 * already uses the source's.
	 */
	private EObject copy(final NodeType nt) {
		final EObject c = EcoreUtil.copy(nt);
		fixId(c);
		for (final Iterator<EObject> it = c.eAllContents(); it.hasNext();)
			fixId(it.next());
		return c;
	}

	private void fixId(final EObject o) {
		if (!(o instanceof NodeType))
			return;
		final NodeType nt = (NodeType) o;
		if (nt.getId() == null || _usedIds.contains(nt.getId()))
			nt.setId(UUIDGenerator.generateUUID());
		_usedIds.add(nt.getId());
	}

	private void collectIds(final DocumentType dt) {
		if (dt == null)
			return;
		for (final Iterator<EObject> it = dt.eAllContents(); it.hasNext();) {
			final EObject o = it.next();
			if (o instanceof NodeType && ((NodeType) o).getId() != null)
				_usedIds.add(((NodeType) o).getId());
		}
	}
}
