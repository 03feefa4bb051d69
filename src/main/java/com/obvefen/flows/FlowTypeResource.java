/*
 * Serves HTTP requests for a single flow type. GET with edit=true streams the type as a zip
 * download. DELETE removes the matching flow type from the application and redirects to the list.
 * POST either starts a flow instance, or reuses one found by external id, and sends its URL; with
 * edit=true it instead opens an editing copy unless another subject holds it. The handlers read
 * tenant, application, user and flow type from request attributes set before they run. Two nested
 * visitors reparent untyped form bindings and print an indented reference tree of a flow type's
 * model objects.
 */
package com.obvefen.flows;

import com.obvefen.flows.service.FlowInstanceService;
import com.obvefen.flows.service.FlowService;
import com.obvefen.flows.service.FlowTypeService;
import com.obvefen.locale.ObvefenLocaleResolver;
import com.obvefen.locale.ObvefenStrings;
import com.obvefen.locale.LocaleInfo;
import com.obvefen.security.Subject;
import com.galranex.cache.FlowHolder;
import com.galranex.cache.FlowTypeHolder;
import com.galranex.ecore.ETraversor;
import com.galranex.ecore.ETraversorStrategy;
import com.galranex.ecore.EVisitor;
import com.galranex.ecore.EVisitorContext;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.core.TransactedHandler;
import com.galranex.forms.document.type.ComplexElementType;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.document.type.ElementType;
import com.galranex.forms.document.type.ParticleType;
import com.galranex.forms.document.type.xsdtype.XSDDocumentType;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.type.ActivityType;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.flow.type.FormActivityType;
import com.galranex.forms.form.instance.Binding;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.SectionControl;
import com.galranex.forms.form.type.BindingType;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.DocumentBindingType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.GroupControlType;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.storage.FlowTypeWrapper;
import com.galranex.forms.storage.FormTypeWrapper;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.storage.cache.CollectionManager;
import com.galranex.forms.storage.util.Downloader;
import com.galranex.forms.submission.instance.FlowSubmission;
import com.galranex.forms.submission.instance.FormSubmissionState;
import com.galranex.forms.submission.service.FlowSubmissionService;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.UiUtil;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.web.ApplicationContainer;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.xerces.util.XMLCatalogResolver;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDTypeDefinition;

/**
 * Resource whose constructor registers one handler per HTTP method; the nested visitors are static
 * and keep no link to an instance.
 */
public class FlowTypeResource extends Resource {
    /**
     * A EVisitor that fixes up the form instance document bindings to bind to elements
     * at the root level.
     */
    public static class FromScratchBindingsFixer extends EVisitor<Control> {
        /**
         * Parent binding and binding type given to each untyped binding met next;
         * fixParentBindings seeds both, and repeat-item sections replace them while the walk is
         * inside them.
         */
        private Binding currentParentBinding = null;
        private BindingType currentParentBindingType = null;

        /**
         * Seeds the parent with the form type's from-scratch document binding type and the form's
         * binding of that type, then walks every control; visitIn and visitOut together keep the
         * parent equal to the nearest enclosing untyped repeat-item section, or the document
         * binding at the top.
         */
        public static void fixParentBindings(Form form) {


            final FromScratchBindingsFixer fsbf = new FromScratchBindingsFixer();

            fsbf.currentParentBindingType =
                    FormsUtil.findFromScratchDocumentBindingType(form.getType());

            fsbf.currentParentBinding =
                    FormsUtil.findDocumentBinding(form, (DocumentBindingType) fsbf.currentParentBindingType);

            final ETraversor t = new ETraversor(fsbf, ETraversorStrategy.VISIT_CONTROL_STRATEGY);
            t.traverse(form, null);
        }

        /**
         * Controls without a binding, or with a typed binding, are left untouched and do not
         * change the current parent.
         */
        public EObject visitIn(Control control, EVisitorContext<EObject> ctx) {
            if (control.getBinding() == null) {
                return null;
            }

            final Binding b = control.getBinding();
            final BindingType bt = b.getType();

            if (bt.isTyped()) {
                return null;
            }

            // The parent is set before a repeat section becomes current, so the section points to
            // its enclosing parent, which visitOut later reads back to restore the state.
            b.setParentBinding(currentParentBinding);
            bt.setParentBindingType(currentParentBindingType);

            if (control instanceof SectionControl && FormsUtil.isRepeatItem(control)) {
                currentParentBinding = b;
                currentParentBindingType = bt;
            }

            return null;
        }

