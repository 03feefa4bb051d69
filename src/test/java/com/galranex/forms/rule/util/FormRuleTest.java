/*
 * Tests form rules on a hand-built form that has input controls A and B. A rule is made from
 * script text or from a JSON rule description, added to the form type, and made active by
 * RuleInitializer.setupRules. After that, setting A's value runs it and changes B, until
 * unsetupRules. The tests also check how a precondition's control references are rewritten into
 * arguments, and how {A} in a label template is filled in. makeForm runs before each test, so each
 * test starts from new, empty controls.
 */
package com.galranex.forms.rule.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.FormFactory;
import com.galranex.forms.form.instance.GroupControl;
import com.galranex.forms.form.type.FormRuleType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.FormTypeFactory;
import com.galranex.forms.form.type.GroupControlType;
import com.galranex.forms.form.type.InputControlType;
import com.galranex.forms.rule.type.RuleDependencyType;
import com.galranex.forms.rule.type.RuleType;

public class FormRuleTest {

    /**
     * All four fields are rebuilt before each test.
     */
    private FormType ft;
    private Form form;
    private Control a;
    private Control b;

    @Before
    public void makeForm() {
        ft = FormTypeFactory.eINSTANCE.createFormType();
        GroupControlType root = FormTypeFactory.eINSTANCE.createGroupControlType();
        ft.setRootControlType(root);
        form = FormFactory.eINSTANCE.createForm();
        form.setType(ft);
        GroupControl rootControl = FormFactory.eINSTANCE.createGroupControl();
        rootControl.setType(root);
        form.setRootControl(rootControl);
        // Rules and templates refer to the controls by the ext ids "A" and "B".
        a = addInput(root, rootControl, "A");
        b = addInput(root, rootControl, "B");
    }

    /**
     * Adds an input control type to the root control type and an input control of that type to the
     * root control, so type and instance stay parallel.
     */
    private static Control addInput(GroupControlType root, GroupControl rootControl, String extId) {
        InputControlType t = FormTypeFactory.eINSTANCE.createInputControlType();
        t.setExtId(extId);
        root.getControlTypes().add(t);
        // (the factory has create methods only for what src/main calls)
        Control c = (Control) FormFactory.eINSTANCE.create(
                (org.eclipse.emf.ecore.EClass) com.galranex.forms.form.instance.FormPackage.eINSTANCE.getEClassifier("InputControl"));
        c.setType(t);
        rootControl.getControls().add(c);
        return c;
    }

    /**
     * Collects the dependency ids in list order, so assertions can check the order.
     */
    private static List<String> dependsIds(List<?> deps) {
        List<String> l = new ArrayList<String>();
        for (Object o : deps) {
            l.add(((RuleDependencyType) o).getDependsId());
        }
        return l;
    }

    @Test
    public void ruleSettingOneControlFromAnotherRunsOnChange() {
        FormRuleType rule = RuleProcessor.INSTANCE.makeFormRule("copy", null,
                "B.value = 'Hello ' + A.value; // C.value is no control", ft);
        // Dependencies appear in order of first reference, B then A. The "C.value" inside the
        // script comment is not taken as one.
        assertEquals(java.util.Arrays.asList("B", "A"), dependsIds(rule.getDependencies()));
        ft.getRuleTypes().add(rule);
        // setupRules runs after the rule is added to the form type, so it can find the rule.
        RuleInitializer.setupRules(form);

        // Setting A runs the rule, which sets B to "Hello " plus A's value.
        a.setValue("Ann");
        assertEquals("Hello Ann", b.getValue());

        // After unsetup, changing A to "Bob" leaves B at "Hello Ann".
        RuleInitializer.unsetupRules(form);
        a.setValue("Bob");
        assertEquals("Hello Ann", b.getValue());
    }

    @Test
    public void ruleErrorIsNotThrownToTheCaller() {
        // The second statement names a control that does not exist, so evaluating it fails after B
        // has already been set.
        ft.getRuleTypes().add(RuleProcessor.INSTANCE.makeFormRule("bad", null,
                "B.value = A.value; noSuchControl.value = 1;", ft));
        RuleInitializer.setupRules(form);
        a.setValue("x"); // the ReferenceError is reported by the rule executor
        // B shows the first statement's result, and setValue returned without throwing.
        assertEquals("x", b.getValue());
    }

    @Test
    public void preconditionStatementUsesArguments() {
        RuleType rt = RuleProcessor.INSTANCE.makePrecondition(
                "Amount.value > 5 && Name.value != 'x.value' && Amount . value < 10", "p");
        // Each control reference gets an index by order of first use: Amount is 0 and Name is 1.
        // The spaced form "Amount . value" also maps to 0, and the quoted 'x.value' is left as it
        // is.
        assertEquals("arguments[0] > 5 && arguments[1] != 'x.value' && arguments[0] < 10", rt.getStatement());
        assertEquals(java.util.Arrays.asList("Amount", "Name"), dependsIds(rt.getArguments()));
        // An empty precondition yields a null statement.
        assertNull(RuleProcessor.INSTANCE.makePrecondition("", "p").getStatement());
    }

    @Test
    public void dslRuleBecomesCodeThatRuns() {
        // Two rules: when A is greater than 5, set B to "big"; and, with no condition, set B to
        // A's value.
        String dsl = "{\"rules\":[{\"when\":{\"fn\":\"gt\",\"args\":[{\"field\":\"A\"},{\"value\":\"5\"}]},"
                + "\"actions\":[{\"fn\":\"setValue\",\"args\":[{\"field\":\"B\"},{\"value\":\"big\"}]}]},"
                + "{\"actions\":[{\"fn\":\"setValue\",\"args\":[{\"field\":\"B\"},{\"field\":\"A\"}]}]}]}";
        FormRuleType rule = new com.galranex.forms.rule.dsl.RuleService().makeRule(ft, dsl, "dsl", null);
        // The rule keeps the DSL text exactly as it was given.
        assertEquals(dsl, rule.getDsl());
        assertTrue(dependsIds(rule.getDependencies()).contains("A"));
        ft.getRuleTypes().add(rule);
        RuleInitializer.setupRules(form);
        a.setValue("7");
        // With A set to 7, B ends up as "big".
        assertEquals("big", b.getValue());
        a.setValue("3");
        // With A set to 3, B ends up equal to A, "3".
        assertEquals("3", b.getValue());
    }

    @Test
    public void templatesShowControlValues() {
        ((InputControlType) b.getType()).setLabel("Dear {A}");
        // A's value is what replaces {A} in B's label template.
        a.setValue("Ann");
        // The first evaluation fills in the template and returns true.
        assertTrue(TemplateRuleAdapter.get(ft).evalTemplates(form));
        assertEquals("Dear Ann", b.getLabel());
        // An immediate second evaluation, with A unchanged, returns false.
        assertTrue(!TemplateRuleAdapter.get(ft).evalTemplates(form));
    }
}
