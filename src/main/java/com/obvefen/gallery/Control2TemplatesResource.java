/*
 * Serves the control template gallery over HTTP, with one handler per method. GET lists control
 * templates filtered by tag, or else by category, or else all of them, and forwards to an XSL
 * view. POST rebuilds a form type from a stored control template and redirects to the try-template
 * editor. DELETE removes a template inside a transaction and redirects to a listing that matches
 * the request's filters. Listing queries use the authenticated subject's tenant id, or "d"
 * otherwise. The static processControlTemplate turns a template id into an uploaded FormType and
 * returns null when no control template has that id.
 */
package com.obvefen.gallery;

import com.obvefen.security.Subject;
import com.galranex.ecore.ENodeInfo;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.ResourceBean;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.storage.util.Uploader;
import com.galranex.forms.submission.service.TemplatesService;
import com.galranex.forms.template.instance.Template;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.User;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.ApplicationFactoryResource;
import com.galranex.util.FN;

import java.io.IOException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.emf.ecore.EObject;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

public class Control2TemplatesResource extends ResourceBean {

    /**
     * XSL view that the GET handler forwards to after it has put the "templates" iterator on the
     * request; DELETE redirects to URLs instead of forwarding here.
     */
    private static final String templatesPath =
    "/WEB-INF/xsl/app/templates/control2Templates.xsl";

    /**
     * Current caller, shared by all three handlers; when it is null or not authenticated, listing
     * queries use the tenant id "d" instead of its tenant id.
     */
    @Autowired
    private Subject subject;

    /**
     * Runs the DELETE lookup and removal as one transaction through execute.
     */
    @Autowired
    private TransactionTemplate transactionTemplate;