        /**
         * Restores the parent a repeat section replaced, read from the parent stored on it in
         * visitIn. Example with document binding D, section R1 holding section R2 holding field F:
         * R1 gets D, R2 gets R1, F gets R2; leaving R2 restores R1, leaving R1 restores D.
         */
        public EObject visitOut(Control control, EVisitorContext<EObject> ctx) {
            if (control.getBinding() == null) {
                return null;
            }
            final Binding b = control.getBinding();
            final BindingType bt = b.getType();

            // Same skip as visitIn, so a control with no binding or a typed binding changes
            // nothing on either side of the walk and the parent restoration stays paired.
            if (bt.isTyped()) {
                return null;
            }
            
            if (control instanceof SectionControl && FormsUtil.isRepeatItem(control)) {
                currentParentBinding = control.getBinding().getParentBinding();
                currentParentBindingType = control.getBinding().getType().getParentBindingType();
            }

            return null;
        }
    }

    /**
     * Writes an indented tree of the flow type's model objects to standard output, one identity
     * string per line, each line led by the prefix.
     */
    static public class PrintPatternRefs extends EVisitor<EObject> {
        private FlowType type;
        private String prefix;

        static public PrintPatternRefs printRefs(FlowType flt, String prefix) {
            return new PrintPatternRefs(flt, prefix).printRefs();
        }

        /**
         * Builds "EClassName@hexHash [ResourceClass@hexHash]", using TRANSIENT when the object
         * belongs to no resource and "<null>" for a null object.
         */
        static public String ref(EObject o) {
            if (o == null) {
                return "<null>";
            }

            String rsHash = "TRANSIENT";
            if (o.eResource() != null) {
                rsHash = o.eResource().getClass().getSimpleName() + "@" + Integer.toHexString(o.eResource().hashCode());
            }
            return o.eClass().getName() + "@" + Integer.toHexString(o.hashCode()) + " [" + rsHash + "]";
        }

        private PrintPatternRefs(FlowType type, String prefix) {
            this.type = type;
            // A null prefix becomes the empty string, so w prints only the indentation before each
            // line.
            this.prefix = prefix == null ? (prefix = "") : prefix;
        }

        public FlowType getFlowType() {
            return type;
        }

        /**
         * Prints the flow type at level 0, then its custom types and every non-XSD document type
         * at level 1, then the form type of each form activity at level 1, and finally runs a
         * traversal with this visitor, whose visitIn does nothing.
         */
        public PrintPatternRefs printRefs() {
            int level = 0;
            w(level, ref(getFlowType()));
            printRefs(++level, getFlowType().getCustomTypes());
            for (DocumentType dt : getFlowType().getDocumentTypeSet().getDocumentTypes()) {
                // XSD document types are skipped; only the other document types are printed.
                if (dt instanceof XSDDocumentType) continue;
                printRefs(level, dt);
            }
            level = 1;
            // Only form activities are printed; other activity types add no lines.
            for (ActivityType at : getFlowType().getActivityTypes()) {
                if (at instanceof FormActivityType) {
                    FormActivityType fat = (FormActivityType) at;
                    FormTypeWrapper ftw = fat.getFormType();
                    printRefs(level, ftw.getFormType());
                }
            }
            final ETraversor t = new ETraversor(this);
            t.traverse(null, null);
            return this;
        }

        /**
         * A complex root element is printed at the document type's own level; any other root
         * element is printed one level deeper.
         */
        private void printRefs(int level, DocumentType dt) {
            w(level, ref(dt));
            if (dt.getRootElementType() instanceof ComplexElementType) {
                printRefs(level, (ComplexElementType) dt.getRootElementType());
            } else {
                printRefs(++level, dt.getRootElementType());
            }
        }

        /**
         * Writes the complex element's reference at the given level.
         */
        private void printRefs(int level, ComplexElementType et) {
            w(level, ref(et));
            if (et.getModelGroupType() != null) {
                for (ParticleType type : (List<ParticleType>) (List) et.getModelGroupType().getParticleTypes()) {
                }
            }
        }

