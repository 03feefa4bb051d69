package com.galranex.forms.document.type.xsdtype.util;

import com.galranex.forms.document.type.DocumentTypeFactory;
import com.galranex.forms.document.type.ElementType;
import com.galranex.forms.document.type.ModelGroupType;
import com.galranex.forms.document.type.NamespaceType;
import com.galranex.forms.document.type.NodeType;
import com.galranex.forms.document.type.ValueType;
import com.galranex.forms.document.type.xsdtype.XSDAttributeType;
import com.galranex.forms.document.type.xsdtype.XSDComplexElementType;
import com.galranex.forms.document.type.xsdtype.XSDDocumentType;
import com.galranex.forms.document.type.xsdtype.XSDSimpleElementType;
import com.galranex.forms.document.type.xsdtype.XSDTypeFactory;
import com.galranex.forms.xsd.util.XSDTraversor;
import com.galranex.util.UUIDGenerator;

import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.xsd.XSDAttributeDeclaration;
import org.eclipse.xsd.XSDAttributeUse;
import org.eclipse.xsd.XSDComplexTypeDefinition;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDEnumerationFacet;
import org.eclipse.xsd.XSDImport;
import org.eclipse.xsd.XSDModelGroup;
import org.eclipse.xsd.XSDParticle;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDSchemaContent;
import org.eclipse.xsd.XSDSimpleTypeDefinition;
import org.eclipse.xsd.XSDTypeDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates the document type of an XSD global element declaration:
 * <ul>
 * <li>an element of simple type, or of a complex type with simple content, becomes an
 * XSDSimpleElementType whose value type carries the enumeration values of its simple type;</li>
 * <li>an element of complex content becomes an XSDComplexElementType with a ModelGroupType per
 * sequence/choice/all;</li>
 * <li>attribute uses become XSDAttributeTypes (minOccurs 1 when required, else 0).</li>
 * </ul>
 * minOccurs/maxOccurs come from the particles (-1 for unbounded); every node type gets a new id.
 * The traversal limits of {@link XSDTraversor} apply.
 */