    /**
     * The handlers read subject and transactionTemplate only when a request arrives, so field
     * injection after this constructor has run is still in time for them.
     */
    public Control2TemplatesResource() {
        handle("GET", new Handler() {
            public void handle(String target, HttpServletRequest request,
                HttpServletResponse response)
                    throws ServletException, IOException {
                TemplatesService ts =
                    ApplicationContainer.getTemplatesService();

                // Tags take precedence over category: the category branch runs only when parseTags
                // returns null or an empty array.
                String[] pt = TemplatesUtil.parseTags(
                    request.getParameter("tag"));
                String pc = request.getParameter("category");

                // getInteger is given 0 as the fallback for start and null for limit; the null
                // limit is passed unchanged to the service queries.
                Integer start = getInteger(
                    request.getParameter("start"), 0);
                Integer limit = getInteger(
                    request.getParameter("limit"), null);
                // Every value except the exact string "false" counts as open, including a missing
                // parameter or "False"; only the tag query takes this flag.
                boolean open = !("false".equals(
                    request.getParameter("open")));

                if (pt != null && pt.length > 0)
                {
                    // Tenant scope comes from the subject when it is authenticated, otherwise "d";
                    // for example, an anonymous request with tag=forms queries tenant "d".
                    List<EObject> l = ts.getControlTemplatesByTag(pt,
                        subject != null && subject.isAuthenticated()
                            ? subject.getTenantId() : "d",
                        open, start, limit);
                    request.setAttribute("templates",
                        ENodeInfo.createListIterator(l));
                }
                else if (pc !=null && pc.length() > 0)
                {
                    // Reached only with no parsed tags and a non-empty category; unlike the tag
                    // query, the open flag is not passed.
                    List<EObject> l = ts.getControlTemplatesByCategory(pc,
                        subject != null && subject.isAuthenticated()
                            ? subject.getTenantId() : "d",
                        start, limit);
                    request.setAttribute("templates",
                        ENodeInfo.createListIterator(l));
                }
                else
                {
                    // With neither filter, all control templates of the tenant are listed, still
                    // paged by start and limit.
                    request.setAttribute("templates",
                        ENodeInfo.createListIterator(
                        ts.getAllControlTemplates(
                        subject != null && subject.isAuthenticated()
                            ? subject.getTenantId() : "d",
                        start, limit)));
                }
                // A forward, not a redirect, so the "templates" attribute set above is still on
                // the request when the XSL view renders it.
                new Redirector(templatesPath).
                    forward().handle(target, request, response);
            }
        });

        handle("POST", new Handler() {
            public void handle(String target, HttpServletRequest request,
                HttpServletResponse response)
                    throws ServletException, IOException {
                try {
                    JSONObject state = Utilities.toJSONObject(
                        request.getParameter("state"));
                    // optString returns an empty string when templateId is absent from the state
                    // JSON, so the length check is what rejects a missing id.
                    String templateId = state.optString("templateId");
                    if (templateId == null || templateId.length()==0) {
                        // sanity check. We must always get templateId from client.
                        throw new ServletException("panic: An internal error has occured." +
                        " Missing template id.");
                    }
                    TemplatesService ts =
                        ApplicationContainer.getTemplatesService();

                    // The form type is built for the shared templates user returned by
                    // Utilities.getTEMPLATES_USER, not for the caller; null means no control
                    // template has this id.
                    FormType ft = processControlTemplate(subject,
                        Utilities.getTEMPLATES_USER(), ts, templateId);
                    // On success the redirect below goes to a URL of the form /tn/d/u/{templates
                    // user uuid}/app/{application id}/formtype/{form type
                    // id}/trytemplate?control=true, always under tenant "d".
                    if (ft == null) {
                        response.sendError(HttpServletResponse.SC_NOT_FOUND,
                            "Control template not found.");
                        return;
                    }
                    // flow onto Create Form->Custom Control for editing.
                    new Redirector(
                        ApplicationContainer.generateUrl(request,
                            "/tn/d/u/" +  Utilities.getTEMPLATES_USER().getUuid()
                            + "/app/" + FormsUtil.getApplication(ft).getId() + "/formtype/" +
                            ft.getId() + "/trytemplate?control=true")).
                        redirect().
                            handle(target, request, response);

                } catch (Exception e) {
                    // Every failure, including the missing-id ServletException thrown above and
                    // IOExceptions from the redirect, is wrapped in a new ServletException.
                    throw new ServletException(e);
                }
            }
        });

        handle("DELETE", new Handler() {
            public void handle(String target, HttpServletRequest request,
                HttpServletResponse response) throws ServletException, IOException {

                TemplatesService ts =
                    ApplicationContainer.getTemplatesService();

                // When tenantAdmin is Boolean.FALSE, the caller is sent back to the listing with
                // an error and nothing is removed; a request without this attribute does not take
                // this branch.
                if (request.getAttribute("tenantAdmin") == Boolean.FALSE)
                {
                    response.sendRedirect(
                        ApplicationContainer.generateUrl(request, "/tn/" +
                            subject.getTenantId() + "/subject/" +
                            subject.getId() + "/control2Templates" +
                            "?message-error=You are not allowed to perform this operation"));
                    return;
                }
                try {
                    transactionTemplate.execute(new TransactionCallbackWithoutResult()
                    {
                        @Override
                        protected void doInTransactionWithoutResult(
                            TransactionStatus arg0)
                        {
                            // The id is read from a request attribute, not a parameter; when it is
                            // null, empty or unknown, the transaction does nothing and the
                            // redirect below still happens.
                            String templateId =
                                (String)request.getAttribute("template.id");

                            if (templateId != null && templateId.length() > 0)
                            {
                                // Uses the general getTemplateById lookup, whereas POST uses
                                // getControlTemplateById.
                                Template t = ts.getTemplateById(templateId);
                                if (t != null)
                                {
                                    ts.remove(t);
                                }
                            }
                        }
                    });
                    // After the removal, the listing is queried again with the request's filters
                    // so the redirect target can depend on whether anything is left.
                    String[] tag =
                        TemplatesUtil.parseTags(
                            request.getParameter("tag"));
                    String category =
                        request.getParameter("category");

                    boolean open = !("false".equals(
                        request.getParameter("open")));

                    Integer start = getInteger(
                        request.getParameter("start"), 0);
                    Integer limit = getInteger(
                        request.getParameter("limit"), null);

                    if (tag != null && tag.length > 0)
                    {
                        // tag is checked first
                        List<EObject> l = ts.getControlTemplatesByTag(tag,
                            subject != null && subject.isAuthenticated()
                                ? subject.getTenantId() : "d",
                            open, start, limit);

                        // If templates remain, the redirect returns to the same tag filter; for
                        // example, tags ["a","b"] are joined to "a,b" and encoded as "?tag=a%2Cb".
                        if (l.size() > 0)
                        {
                            request.setAttribute("templates",
                                ENodeInfo.createListIterator(l));

                            response.sendRedirect(
                                ApplicationContainer.generateUrl(request, "/tn/" +
                                    subject.getTenantId() + "/subject/" +
                                    subject.getId() + "/control2Templates" +
                                    "?tag=" + URLEncoder.encode(FN.join(tag, ","), "UTF-8")));
                        }
                        else // last one is removed - go back to the tags list.
                        {
                            response.sendRedirect(
                                ApplicationContainer.generateUrl(request, "/tn/" +
                                    subject.getTenantId() + "/subject/" +
                                    subject.getId() + "/controlTemplateTags"));
                        }
                    }
                    else if (category !=null && category.length() > 0)
                    {
                        // no tag was specified so now check category
                        List<EObject> l = ts.getControlTemplatesByCategory(
                            category,
                            subject != null && subject.isAuthenticated()
                                ? subject.getTenantId() : "d",
                            start, limit);

                        // Same rule for categories; for example, category "Date fields" is encoded
                        // as "?category=Date+fields".
                        if (l.size() > 0)
                        {
                            request.setAttribute("templates",
                                ENodeInfo.createListIterator(l));
                            response.sendRedirect(
                                ApplicationContainer.generateUrl(request, "/tn/" +
                                    subject.getTenantId() + "/subject/" +
                                    subject.getId() + "/control2Templates" +
                                    "?category=" + URLEncoder.encode(category, "UTF-8")));
                        }
                        else // last one is removed - go back to the categories list.
                        {
                            response.sendRedirect(
                                ApplicationContainer.generateUrl(request, "/tn/" +
                                    subject.getTenantId() + "/subject/" +
                                    subject.getId() + "/controlTemplateCategories"));
                        }
                    }
                    else // no category was specified either - revert to the default case.
                    {
                        // Without a tag or a category, the redirect always goes to the unfiltered
                        // listing, whatever the query returns.
                        request.setAttribute("templates",
                            ENodeInfo.createListIterator(
                                ts.getAllControlTemplates(
                                    subject != null &&
                                        subject.isAuthenticated()
                                    ? subject.getTenantId() : "d",
                                    start, limit)));
                        response.sendRedirect(
                            ApplicationContainer.generateUrl(request, "/tn/" +
                                subject.getTenantId() + "/subject/" +
                                subject.getId() + "/control2Templates"));
                    }
                    return;
                } catch(Exception e) {
                    throw new ServletException(e);
                }
            }
        });
    }

    /**
     * Returns null when no control template has templateId; otherwise the template's stored
     * content is uploaded into a new application owned by u.
     */
    public static FormType processControlTemplate(Subject subject,
        User u, TemplatesService ts, String templateId) throws SQLException
    {
        Template t = ts.getControlTemplateById(templateId);
        if (t == null)
        {
            return null;
        }
        // The new application is marked transient before the uploaded form type is placed in it.
        Application a = ApplicationFactoryResource.makeNewApplication(u);
        a.setTransient(true);

        // The uploader reads the template's content as a binary stream, and reading it may throw
        // SQLException; whether XSS is cleaned from labels follows the container setting.
        Uploader uploader = PersisterManager.getPersister().getUploader();

        return uploader.uploadFormType(subject,
            a, t.getContent().getBinaryStream(),
            ApplicationContainer.isCleanXssFromLabels());
    }
}
