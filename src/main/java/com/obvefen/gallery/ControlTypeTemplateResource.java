/*
 * Turns a control in a form into a reusable control template. GET validates the control, rejecting
 * repeat items, from-schema controls and anything the custom-control analyzer reports. It then
 * forwards to the publish view with a suggested name and with the form rules that touch the
 * control's extension ids. POST builds a ControlTemplate from request parameters and calls
 * createTemplate, which places the control in a new single-control form type, serializes that form
 * type into the template's content blob, saves the template and can add it to the user's palette.
 * Both handlers read the user, form and control from request attributes that an earlier step must
 * have set.
 */
package com.obvefen.gallery;

import com.galranex.ecore.ETraversor;
import com.galranex.ecore.ETraversorStrategy;
import com.galranex.ecore.EVisitor;
import com.galranex.ecore.EVisitorContext;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.core.TransactedResourceHandler;
import com.galranex.forms.document.type.util.NameSetter;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.FormRuleType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.util.FormTypeUtil;
import com.galranex.forms.form.type.util.ui.FormAndDocumentInitializer;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.storage.util.Downloader;
import com.galranex.forms.submission.service.TemplatesService;
import com.galranex.forms.template.instance.ControlTemplate;
import com.galranex.forms.template.instance.TemplateFactory;
import com.galranex.forms.ui.util.RuleTypeAnalyzer;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.ui.util.VisitorUtilities;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.User;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.ApplicationFactoryResource;
import com.galranex.forms.web.ControlFactoryResource;
import com.galranex.util.InstanceTypeUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.hibernate.engine.jdbc.NonContextualLobCreator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControlTypeTemplateResource extends Resource {
    private static final Logger LOG = LoggerFactory.getLogger(
        "com.obvefen.gallery.ControlTypeTemplateResource");

    /**
     * The four attribute parameters name the request attributes that hold the User, Form and
     * Control; templatePublishPath is the view GET forwards to once every check has passed.
     */
    public ControlTypeTemplateResource(
        final String templatePublishPath,
        final String userAttribute,
        final String applicationAttribute,
        final String formAttribute,
        final String controlAttribute) {

        handle("GET", new Handler() {
            public void handle(String target, HttpServletRequest request,
                HttpServletResponse response)
                    throws ServletException, IOException {
                // The control attribute must be set, because its type is read without a null
                // check.
                Form f = (Form)request.getAttribute(formAttribute);
                Control c = (Control)request.getAttribute(controlAttribute);
                ControlType ct = c.getType();

                // The three checks run in order and the first that fails wins; each one forwards
                // to reportError.xsl with errType "custom" and stops the handler.
                if (FormsUtil.isRepeatItem(c))
                {
                    request.setAttribute("errType", "custom");
                    request.setAttribute("errMsg",
                        "You cannot add a repeat item to the " +
                        "custom palette. Please add the repeat control.");

                    new Redirector("/WEB-INF/xsl/app/reportError.xsl").forward().
                        handle(target, request, response);
                    return;
                }

                // Same from-schema check that createTemplate repeats later, where it returns the
                // error key "schema".
                if ((new VisitorUtilities()).new FromSchemaFinder().
                    hasFromSchemaControl(ct))
                {
                    request.setAttribute("errType", "custom");
                    request.setAttribute("errMsg",
                        "Sorry - from schema controls cannot yet be " +
                            "added to the custom palette.");

                    new Redirector("/WEB-INF/xsl/app/reportError.xsl").forward().
                        handle(target, request, response);
                    return;
                }
                // The analyzer returns an error message for a control type it rejects; a null or
                // empty result lets the request continue.
                String error = (new VisitorUtilities()).
                    new CreateCustomControlAnalyzer().
                        analyzeCustomControl(ct);

                if (error != null && error.length() > 0)
                {
                    request.setAttribute("errType", "custom");
                    request.setAttribute("errMsg", error);

                    new Redirector("/WEB-INF/xsl/app/reportError.xsl").forward().
                        handle(target, request, response);
                    return;
                }
                request.setAttribute("forceReadOnly",
                    ApplicationContainer.isForceReadOnly());

                // The suggested name is the resolved label, trimmed, JSON-escaped and stripped of
                // invalid HTML characters, with every "!" then removed.
                request.setAttribute("templateName",
                    generateTemplateName(c).replace("!", ""));

                // If the custom control uses an extension point that's
                // also referenced by any rules in the form put them
                // up so the user can select which rules to include
                // in the custom control.
                FormType ft = f.getType();
                // Rules are offered only when the control's type has extension ids and the form
                // has rule types; otherwise "rules.available" is never set.
                List<String> extIds = RuleTypeAnalyzer.ExtIdFinder.findExtIds(
                    c.getType());

                if (!extIds.isEmpty() && !(ft.getRuleTypes().isEmpty()))
                {
                    List<String> available = new ArrayList<String>(1);

                    // Each form rule type that RuleTypeAnalyzer.analyzeRule accepts for this
                    // control type and its extension ids is offered.
                    for (Object o : ft.getRuleTypes())
                    {
                        if (RuleTypeAnalyzer.analyzeRule((FormRuleType)o,
                            c.getType(), extIds))
                        {
                            FormRuleType frt = (FormRuleType)o;
                            // Each entry is a quoted "id=name" string, such as "\"r1=Total\"".
                            available.add("\"" + frt.getId() + "=" +
                                frt.getName() + "\"");
                        }
                    }
                    if (!available.isEmpty())
                    {
                        // List.toString yields "[a, b]", and the substring drops the brackets; for
                        // example, rules r1=Total and r2=Tax give "\"r1=Total\", \"r2=Tax\"".
                        String s = available.toString();
                        request.setAttribute("rules.available",
                            s.substring(1, s.length() - 1));
                    }
                }

                new Redirector(templatePublishPath).forward().handle(target, request, response);
            }

            private String generateTemplateName(Control c)
            {
                // Resolves the label with a null second argument; the cleanup steps run only when
                // a name comes back, so this may return null.
                String name = FormsUtil.resolveTemplate(c.getLabel(), null);

                if (name != null)
                {
                    name = FormsUtil.escapeJsonValue(name.trim());
                    name = FormsUtil.removeInvalidHTMLChars(name);
                }
                return name;
            }
        });

        handle("POST", new TransactedResourceHandler() {

            @Override
            public void handle(String target, HttpServletRequest request,
                HttpServletResponse response)
                    throws ServletException, IOException {
                // Reads the same attributes as GET; the new template takes the display type of the
                // control's type before setupTemplate fills it from the request.
                User u = (User)request.getAttribute(userAttribute);
                Form f = (Form)request.getAttribute(formAttribute);
                Control c = (Control)request.getAttribute(controlAttribute);
                ControlType ct = c.getType();

                ControlTemplate t =
                    TemplateFactory.eINSTANCE.createControlTemplate();

                t.setDisplayType(ct.getDisplayType());

                // The returned map carries the template settings that createTemplate consults,
                // including "ReadOnly" and "Rules".
                Map<String, String> params =
                    TemplatesUtil.setupTemplate(request, u, t);

                // Only the exact value "true" adds the template to the user's palette.
                boolean addToPalette = "true".equals(
                    request.getParameter("palette"));

                String result = createTemplate(u, f, c, t, addToPalette, params);

                // A non-null result is an error key, such as "schema", which becomes errType;
                // success redirects relatively to the form's control templates list.
                if (result != null)
                {
                    request.setAttribute("errType", result);
                    new Redirector("/WEB-INF/xsl/app/reportError.xsl").
                        forward().handle(target, request, response);
                }
                else
                {
                    // the control templates (custom palette) of the form, which list it now
                    response.sendRedirect("../../controltemplates");
                }
            }
        });
    }

    /**
     * Creates a {@link ControlTemplate}.
     *
     * @param u The current user.
     * @param f The form containing the control.
     * @param c The control to use for the template content.
     * @param t The {@link ControlTemplate} to be created.
     * @param addToPalette Whether to add the template to the user's palette.
     * @param p The template parameters, may be null.
     *
     * @return a key to identify the error that occured during creaton of the template,
     * or null on success.
     *
     * @throws ServletException
     * @throws IOException
     */
    public static String createTemplate(User u, Form f, Control c,
        ControlTemplate t, boolean addToPalette, Map<String, String> p)
            throws ServletException, IOException
    {
        // Besides the "schema" key, every failure surfaces as a ServletException, because the
        // catch at the end wraps all exceptions.
        ControlType ct = c.getType();

        // A null p is replaced by an empty map, so the "ReadOnly" and "Rules" lookups then return
        // null and both options are skipped.
        Map<String, String> params = (p != null) ? p :
            Collections.<String, String>emptyMap();

        if ((new VisitorUtilities()).new FromSchemaFinder().
            hasFromSchemaControl(ct))
        {
            return "schema";
        }

        // From here on, every edit is applied to pc and its type pct; pattern type definitions are
        // unset on pct now and set again once pct sits in the new form type.
        Control pc = (Control)InstanceTypeUtil.copy(c);
        ControlType pct = pc.getType();
        (new VisitorUtilities()).new PatternTypeDefinitionUnsetter().
            unsetPatternTypeDefinitions(pct);

        TemplatesService ts = ApplicationContainer.
            getTemplatesService();

        try {
            // Declared outside the inner try so that the finally block can remove the new
            // application from u.getApplications() even when a later step throws.
            Application a = null;
            try
            {
                // the custom id is set first so generated fields don't clash
                // with the template id
                pct.setCustomId(t.getId());

                // Only the exact value "Yes" makes the template read-only: the type is marked
                // custom, the control is marked read-only, custom ids are reassigned and read-only
                // ids are set.
                String readOnly = params.get("ReadOnly");
                if ("Yes".equals(readOnly))
                {
                    pct.setCustom(true);
                    pc.setReadOnly(true);
                    // CustomIdSetter sets each control type it visits to use its own id as its
                    // custom id, replacing the value set from t.getId() on every type it reaches.
                    CustomIdSetter.set(pct);
                    ControlFactoryResource.ReadOnlyControlVisitor.setReadOnlyIds(pc);
                }

                // if the palette control has no id or ext id
                // set it in case it's referenced
                // by any rules in the palette form.
                NameSetter.checkNameExtid(u, pc);

                // The rules step runs only when a form is given; with a null f, no rules are
                // copied.
                if (f != null)
                {
                    // "Rules" is a comma-separated list of ids that are trimmed one by one; for
                    // example, "r1, r2" looks up "r1" and then "r2", and ids not found in the form
                    // are skipped.
                    String ruleIds = params.get("Rules");
                    if (ruleIds != null && ruleIds.length() > 0)
                    {
                        // add the selected rules to the palette form
                        // before control binding is setup.
                        for (String ruleId : ruleIds.split(","))
                        {
                            FormRuleType frt = Utilities.findFormRuleType(
                                f.getType(), ruleId.trim());
                            if (frt != null)
                            {
                                // Each selected rule is copied, scoped to pct's id and added to
                                // pct's rule types, so the original form's rules are left in
                                // place.
                                FormRuleType copy =
                                    EcoreUtil.copy(frt);

                                copy.setScopeId(pct.getId());
                                pct.getRuleType().add(copy);
                            }
                        }
                    }
                }
                // A new application and a public form type for u hold the control; pc and its type
                // are inserted at index 0 of the root control and the root control type.
                a = ApplicationFactoryResource.makeNewApplication(u);
                FormType ft = Utilities.makeFormType(u, a,
                    null, null, null, null, true);
                ft.setPublic(true);
                ft.getRootControlType().getControlTypes().add(0, pc.getType());
                ft.getDefaultForm().getRootControl().getControls().add(0, pc);

                (new VisitorUtilities()).new PatternTypeDefinitionSetter().
                    setPatternTypeDefinitions(pct);

                // These ids are captured before the clearing below, so the first document type and
                // the first document must exist here; setupFormType reuses both ids.
                String typeId = ft.getDocumentTypeSet().
                    getDocumentTypes().get(0).getId();
                String instanceId = ft.getDefaultForm().
                    getDocumentSet().getDocuments().get(0).getId();

                // clear the existing document types, documents and bindings
                // so setupFormType can rebuild them with the same ids
                ft.getBindingDocumentTypes().clear();
                ft.getDocumentTypeSet().getDocumentTypes().clear();
                ft.getDefaultForm().getBindingDocuments().clear();
                ft.getDefaultForm().getDocumentSet().getDocuments().clear();
                ft.getDocumentBindingType().clear();
                ft.getDefaultForm().getDocumentBinding().clear();

                // Rebuilds the document types, documents and bindings from the control now in the
                // form type, then sets the default form's initial state.
                FormTypeUtil.setupFormType(u,
                    ft.getDefaultForm(), ft, null, typeId, instanceId);

                FormAndDocumentInitializer.setInitialState(ft.getDefaultForm());

                // The persister is notified of the new form type before it is downloaded.
                PersisterManager.getPersister().onNewFormType(a, ft);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                Downloader d = PersisterManager.getPersister().getDownloader();

                // The downloader writes the form type into bos through a BufferedOutputStream; the
                // collected bytes become the template's content blob, and the template is then
                // saved.
                d.downloadFormType(a, ft, new BufferedOutputStream(bos));

                t.setContent(NonContextualLobCreator.INSTANCE.createBlob(bos.toByteArray()));

                ts.save(t);
            }
            finally
            {
                // Runs whether or not saving succeeded, so the application made above is removed
                // from the user's application list.
                if (a != null)
                {
                    u.getApplications().remove(a);
                }
            }
            // The palette is updated only after the save succeeds, and the contains check keeps
            // the template id from being added twice.
            if (addToPalette)
            {
                LOG.info("Adding control template " + pc.getLabel() + " (" + pc.getId() + ") to the user's palette...");
                if (!u.getCustomControlIds().contains(t.getId())) {
                    u.getCustomControlIds().add(t.getId());
                }
            }
            return null;
        } catch (Exception e) {
            // Every exception, including the ServletException and IOException the method declares,
            // is wrapped in a new ServletException.
            throw new ServletException(e);
        }
    }


    /**
     * Traverses a control type hierarchy and sets the custom id
     * of every control type in it.
     */
    public static class CustomIdSetter extends EVisitor<ControlType> {

        String customId;

        /**
         * Traverses from ct with the control-type visiting strategy and a null context, calling
         * visitIn on each control type reached.
         */
        public static void set(ControlType ct)
        {
            (new ETraversor(new CustomIdSetter(ct.getId()),
                ETraversorStrategy.VISIT_CONTROL_TYPE_STRATEGY)).
                traverse(ct, null);
        }

        public CustomIdSetter(String id)
        {
            customId = id;
        }

        /**
         * Assigns each visited type its own id as its custom id, so the types reached keep
         * distinct custom ids.
         */
        public EObject visitIn(ControlType ct, EVisitorContext<ControlType> ctx)
        {
            // each control type gets its own id as custom id
            ct.setCustomId(ct.getId());
            return null;
        }
    }
}