        private void printRefs(int level, ElementType et) {
            w(level, ref(et));
        }

        /**
         * A null form type prints nothing; otherwise the root control type is handled one level
         * below the form type.
         */
        private void printRefs(int level, FormType formType) {
            if (formType == null) return;
            w(level, ref(formType));
            printRefs(level + 1, formType.getRootControlType());
        }

        /**
         * A group prints no line of its own; each child goes one level deeper than the level
         * passed here, so a group control at level L has its children at L+2.
         */
        private void printRefs(int level, GroupControlType gct) {
            if (gct != null) {
                for (ControlType ct : gct.getControlTypes()) {
                    printRefs(level + 1, ct);
                }
            }
        }

        /**
         * Group controls are handed to the group overload at level + 1; every other control prints
         * itself and, when it has a binding type, that binding type's XSD type definition one
         * level deeper.
         */
        private void printRefs(int level, ControlType ct) {
            if (ct instanceof GroupControlType) {

                printRefs(level + 1, (GroupControlType) ct);
            } else {
                w(level, ref(ct));
                if (ct.getBindingType() != null) {
                    printRefs(level + 1, ct.getBindingType().getTypeDefinition());
                }
            }
        }

        private void printRefs(int level, XSDTypeDefinition typeDefinition) {
            w(level, ref(typeDefinition));
        }

        /**
         * A null schema prints nothing; otherwise the schema is printed at the given level and
         * each of its type definitions one level deeper.
         */
        private void printRefs(int level, XSDSchema customTypes) {
            if (customTypes == null) return;
            w(level, ref(customTypes));
            for (XSDTypeDefinition td : customTypes.getTypeDefinitions()) {
                w(level + 1, ref(td));
            }
        }

        public EObject visitIn(EObject obj, EVisitorContext<EObject> ctx) {
            return null;
        }

        /**
         * Prints the prefix, then two spaces per indent level, then the text and a newline; for
         * example indent 2 gives four spaces. Returns this so calls can be chained.
         */
        private PrintPatternRefs w(int indent, String s) {
            System.out.print(prefix);
            for (int i = 0; i < indent; i++) {
                System.out.print("  ");
            }
            System.out.println(s);
            return this;
        }
    }

