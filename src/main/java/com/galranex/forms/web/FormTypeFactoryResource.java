/*
 * Serves an application's form-type listing by registering GET and POST handlers. GET either
 * forwards to the upload view or sets listing and template attributes and forwards to the list
 * view. A multipart POST uploads a form or flow type through FormsService and clears the matching
 * cache. Any other POST builds a blank form type, attaches it to the application and saves it.
 * Both handlers read the User and Application that earlier processing stored as request attributes
 * under their class names, and the static helpers are shared with other resources.
 */
package com.galranex.forms.web;

import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.ResourceBean;
import com.galranex.forms.core.Type;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.util.FormInstantiator;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.form.type.FormTypeFactory;
import com.galranex.forms.form.type.FormWidth;
import com.galranex.forms.form.type.util.FormTypeUtil;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.storage.FormTypeWrapper;
import com.galranex.forms.storage.adapter.FormTypeAdapter;
import com.galranex.forms.storage.util.WrapperCreator;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.User;
import com.galranex.forms.user.util.UserUtil;
import com.galranex.forms.util.CacheUtil;
import com.galranex.util.Creator;
import com.galranex.util.GenericBucketAdapter;
import com.galranex.util.UUIDGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class FormTypeFactoryResource extends ResourceBean {

    /**
     * MessageFormat fills {1} to {4} from servlet path, tenant id, user id and app id; the context
     * path passed as {0} is not used, so servlet path "/s", tenant "t1", user "u2" and app "a3"
     * give "/s/tn/t1/user/u2/app/a3/formtype".
     */
    public static final String FORMTYPES_URL_TEMPLATE = "{1}/tn/{2}/user/{3}/app/{4}/formtype";

    private static final Logger LOGGER = LoggerFactory
            .getLogger("com.obvefen.forms.web.FormTypeFactoryResource");

    @Autowired
    private FormsService formsService;

    public static String getFormTypeUrl(HttpServletRequest request, User user, Application app) {
        return MessageFormat.format(FORMTYPES_URL_TEMPLATE, request.getContextPath(), request.getServletPath(),
                user.getTenant().getId(), user.getId(), app.getId());
    }

    /**
     * The three URLs are view targets that the handlers forward to; they do not change after
     * construction.
     */
    public FormTypeFactoryResource(final String listUrl, final String newUrl,
            final String uploadUrl) {
        handle("GET", new Handler() {
            @Override
            public void handle(String path, HttpServletRequest request, HttpServletResponse response)
                    throws
                    ServletException, IOException {
                // Only the exact value "true" selects the upload view; any other value or no
                // parameter shows the listing.
                String edit = request.getParameter("edit");
                if ("true".equals(edit)) {
                    new Redirector(uploadUrl).forward().handle(path, request, response);
                } else {
                    request.setAttribute("current.time.millis", Calendar.getInstance()
                            .getTimeInMillis());

                    // The templates user is set only when the container has one, so the view must
                    // allow the attribute to be absent.
                    User obvefenTemplatesUser = ApplicationContainer.getTemplatesUser();
                    if (obvefenTemplatesUser != null) {
                        request.setAttribute("templates.user", obvefenTemplatesUser);
                    }
                    Application app = (Application) request
                            .getAttribute(Application.class.getName());
                    // Passing true asks for the forms listing, so templates whose contents are
                    // flows get no tour attributes here.
                    setupTemplateParameters(request, app, true);

                    new Redirector(listUrl).forward().handle(path, request, response);
                }
            }
        });

        handle("POST", new Handler() {
            @Override
            public void handle(String path, HttpServletRequest request, HttpServletResponse response)
                    throws
                    ServletException, IOException {
                // The returned subject is not used; only the call's side effects matter here.
                AuthUtil.getCurrentSubject(request);
                User user = (User) request.getAttribute(User.class.getName());
                Application application = (Application) request.getAttribute(Application.class
                        .getName());
                String edit = request.getParameter("edit");
                // A POST without edit=true is rejected with a ServletException before the request
                // body is read.
                if (!"true".equals(edit)) {
                    throw new ServletException(
                            "Internal Error: .../app/{app.id}/formType POST requires edit=true. We should not get here.");
                } else if (request.getContentType() != null
                        && request.getContentType().startsWith("multipart/form-data")) {
                    InputStream is = null;
                    String fileName = null;
                    boolean override = false;
                    boolean ignorexsd = false;
                    // Fields are handled in request order; if several file fields arrive, the
                    // earlier stream is closed and the last file wins.
                    List<FileItem> fileItems = Utilities.parseRequest(request, LOGGER);
                    for (FileItem item : fileItems) {
                        if ("formtype-file".equals(item.getFieldName())) {
                            fileName = item.getName();
                            if (is != null)
                                is.close();
                            is = item.getInputStream();
                        } else if ("override".equals(item.getFieldName())) {
                            // The mere presence of the override or ignorexsd field sets its flag,
                            // whatever value it carries.
                            override = true;
                        } else if ("ignorexsd".equals(item.getFieldName())) {
                            ignorexsd = true;
                        } else if ("action".equals(item.getFieldName())) {
                            String action = item.getString("utf-8");
                            // Any action other than "Upload" cancels: the open stream is closed
                            // and the browser goes back to the listing, and fields after the
                            // action item are never read.
                            if (!"Upload".equals(action)) {
                                if (is != null)
                                    is.close();
                                response.sendRedirect("formtype");
                                return;
                            }
                        }
                    }
                    LOGGER.info("Uploading formtype {} (replace={}) ...", fileName, override);
                    try {
                        // The result is either a form type or a flow type; the cache for that kind
                        // is cleared under the temp directory's root path.
                        Type ft = formsService.uploadFlowOrFormType(Utilities
                                        .getRequestTenant(request), application, is,
                                override, ignorexsd);
                        String cachePath = CacheUtil.getTempFile("/").getAbsolutePath();
                        // Any result that is not a FormType is cast to FlowType.
                        if (ft instanceof FormType)
                            CacheUtil.clearFormCache(cachePath, user, application, (FormType) ft);
                        else
                            CacheUtil.clearFlowCache(cachePath, user, application, (FlowType) ft);
                    } catch (Exception e) {
                        // On failure the message and override flag go onto the request, and the
                        // upload view is forwarded to rather than redirected so these attributes
                        // survive for redisplay.
                        LOGGER.warn("Error uploading form", e);
                        request.setAttribute("message-error", e.getMessage());
                        request.setAttribute("override", Boolean.toString(override));
                        new Redirector(uploadUrl).forward().handle(path, request, response);
                        return;
                    } finally {
                        // The finally block closes the stream after success or failure; the cancel
                        // path already closed it before returning.
                        if (is != null)
                            is.close();
                    }
                    response.sendRedirect("formtype");
                } else {
                    // A POST that is not multipart creates a blank form type with a random UUID
                    // and a name from the user's counter, for example "Form 7".
                    String id = UUIDGenerator.generateUUID();

                    FormType formType = makeFormType(user, id, "Form " + UserUtil
                            .getUniqueCounter(user), null);
                    FormTypeWrapper fw = WrapperCreator.createFormTypeWrapper(user);
                    fw.setFormType(formType);
                    // The wrapper is added to the application's list before the save, so the new
                    // type is stored with the application; the type is registered with the adapter
                    // first and its metadata row is written after the save.
                    application.getFormTypes().add(fw);

                    FormTypeAdapter.INSTANCE.register(formType);
                    PersisterManager.getPersister().save(application);
                    // its metadata row, which the production forms are counted from
                    FormTypeCopyResource.updateFormTypeMetadata(user.getTenant(), application, formType);

                    response.sendRedirect("formtype");
                }
            }
        });
    }

    /**
     * Same as the five-argument form with no external id.
     */
    public static FormType makeFormType(User user, String id, String name, String namespace) {
        return makeFormType(user, id, name, namespace, null);
    }

    public static FormType makeFormType(User user, String id, String name, String namespace,
            String extId) {
        // The default form is instantiated only after id, name, style and version fields are set,
        // and FormTypeUtil.setupFormType runs last with that form and the namespace.
        FormType formType = Creator.createFormType();

        formType.setId(id);
        formType.setName(name);

        formType.setStyle(FormTypeFactory.eINSTANCE.createStyleType());

        formType.setObvefenVersion(ApplicationContainer.getObvefenVersion());
        formType.setDocVersion(2);
        formType.setWidth(FormWidth.WIDE_LITERAL);
        // The external id is left untouched when none is given.
        if (extId != null)
            formType.setExtId(extId);

        setFormTypeDefaultDeployState(user, formType);

        Form form = FormInstantiator.newInstance(formType);
        formType.setDefaultForm(form);

        FormTypeUtil.setupFormType(user, form, formType, namespace);

        return formType;
    }

    public static void setFormTypeDefaultDeployState(User user, FormType formType) {
        // With a null user the default deploy state is not set at all.
        if (user != null)
            FormTypeCopyResource.setFormTypeDefaultDeployState(user.getTenant(), formType);
    }

    /**
     * Sets template-tour attributes only when the application has a bucket whose "template-app" is
     * true; formsContent says whether the forms listing (true) or the flows listing (false) is
     * shown.
     */
    public static void setupTemplateParameters(HttpServletRequest request, Application app, boolean
            formsContent) {
        GenericBucketAdapter gba = GenericBucketAdapter.get(app);
        if (gba == null)
            return;
        Boolean templateApp = (Boolean) gba.getValue("template-app");
        if (templateApp) {
            request.setAttribute("template-app-name", app.getName());
            request.setAttribute("template-video-id", ApplicationContainer.getTemplatesVideoId());
        } else {
            return;
        }
        // Skip the tour setup when the template's contents don't match the requested listing
        if (formsContent) {
            // A template holding flows gets no tour on the forms listing, and one holding forms
            // none on the flows listing.
            if (gba.getValue("template-contents").equals("template-flows"))
                return;
        } else {
            if (gba.getValue("template-contents").equals("template-forms"))
                return;
        }

        String tourKey = (String) gba.getValue("tour-key");
        // The tour key is set only when non-empty; an unedited template gets its real key, an
        // edited one gets "template-edited".
        if (tourKey != null && tourKey.length() > 0) {
            Boolean templateUnedited = (Boolean) gba.getValue("template-unedited");
            if (templateUnedited)
                request.setAttribute("tour-key", tourKey);
            else
                request.setAttribute("tour-key", "template-edited");
        }
        Boolean templateInstall = (Boolean) gba.getValue("template-install");
        // "template-install" works once: the first listing after install sets the tracking and
        // auto-show flags, then writes false back to the bucket so later visits skip them.
        if (templateInstall) {
            request.setAttribute("mkto-track", true);
            request.setAttribute("tour-auto-show", true);
            gba.setValue("template-install", false);
        }
    }
}
