/*
 * Tests merging one document type into another, using types built from scratch: each has a
 * "Document" root holding one sequence of particles. The public static helpers that build them are
 * imported by other tests. A DocumentTypeMerginator is built on one type, and
 * mergeDocumentTypes(source, destination) returns a map from source ids to destination ids.
 * get_noNTMerges() maps each source node type to the destination node type it ended up as.
 */
package com.galranex.forms.document.type.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import com.galranex.forms.document.type.ComplexElementType;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.document.type.DocumentTypeFactory;
import com.galranex.forms.document.type.ElementType;
import com.galranex.forms.document.type.ModelGroupType;
import com.galranex.forms.document.type.NodeType;
import com.galranex.forms.document.type.ParticleType;
import com.galranex.forms.document.type.SimpleElementType;

import java.util.Map;

import org.junit.Test;

public class DocumentTypeMerginatorTest {

    /** A from-scratch document type: root "Document" with a sequence of the given particles. */
    public static DocumentType docType(String id, ParticleType... particles) {
        DocumentType dt = DocumentTypeFactory.eINSTANCE.createDocumentType();
        dt.setId(id);
        // The root's id is the document id plus "-root", so "flow" gives "flow-root", which the
        // first test looks for in the id map.
        dt.setRootElementType(complex(id + "-root", "Document", particles));
        return dt;
    }

    public static ComplexElementType complex(String id, String name, ParticleType... particles) {
        ComplexElementType cet = DocumentTypeFactory.eINSTANCE.createComplexElementType();
        cet.setId(id);
        cet.setName(name);
        ModelGroupType mgt = DocumentTypeFactory.eINSTANCE.createModelGroupType();
        mgt.setId(id + "-seq");
        mgt.setName("sequence");
        // Particles are added in argument order, so index i in particle(parent, i) is the i-th
        // particle passed here.
        for (ParticleType p : particles)
            mgt.getParticleTypes().add(p);
        cet.setModelGroupType(mgt);
        return cet;
    }

    public static SimpleElementType simple(String id, String name) {
        SimpleElementType set = DocumentTypeFactory.eINSTANCE.createSimpleElementType();
        set.setId(id);
        set.setName(name);
        // Each simple type gets its own value type, whose id is the element id plus "-v", e.g.
        // "s-name-v".
        set.setValueType(DocumentTypeFactory.eINSTANCE.createValueType());
        set.getValueType().setId(id + "-v");
        return set;
    }

    /**
     * Throws ClassCastException when parent is not complex, and IndexOutOfBoundsException when i
     * is past its particles.
     */
    static ParticleType particle(NodeType parent, int i) {
        return ((ComplexElementType) parent).getModelGroupType().getParticleTypes().get(i);
    }

    @Test
    public void addsMissingNodeTypesAndMergesCommonOnes() {
        DocumentType flow = docType("flow", simple("f-name", "name"));
        SimpleElementType formName = simple("s-name", "name");
        // Only the source name is unbounded (-1); after the merge, the paired destination element
        // carries that maxOccurs.
        formName.setMaxOccurs(-1);
        // the form's email reuses an id the flow type already has
        DocumentType form = docType("form", formName, simple("f-name", "email"),
                complex("s-addr", "address", simple("s-city", "city")));

        DocumentTypeMerginator dtm = new DocumentTypeMerginator(flow);
        // The type the merginator is built on and the destination are the same object here.
        Map<String, String> ids = dtm.mergeDocumentTypes(form, flow);

        ElementType root = flow.getRootElementType();
        assertEquals(3, ((ComplexElementType) root).getModelGroupType().getParticleTypes().size());
        SimpleElementType name = (SimpleElementType) particle(root, 0);
        // Both elements are named "name", so s-name is paired with the existing f-name rather than
        // copied.
        assertEquals("f-name", ids.get("s-name"));
        assertSame(name, dtm.get_noNTMerges().get(formName));
        assertEquals(-1, name.getMaxOccurs());

        SimpleElementType email = (SimpleElementType) particle(root, 1);
        assertEquals("email", email.getName());
        // The copied email would clash with the destination's f-name, so it gets a new id. The
        // map's entry for source id f-name is that new id, not the name element.
        assertNotEquals("f-name", email.getId());
        assertEquals(email.getId(), ids.get("f-name"));

        ComplexElementType addr = (ComplexElementType) particle(root, 2);
        // s-addr is not used in flow, so it keeps its id. The nested city is copied with it and
        // becomes the merge target of the source city.
        assertEquals("s-addr", ids.get("s-addr"));
        assertSame(particle(addr, 0), dtm.get_noNTMerges().get(particle(particle(form.getRootElementType(), 2), 0)));
        assertEquals("flow-root", ids.get("form-root"));
        // the source keeps its node types
        assertEquals(3, ((ComplexElementType) form.getRootElementType()).getModelGroupType().getParticleTypes().size());
    }

    @Test
    public void aRootCopiedIntoAnEmptyDestinationGetsIdsTheTargetDoesNotUse() {
        DocumentType flow = docType("flow", simple("s-name", "name"));
        DocumentType dst = DocumentTypeFactory.eINSTANCE.createDocumentType();
        DocumentType form = docType("form", simple("s-name", "name"));

        new DocumentTypeMerginator(flow).mergeDocumentTypes(form, dst);

        // The empty destination has no root, so the form root is copied. Its child avoids s-name
        // because the type given to the constructor, not dst, already uses it.
        assertNotEquals("s-name", particle(dst.getRootElementType(), 0).getId());
    }

    @Test
    public void aComplexElementWithoutCounterpartIsLeftUnpaired() {
        DocumentType dst = docType("dst", simple("d-name", "name"));
        DocumentType src = docType("src", simple("s-name", "name"), complex("s-addr", "address", simple("s-city", "city")));

        Map<String, String> ids = new XSDDocumentTypeMerginator().mergeDocumentTypes(src, dst);

        // Simple elements are still paired by name, but address has no counterpart, so neither it
        // nor its child city gets an entry.
        assertEquals("d-name", ids.get("s-name"));
        assertEquals(null, ids.get("s-addr"));
        assertEquals(null, ids.get("s-city"));
    }
}