    /**
     * userAttribute and applicationAttribute name the request attributes POST reads for the user
     * and application, while GET and DELETE use fixed attribute names. notify makes POST append a
     * _method parameter to every flow URL it sends. errorRedirector renders failures.
     */
    public FlowTypeResource(
            final String formTypeId,
            final String currentUserAttribute,
            final String userAttribute,
            final String applicationAttribute,
            final String newFormUrl,
            final Redirector errorRedirector,
            final boolean notify) {
        // Acts only when edit=true; for any other request this handler writes nothing itself.
        handle("GET", new Handler() {
            public void handle(final String path, final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
                final Application app = (Application) request.getAttribute("com.galranex.forms.user.Application");
                FlowType flowType = (FlowType) request.getAttribute("com.galranex.forms.flow.type.FlowType");
                String edit = request.getParameter("edit");
                if ("true".equals(edit)) {
                    response.setContentType("application/zip");
                    // The download name comes from the flow type name passed through toValidQName,
                    // with "_flow.zip" appended; the headers that follow keep the zip from being
                    // cached.
                    response.setHeader("Content-Disposition", "attachment; filename=" + FormsUtil.toValidQName(flowType.getName()) + "_flow.zip");
                    response.setHeader("Cache-control", "private, max-age=0, must-revalidate");
                    response.setHeader("Pragma", "");
                    response.setHeader("Expires", null);
                    Downloader d = PersisterManager.getPersister().getDownloader();
                    d.downloadFlowType(app, flowType, response.getOutputStream());
                }

            }
        }
        );
        handle("DELETE", new Handler() {
            public void handle(final String path, final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
                final Tenant tenant = (Tenant) request.getAttribute("com.galranex.forms.user.Tenant");
                final Application app = (Application) request.getAttribute("com.galranex.forms.user.Application");
                String flowTypeId = (String) request.getAttribute("flowtype.id");
                // Removes at most the first wrapper whose flow type id equals the flowtype.id
                // attribute. Proxies are skipped before their id is read. A read-only match aborts
                // with a ServletException.
                Iterator<FlowTypeWrapper> iterator = app.getFlowTypes().iterator();
                while (iterator.hasNext()) {
                    FlowTypeWrapper fw = iterator.next();
                    if (fw.getFlowType().eIsProxy()) continue;
                    if (!fw.getFlowType().getId().equals(flowTypeId)) continue;
                    if (fw.getFlowType().isReadOnly()) {
                        throw new ServletException("Delete flow failed. Flow " + fw.getFlowType().getName() + " is read-only");
                    }
                    Subject subject = AuthUtil.getCurrentSubject(request);
                    try {
                        // Any failure from the removal is wrapped in a ServletException, so no
                        // redirect is sent in that case.
                        FormsService.removeFlowType(tenant, subject, app, fw);
                    } catch (Exception e) {
                        throw new ServletException(e);
                    }
                    break;
                }
                // The redirect is sent whether or not a matching flow type was found.
                response.sendRedirect("../flowtype");
            }
        }
        );
        handle("POST", new TransactedHandler() {
            public void handle(final String path, final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
                final Tenant tenant = (Tenant) request.getAttribute("com.galranex.forms.user.Tenant");
                final User user = (User) request.getAttribute(userAttribute);
                final Application application = (Application) request.getAttribute(applicationAttribute);
                final FlowType flowType = (FlowType) request.getAttribute("com.galranex.forms.flow.type.FlowType");
                // With no current subject, falls back to a subject found through the request's API
                // key for the default tenant.
                Subject s = AuthUtil.getCurrentSubject(request);
                if (s == null) {
                    s = AuthUtil.getSubjectApiKeyDefaultTenant(request, null, null);
                }
                final Subject subject = s;

                String locale = request.getParameter("locale");
                // Reuses a localeInfo attribute already on the request, otherwise resolves one
                // from the request locale and the locale parameter and stores it. locale is then
                // replaced by the resolved preference string, which is used to translate messages.
                LocaleInfo localeInfo = (LocaleInfo) request.getAttribute("localeInfo");
                if (localeInfo == null) {
                    localeInfo = ObvefenLocaleResolver.getLocaleInfo(request.getLocale(), locale);
                    request.setAttribute("localeInfo", localeInfo);
                }
                locale = localeInfo.getLocalePrefString();
                String edit = request.getParameter("edit");
                // Without edit=true the flow type is instantiated. A type with no activities
                // throws IllegalStateException. A nonzero load error shows a translated error
                // message and stops.
                if (!"true".equals(edit)) {
                    if (!flowType.getActivityTypes().isEmpty()) {
                        if (flowType.getLoadError() != 0) {
                            UiUtil.handleError(path, request, response, ObvefenLocaleResolver.translate(locale, ObvefenStrings.get(91031)), locale);
                            return;
                        }

                        Flow flow = null;
                        FlowSubmissionService ss = ApplicationContainer.getFlowSubmissionService();
                        try {
                            final String extId = request.getParameter("_extId");
                            final XMLCatalogResolver resolver = ApplicationContainer.getCatalogResolver();
                            // An existing flow holder is looked up by the _extId parameter for
                            // this subject and tenant; when none exists a new flow is created,
                            // otherwise the held flow for this application is reused.
                            final FlowHolder usingHolder =
                                    (FlowHolder) CollectionManager.get()
                                                                  .getByExtId(subject, FlowHolder.class, tenant.getId(),
                                                                              extId);
                            if (usingHolder == null) {
                                flow = FlowInstanceService.createFlow(
                                        errorRedirector, path, request, response, tenant, application, flowType, subject,
                                        ss, null, extId, resolver);
                                // A null result from createFlow ends the handler without any
                                // further response being written here.
                                if (flow == null)  {
                                    return;
                                }
                            } else {
                                flow = usingHolder.getValue(application);
                            }
                            String language = request.getParameter("locale");
                            // Initialization receives the raw locale parameter, not the resolved
                            // preference string held in locale.
                            FlowInstanceService.initializeFlow(request, flow, language);
                            String flowUrl = FlowService.getFlowUrl(request, user,
                                    application, flow.getId(), flow.getType().getId());

                            // The submission is reloaded so the check sees its current state. A
                            // WAITING submission makes the URL post to the next activity; any
                            // other state makes it a get. Example: "...flow?x" becomes
                            // "...flow?x&_method=get".
                            if ("true".equals(request.getParameter("_notify"))) {
                                String method;
                                FlowSubmission fs = ss.findById(flow.getSubmissionId()); // refresh the state
                                if (fs.getState() == FormSubmissionState.WAITING_LITERAL) {
                                    method = "post&nextActivityTypeId=next";
                                } else {
                                    method = "get";
                                }                            
                                flowUrl += "&_method=" + method;
                            }

                            // Same step as above, driven by the constructor's notify flag instead
                            // of the _notify parameter.
                            if (notify) {
                                String method;
                                FlowSubmission fs = ss.findById(flow.getSubmissionId()); // refresh the state
                                if (fs.getState() == FormSubmissionState.WAITING_LITERAL) {
                                    method = "post&nextActivityTypeId=next";
                                } else {
                                    method = "get";
                                }                            
                                flowUrl += "&_method=" + method;
                            }

                            // For forms-client requests, a non-empty autologin API key stored on
                            // the request is carried along in the flow URL.
                            if (ApplicationContainer.isFormsClientRequest(request)) {
                                String autoLoginApiKey = (String) request.getAttribute("apikey.autologin");
                                if (autoLoginApiKey != null && autoLoginApiKey.length() > 0) {
                                    flowUrl += "&apikey=" + autoLoginApiKey;
                                }
                            }

                            // quiet=true returns the URL in a small "x={formUrl:'...'}" body
                            // instead of redirecting.
                            if ("true".equals(request.getParameter("quiet"))) {
                                String json = "x={formUrl:'" + flowUrl + "'}";
                                response.setContentType("text/json; charset=utf-8");
                                response.getOutputStream().write(json.getBytes("utf-8"));
                            } else {
                                response.sendRedirect(flowUrl);
                            }
                        } catch (Exception e) {
                            // Every exception from the holder lookup through writing the response
                            // lands here; flow is still null if creation itself failed.
                            FlowInstanceService.handleInitializationError(
                                    errorRedirector, path, request,
                                    response, application, flowType, flow, e,
                                    34173266);
                        }
                    } else {
                    	throw new IllegalStateException("Cannot instantiate an empty flow.");
                    }
                } else {
                    // The holder key joins flow type, application, user and tenant ids with "!",
                    // for example "ft1!app2!u3!t4", and the holder's subject id is compared
                    // against "subjectId@tenantId".
                    String typeId = flowType.getId() + "!" + application.getId() + "!" + user.getId() + "!" + tenant.getId();
                    FlowTypeHolder existingHolder = (FlowTypeHolder) CollectionManager.get().getByTypeId(typeId);
                    // Refuse editing while another subject holds the flow type
                    if (existingHolder != null && !existingHolder.getSubjectId().equals(subject.getId() + "@" + subject.getTenantId())) {
                        // The error title and message are stored as request attributes for
                        // errorRedirector to render.
                        request.setAttribute("obvefen.app.error.title", "Error");
                        request.setAttribute("obvefen.app.error.message", "This flow is currently being edited by " + existingHolder.getSubjectId() + ". Please try again later.");
                        errorRedirector.handle(path, request, response);
                    } else {
                        // The same subject, or no holder at all, gets an editing copy of the flow
                        // type; its default flow's URL is returned as plain text when
                        // responsetype=url, otherwise the client is redirected there.
                        final FlowType editingFlowType = FlowTypeService.createEditingFlowType(request, tenant, user, application, flowType, subject);
                        final Flow editingFlow = editingFlowType.getDefaultFlow();
                        String flowUrl = FlowService.getFlowUrl(request, user,
                                application, editingFlow.getId(), editingFlowType.getId());
                        if ("url".equals(request.getParameter("responsetype"))) {
                            response.setContentType("text/plain; charset=utf-8");
                            response.getOutputStream().write(flowUrl.getBytes("utf-8"));
                        } else {
                            response.sendRedirect(flowUrl);
                        }
                    }
                }
            }
        }
        );
    }


}
