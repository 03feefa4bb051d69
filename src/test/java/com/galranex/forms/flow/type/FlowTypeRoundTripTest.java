/*
 * Builds a flow type in memory with two activity types, an escalation, a form generation mapping
 * and a default flow, saves it to bytes as an EMF XML resource and loads it into a fresh resource
 * set. The asserts compare the loaded copy with what was set: plain attributes, enum values,
 * multi-valued lists, containment, and references between objects inside the one resource. Since
 * the reload uses a separate resource set, every value read back comes from the saved bytes rather
 * than from the objects built here.
 */
package com.galranex.forms.flow.type;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galranex.forms.document.mapping.FormFieldMapping;
import com.galranex.forms.document.mapping.FormGenerationMapping;
import com.galranex.forms.document.mapping.MappedFieldAttributeType;
import com.galranex.forms.document.mapping.MappingFactory;
import com.galranex.forms.document.mapping.impl.FormFieldMappingImpl;
import com.galranex.forms.flow.instance.Activity;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.instance.util.FlowInstantiator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceFactoryImpl;
import org.junit.Test;

/**
 * A flow type with activity types, an escalation, a form generation mapping and a default flow
 * (made by FlowInstantiator) is saved as an XML resource, as the persister stores it, and loaded
 * again.
 */
public class FlowTypeRoundTripTest {

