/*
 * Copies form types and provides static helpers for deploy state and metadata. The POST handler
 * accepts only edit=true. It downloads the form type from the request into a zip inside a new
 * temporary directory, uploads that zip back into the same application through the forms service,
 * deletes the directory, and redirects. setFormTypeDefaultDeployState chooses a deploy state from
 * the tenant default or from the license's form limit. updateFormTypeMetadata runs the metadata
 * update inside a transaction. copyFormType builds an editable in-memory copy with a new id and
 * name.
 */
package com.galranex.forms.web;

import com.obvefen.security.service.LicenseMonitor;
import com.obvefen.user.tenant.LoadTenantFilter;
import com.galranex.forms.core.DeployState;
import com.galranex.forms.core.ResourceBean;
import com.galranex.forms.core.TransactedResourceHandler;
import com.galranex.forms.core.Type;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.service.FormTypeService;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.storage.util.Downloader;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.util.FormsUtil;
import com.galranex.util.FileUtil;
import com.galranex.util.UUIDGenerator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.emf.ecore.util.EcoreUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

public class FormTypeCopyResource extends ResourceBean {

    /**
     * Spring injects this field. The handler relies on it for the upload step, so the bean must be
     * wired before a request arrives.
     */
    @Autowired
    private FormsService formsService;

    public FormTypeCopyResource(final String formTypeAttribute,
            final String copyUrl) {

        handle("POST", new TransactedResourceHandler() {

            @Override
            public void handle(String path, HttpServletRequest request,
                    HttpServletResponse response) throws ServletException,
                    IOException {

                AuthUtil.getCurrentSubject(request);

                // The application is read from a fixed attribute name, while the form type uses
                // the attribute name passed to the constructor.
                Application application = (Application) request
                        .getAttribute("com.galranex.forms.user.Application");

                FormType formType = (FormType) request
                        .getAttribute(formTypeAttribute);

                String edit = request.getParameter("edit");
                if ("true".equals(edit)) {
                    // Copy by downloading the form type into a zip in a
                    // temporary directory and uploading that zip again.
                    String tmpDirName = UUIDGenerator.generateUUID();
                    File f = new File(System.getProperty("java.io.tmpdir"),
                            tmpDirName + "/");
                    try {

                        // mkdir returns false if the directory already exists or cannot be
                        // created. The resulting IOException is wrapped as a ServletException
                        // below, and the finally block still runs.
                        if (!f.mkdir()) {
                            throw new IOException(
                                    "Internal error: cannot make temporary directory");
                        }

                        // Download.
                        //
                        File zip = new File(f, "temp_app.zip");
                        FileOutputStream fos = new FileOutputStream(zip);
                        BufferedOutputStream bos = new BufferedOutputStream(fos);
                        try {
                            Downloader d = PersisterManager.getPersister()
                                    .getDownloader();
                            // Closing in finally flushes the buffered stream, so the zip is
                            // complete on disk before it is reopened for upload.
                            d.downloadFormType(application, formType, bos);
                        } finally {
                            bos.close();
                        }

                        // Upload
                        //
                        FileInputStream fin = new FileInputStream(zip);
                        BufferedInputStream bis = new BufferedInputStream(fin);
                        try {

                            // The tenant comes from the request, and the zip is read back through
                            // the stream just opened on the file written above.
                            formsService.uploadFlowOrFormType(
                                    Utilities.getRequestTenant(request),
                                    application, bis, false, true);
                        } finally {
                            bis.close();
                        }

                    } catch (Exception e) {
                        throw new ServletException(e);
                    } finally {
                        // This runs on both success and failure, so the temporary directory and
                        // the zip are removed either way.
                        FileUtil.deleteDirectory(f);
                    }

                    // The relative redirect to ../../formtype is sent only after the copy has
                    // completed without an exception.
                    response.sendRedirect("../../formtype");

                } else {
                    // Any edit value other than exactly "true", including a missing one, ends the
                    // request with an exception.
                    throw new ServletException(
                            "Internal Error: .../app/{app.id}/formType/{formtype.id}/copy POST "
                                    + "requires edit=true. We should not get here.");
                }

            }

        });
    }

    /**
     * The tenant default is used only when the tenant has a non-empty default and an unlimited
     * form count. An unknown default name leaves the deploy state unchanged. Otherwise, including
     * when the tenant is null, the license limit decides: a limit of zero or less gives the global
     * default, and reaching the limit gives DEVELOPMENT. For example, maxForms 10 with 10 deployed
     * gives DEVELOPMENT, while 9 deployed gives the default.
     */
    public static void setFormTypeDefaultDeployState(final Tenant t,
            final FormType ft) {

        if (t != null && t.getDefaultDeployState() != null
                && t.getDefaultDeployState().length() > 0
                && LoadTenantFilter.isUnlimitedMaxForms(t)) {
            DeployState ds = DeployState.get(t.getDefaultDeployState());
            if (ds != null) {
                ft.setDeployState(ds);
            }
        } else {
            int maxForms = LicenseMonitor.getMaxForms();
            if (maxForms <= 0) {
                ft.setDeployState(FormsUtil.getDEFAULT_DEPLOY_STATE());
            } else {
                int globalDeployedForms = LoadTenantFilter
                        .getGlobalDeployedForms();
                if (globalDeployedForms >= maxForms) {
                    ft.setDeployState(DeployState.DEVELOPMENT);
                } else {
                    ft.setDeployState(FormsUtil.getDEFAULT_DEPLOY_STATE());
                }
            }
        }
    }

    /**
     * Delegates to MiscResources inside a transaction from the container's template, passing the
     * container's submission service.
     */
    public static void updateFormTypeMetadata(final Tenant tenant,
            final Application app, final Type type) throws ServletException {

        final FormSubmissionService ss = ApplicationContainer
                .getFormSubmissionService();
        TransactionTemplate transactionTemplate = ApplicationContainer
                .getTransactionTemplate();
        transactionTemplate
                .execute(new TransactionCallbackWithoutResult() {

                    @Override
                    protected void doInTransactionWithoutResult(
                            TransactionStatus status) {

                        MiscResources.updateFormTypeMetadata(tenant, app, type,
                                ss);

                    }
                });
        
    }

    public static FormType copyFormType(FormType ft, final String name) {
        final String id = UUIDGenerator.generateUUID();
        // The deep copy does not share contained objects with the source. readOnly is cleared
        // before initEditingFormType runs on the copy.
        final FormType copy = EcoreUtil.copy(ft);
        copy.setReadOnly(false);
        FormTypeService.initEditingFormType(copy);
        // A fresh UUID and the given name replace the copied id and name. The copy is returned
        // without being saved.
        copy.setId(id);
        copy.setName(name);
        
        return copy;
    }
}