public class DocumentTypeGenerator extends XSDTraversor<NodeType> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DocumentTypeGenerator.class);

    public DocumentTypeGenerator() {
    }

    /**
     * @return a new document type named after the element, with its target namespace listed
     */
    public XSDDocumentType generate(XSDElementDeclaration element) {
        XSDElementDeclaration decl = element.getResolvedElementDeclaration();
        XSDDocumentType dt = XSDTypeFactory.eINSTANCE.createXSDDocumentType();
        dt.setId(UUIDGenerator.generateUUID());
        dt.setName(decl.getName());
        dt.setTargetNamespace(decl.getTargetNamespace());
        dt.setXsdElementDeclaration(decl);
        if (decl.getTargetNamespace() != null && decl.getTargetNamespace().length() > 0) {
            addNamespace(dt, decl.eResource() != null ? decl.eResource().getURI() : null,
                    decl.getTargetNamespace(), false);
        }
        dt.setRootElementType((ElementType) traverse(decl));
        if (isLimitTriggered()) {
            LOGGER.warn("Document type of {} cut short at {} nodes (limits: depth {}, count {})",
                    decl.getURI(), getNodeCount(), getMaxNodeDepth(), getMaxNodeCount());
        }
        return dt;
    }

    /**
     * Lists namespace in dt's namespaces unless it is there already. With imports, the target
     * namespaces of the schemas that the schema of dt's element declaration imports are listed
     * too (the namespaces an instance may use).
     *
     * @param base the URI of the resource dt is saved in, for the log only
     */
    public static void addNamespace(XSDDocumentType dt, URI base, String namespace, boolean imports) {
        if (namespace != null && !containsNamespace(dt.getNamespaces(), namespace)) {
            NamespaceType nst = DocumentTypeFactory.eINSTANCE.createNamespaceType();
            nst.setNamespace(namespace);
            dt.getNamespaces().add(nst);
            LOGGER.debug("Namespace {} added to document type {} ({})", namespace, dt.getId(), base);
        }
        if (!imports || dt.getXsdElementDeclaration() == null)
            return;
        XSDSchema schema = dt.getXsdElementDeclaration().getSchema();
        if (schema == null)
            return;
        for (XSDSchemaContent c : schema.getContents()) {
            if (c instanceof XSDImport) {
                String ns = ((XSDImport) c).getNamespace();
                if (ns != null && ns.length() > 0)
                    addNamespace(dt, base, ns, false);
            }
        }
    }

    /** True when one of namespaces is namespace. */
    public static boolean containsNamespace(List<NamespaceType> namespaces, String namespace) {
        for (NamespaceType nst : namespaces) {
            if (namespace == null ? nst.getNamespace() == null : namespace.equals(nst.getNamespace()))
                return true;
        }
        return false;
    }

    @Override
    protected NodeType element(XSDElementDeclaration decl, XSDParticle particle, NodeType parent) {
        XSDTypeDefinition td = decl.getTypeDefinition();
        ElementType et;
        XSDSimpleTypeDefinition simple = simpleContent(td);
        if (simple != null) {
            XSDSimpleElementType set = XSDTypeFactory.eINSTANCE.createXSDSimpleElementType();
            set.setXsdComponent(decl);
            set.setTypeDefinition(simple);
            set.setValueType(valueType(simple, decl.getName()));
            et = set;
        } else {
            XSDComplexElementType cet = XSDTypeFactory.eINSTANCE.createXSDComplexElementType();
            cet.setXsdComponent(decl);
            et = cet;
        }
        et.setId(UUIDGenerator.generateUUID());
        et.setName(decl.getName());
        occurs(et, particle);
        if (parent instanceof ModelGroupType)
            ((ModelGroupType) parent).getParticleTypes().add(et);
        return et;
    }

    @Override
    protected NodeType modelGroup(XSDModelGroup group, XSDParticle particle, NodeType parent) {
        ModelGroupType mgt = DocumentTypeFactory.eINSTANCE.createModelGroupType();
        mgt.setId(UUIDGenerator.generateUUID());
        mgt.setName(group.getCompositor().getName());
        occurs(mgt, particle);
        if (parent instanceof XSDComplexElementType && ((XSDComplexElementType) parent).getModelGroupType() == null) {
            // the content group of a complex element
            ((XSDComplexElementType) parent).setModelGroupType(mgt);
        } else if (parent instanceof ModelGroupType) {
            ((ModelGroupType) parent).getParticleTypes().add(mgt);
        }
        return mgt;
    }

    @Override
    protected void attribute(XSDAttributeUse use, NodeType parent) {
        if (!(parent instanceof ElementType))
            return;
        XSDAttributeDeclaration ad = use.getAttributeDeclaration().getResolvedAttributeDeclaration();
        XSDAttributeType at = XSDTypeFactory.eINSTANCE.createXSDAttributeType();
        at.setId(UUIDGenerator.generateUUID());
        at.setName(ad.getName());
        at.setXsdComponent(ad);
        at.setMinOccurs(use.isRequired() ? 1 : 0);
        at.setMaxOccurs(1);
        XSDSimpleTypeDefinition std = ad.getTypeDefinition();
        at.setValueType(valueType(std, ad.getName()));
        ((ElementType) parent).getAttributeTypes().add(at);
    }

    /** The simple type of a simple-typed element or of complex simple content, else null. */
    private static XSDSimpleTypeDefinition simpleContent(XSDTypeDefinition td) {
        if (td instanceof XSDSimpleTypeDefinition)
            return (XSDSimpleTypeDefinition) td;
        if (td instanceof XSDComplexTypeDefinition
                && ((XSDComplexTypeDefinition) td).getContentType() instanceof XSDSimpleTypeDefinition)
            return (XSDSimpleTypeDefinition) ((XSDComplexTypeDefinition) td).getContentType();
        return null;
    }

    private static ValueType valueType(XSDSimpleTypeDefinition std, String name) {
        ValueType vt = DocumentTypeFactory.eINSTANCE.createValueType();
        vt.setId(UUIDGenerator.generateUUID());
        vt.setName(std != null && std.getName() != null ? std.getName() : name);
        if (std != null) {
            for (XSDEnumerationFacet ef : std.getEnumerationFacets()) {
                for (Object v : ef.getValue()) {
                    if (v != null && !vt.getAllowedValues().contains(v.toString()))
                        vt.getAllowedValues().add(v.toString());
                }
            }
        }
        return vt;
    }

    private static void occurs(NodeType nt, XSDParticle particle) {
        if (particle == null) {
            nt.setMinOccurs(1);
            nt.setMaxOccurs(1);
        } else {
            nt.setMinOccurs(particle.getMinOccurs());
            nt.setMaxOccurs(particle.getMaxOccurs());
        }
    }
}