    @Test
    public void flowTypeSurvivesSaveAndLoad() throws Exception {
        FlowTypeFactory f = FlowTypeFactory.eINSTANCE;
        FlowType ft = f.createFlowType();
        ft.setId("ft1");
        ft.setName("Expense approval");
        // The version is read back below as an Integer object, so the assertion compares boxed
        // values.
        ft.setVersion(3);
        ft.setFlowKind(FlowKind.PERCENT_LITERAL);
        ft.setSavePdf(true);
        ft.getRole().add("managers");
        FormActivityType submit = f.createFormActivityType();
        submit.setId("a1");
        submit.setName("Submit");
        submit.setRejectable(true);
        SummaryActivityType approve = f.createSummaryActivityType();
        approve.setId("a2");
        approve.setName("Approve");
        approve.setVirtual(true);
        // This is a reference to a sibling activity type, not containment; after loading it must
        // point at the loaded submit object.
        approve.setVirtualNode(submit);
        // no factory method: the first commit never creates one
        EscalationType deadline = (EscalationType) EcoreUtil.create(
                (EClass) FlowTypePackage.eINSTANCE.getEClassifier("EscalationType"));
        deadline.setId("e1");
        deadline.setCondition(DeadlineCondition.COMPLETE_WITHIN);
        deadline.setDays("2");
        deadline.getRecipients().add("boss");
        // The approve activity contains the escalation, which is where eContainer finds it after
        // loading.
        approve.getEscalations().add(deadline);
        ft.getActivityTypes().add(submit);
        ft.getActivityTypes().add(approve);

        FormGenerationMapping fgm = MappingFactory.eINSTANCE.createFormGenerationMapping();
        fgm.setId("fgm1");
        fgm.setName("Invoice");
        fgm.setFormTemplateName("invoice.pdf");
        fgm.setFlattenFields(false);
        FormFieldMapping ffm = new FormFieldMappingImpl(); // as GeneratedFormResource does
        ffm.setGenFormField("total");
        ffm.setEFormDataField("nt-amount");
        ffm.setMappedAttribute(MappedFieldAttributeType.OPTION);
        ffm.setMappedAttributeValue("red");
        ffm.setMappedIndex(2);
        fgm.getFormFieldMappings().add(ffm);
        ft.getFormGenerationMappings().add(fgm);

        // Built from the activity types already added, so the default flow's activities refer to
        // them; the flow is then stored inside the flow type and saved with it.
        Flow defaultFlow = FlowInstantiator.newInstance(ft);
        ft.setDefaultFlow(defaultFlow);

        ResourceSet out = newResourceSet();
        Resource r = out.createResource(URI.createURI("mem:/flowtypes/ft1.xml"));
        r.getContents().add(ft);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Writes the resource with UTF-8 declared as the document encoding.
        r.save(bos, Collections.singletonMap(XMLResource.OPTION_ENCODING, "UTF-8"));

        // A second resource set under the same URI shares nothing with the first, so nothing can
        // resolve to the objects built in memory.
        Resource r2 = newResourceSet().createResource(URI.createURI("mem:/flowtypes/ft1.xml"));
        r2.load(new ByteArrayInputStream(bos.toByteArray()), null);
        FlowType ft2 = (FlowType) r2.getContents().get(0);

        assertEquals("ft1", ft2.getId());
        assertEquals("Expense approval", ft2.getName());
        assertEquals(Integer.valueOf(3), ft2.getVersion());
        assertEquals(FlowKind.PERCENT_LITERAL, ft2.getFlowKind());
        assertTrue(ft2.isSavePdf());
        assertEquals(Collections.singletonList("managers"), ft2.getRole());
        assertEquals(2, ft2.getActivityTypes().size());
        FormActivityType submit2 = (FormActivityType) ft2.getActivityTypes().get(0);
        SummaryActivityType approve2 = (SummaryActivityType) ft2.getActivityTypes().get(1);
        assertEquals("Submit", submit2.getName());
        assertTrue(submit2.isRejectable());
        assertTrue(approve2.isVirtual());
        assertSame(submit2, approve2.getVirtualNode());
        // The lookup by id through the flow type reaches an escalation nested inside an activity
        // type.
        EscalationType deadline2 = ft2.getEscalationTypeById("e1");
        assertSame(approve2, deadline2.eContainer());
        // isSetCondition must be true after loading, so the saved form has to record that the
        // condition was set, not only its value.
        assertTrue(deadline2.isSetCondition());
        assertEquals(DeadlineCondition.COMPLETE_WITHIN, deadline2.getCondition());
        assertEquals("2", deadline2.getDays());
        assertEquals(Collections.singletonList("boss"), deadline2.getRecipients());

        FormGenerationMapping fgm2 = ft2.getFormGenerationMappings().get(0);
        assertEquals("Invoice", fgm2.getName());
        assertEquals("invoice.pdf", fgm2.getFormTemplateName());
        assertTrue(!fgm2.isFlattenFields());
        FormFieldMapping ffm2 = fgm2.getFormFieldMappings().get(0);
        assertEquals("total", ffm2.getGenFormField());
        assertEquals("nt-amount", ffm2.getEFormDataField());
        assertEquals(MappedFieldAttributeType.OPTION, ffm2.getMappedAttribute());
        assertEquals("red", ffm2.getMappedAttributeValue());
        assertEquals(2, ffm2.getMappedIndex());

        Flow flow2 = ft2.getDefaultFlow();
        assertSame(ft2, flow2.getType());
        assertEquals(defaultFlow.getId(), flow2.getId());
        assertEquals(2, flow2.getActivities().size());
        Activity b1 = flow2.getActivities().get(0);
        Activity b2 = flow2.getActivities().get(1);
        assertSame(submit2, b1.getType());
        // The default flow's activities point at the loaded activity types, so references from the
        // flow into the flow type resolve within the one resource.
        assertSame(approve2, b2.getType());
        assertSame(b2, b1.getNext());
        assertSame(b1, b2.getPrevious());
        assertSame(flow2, b2.getFlow());
    }

    /**
     * Maps only the xml extension and registers no packages, so loading relies on EMF's global
     * package registry. The flow type and mapping packages join that registry once their eINSTANCE
     * is first touched, which this test does before loading.
     */
    private static ResourceSet newResourceSet() {
        ResourceSet rs = new ResourceSetImpl();
        rs.getResourceFactoryRegistry().getExtensionToFactoryMap().put("xml", new XMLResourceFactoryImpl());
        return rs;
    }
}
