/*
 * Publishes an existing form type as a gallery template. GET derives a display name from the form
 * type and forwards to the publish view. POST creates a FormTemplate and fills its metadata
 * through TemplatesUtil.setupTemplate. It then records every locale name the persister reports for
 * the form, stores the serialized form type as a blob and saves the template. All of this happens
 * in one transaction before redirecting back to the form type list.
 */
package com.obvefen.gallery;

import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.storage.LocaleIterator;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.storage.util.Downloader;
import com.galranex.forms.submission.service.TemplatesService;
import com.galranex.forms.template.instance.FormTemplate;
import com.galranex.forms.template.instance.TemplateFactory;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.User;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.web.ApplicationContainer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hibernate.engine.jdbc.NonContextualLobCreator;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

public class FormTypeTemplateResource extends Resource {
	/**
	 * All parameters except the publish path are request attribute names; the form type attribute
	 * must be set for both handlers.
	 */
	public FormTypeTemplateResource(final String templatePublishPath, 
						       		final String userAttribute,
						       		final String applicationAttribute,
						       		final String formTypeAttribute) {
		handle("GET",  new Handler() {
			public void handle(String path, HttpServletRequest request, HttpServletResponse response)
					throws ServletException, IOException {
				FormType formType = (FormType)request.getAttribute(formTypeAttribute);
				// The name is trimmed and stripped for JSON; an empty result, such as from an
				// all-space name, falls back to "Template".
				String templateName = FormsUtil.stripForJSON(formType.getName().trim());
				if (templateName == null || templateName.length() == 0) {
					templateName = "Template";
				}
				request.setAttribute("templateName", templateName);
				new Redirector(templatePublishPath).forward().handle(path, request, response);
			}
		});
		handle("POST",  new Handler() {
			public void handle(String path, final HttpServletRequest request, HttpServletResponse response)
					throws ServletException, IOException {
				final User u = (User)request.getAttribute(userAttribute);
				final Application application = (Application)request.getAttribute(applicationAttribute);
				final FormType formType = (FormType)request.getAttribute(formTypeAttribute);
				
				final TemplatesService ts = ApplicationContainer.getTemplatesService();
				try {
					// Template creation, locale listing, download and save share one transaction.
					// The IOException from the locale lookup is wrapped so it escapes the callback
					// and rolls everything back.
					ApplicationContainer.getTransactionTemplate().execute(new TransactionCallbackWithoutResult() {
                        @Override
                        protected void doInTransactionWithoutResult(TransactionStatus arg0) {
                            FormTemplate t = TemplateFactory.eINSTANCE.createFormTemplate();
                            TemplatesUtil.setupTemplate(request, u, t);
                            try {
								LocaleIterator availNames =
								    PersisterManager.getPersister().getLocaleNames(u, application, formType);
								while (availNames.hasNext()) {
                                    String language = availNames.next();
                                    t.getLanguages().add(language);
                                }
							} catch (IOException e) {
								throw new RuntimeException("Could not get the locales for form " + formType.getId(),e);
                            }
                            // The whole form type is serialized into memory and its bytes become
                            // the template's content blob.
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            Downloader d = PersisterManager.getPersister().getDownloader();
                            d.downloadFormType(application,formType, new BufferedOutputStream(bos));
                            t.setContent(NonContextualLobCreator.INSTANCE.createBlob(bos.toByteArray()));
                            ts.save(t);
                        }
                    });
					// The relative redirect runs only after the transaction returns; any failure
					// becomes a ServletException and no redirect is sent.
					response.sendRedirect("../../formtype");
				} catch (Exception e) {
					throw new ServletException(e);
				}
			}
		});
	}
}
