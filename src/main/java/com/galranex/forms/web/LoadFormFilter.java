/*
 * Loads the form a request refers to, publishes it on the request and runs the rest of the filter
 * chain under that form's lock. The form is looked up in a fixed order: an editing copy of a form
 * type, then the stored form by id, then an application form type when the id equals the typeId
 * parameter (which ends in a redirect or an error page), then with preview or publish a form type
 * holder by id. If nothing is found, the error redirector answers. Around the delegated call it
 * sets the locale, the logging context and the tracking id, and restores them in a finally block.
 * In the same block it writes the cache holder back when the form's content timestamp has
 * advanced.
 */
package com.galranex.forms.web;

import com.obvefen.locale.ObvefenLocaleResolver;
import com.obvefen.locale.ObvefenStrings;
import com.obvefen.locale.LocaleInfo;
import com.obvefen.security.Subject;
import com.galranex.cache.FormHolder;
import com.galranex.cache.FormTypeHolder;
import com.galranex.forms.core.DeviceFilter;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.instance.util.InitialStateAccumulator;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.locale.FormLocaleResolver;
import com.galranex.forms.storage.FormTypeWrapper;
import com.galranex.forms.storage.Persister;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.storage.cache.CollectionManager;
import com.galranex.forms.storage.cache.ValueHolder;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.util.FormsUtil;
import com.galranex.util.ConfigurationAdapter;
import com.galranex.util.ContentChangedAdapter;
import com.galranex.util.MDCUtil;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadFormFilter
  extends DeviceFilter
{
  private static final Logger LOG = LoggerFactory.getLogger("com.galranex.forms.web.LoadFormFilter");

  public static final String NEW_FORM_TEMPLATE = "../formtype/{0}?_method=POST";

  /**
   * Name of the request attribute that holds the form id; the code below calls equals on that id,
   * so the attribute must be present.
   */
  private String formIdAttribute;

  /**
   * Name of the request attribute under which the loaded form is published for later handlers.
   */
  private String formAttribute;

  /**
   * Answers the request when no form can be resolved; it runs after the error title and message
   * are set.
   */
  private Redirector errorRedirector;

  /**
   * Resolved from PersisterManager on every call rather than held in a field.
   */
  public Persister getPersister()
  {
    return PersisterManager.getPersister();
  }

  @Override
protected void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException,
      IOException
  {
    // Tenant and application are used below without null checks, so both must already be on the
    // request.
    Tenant tenant = (Tenant) request.getAttribute("com.galranex.forms.user.Tenant");
    User owner = (User) request.getAttribute("com.galranex.forms.user.User");
    Application application = (Application) request.getAttribute("com.galranex.forms.user.Application");

    // With no current subject, falls back to an API-key subject for the default tenant so the
    // cache lookups still have a subject.
    Subject subject = AuthUtil.getCurrentSubject(request);
    if (subject == null) {
      subject = AuthUtil.getSubjectApiKeyDefaultTenant(request, null, null);
    }

    String typeId = request.getParameter("typeId");

    String formId = (String) request.getAttribute(this.formIdAttribute);

    Form form = null;
    ValueHolder holder = null;

    // An editing copy is found by an external id built from tenant, owner, application and form
    // id. It is used only when its type id equals formId, so an editing copy of another type is
    // ignored.
    String editingFormId = Utilities.getEditingFormId(request, tenant, owner, application, formId);

    FormTypeHolder editingHolder = (FormTypeHolder) CollectionManager.get().getByExtId(subject,
                                                                                       FormTypeHolder.class,
                                                                                       tenant.getId(),
                                                                                       editingFormId);
    if ((editingHolder != null) && (formId.equals(editingHolder.getTypeId()))) {
      form = editingHolder.getValue(application);
      if (form != null) {
        holder = editingHolder;
      }
    }

    // Falls back to the stored form cached under the plain form id.
    if (form == null) {
      FormHolder formHolder = (FormHolder) CollectionManager.get().get(subject,
                                                                       FormHolder.class,
                                                                       tenant.getId(),
                                                                       formId);
      if (formHolder != null) {
        form = formHolder.getValue(application);
        if (form != null) {
          holder = formHolder;
        }

      }

    }

    // When formId equals the typeId parameter (for example both "abc"), the id names a form type
    // in this application rather than a form. The request is then sent to the form type URL
    // instead of being loaded.
    if ((form == null) && (formId.equals(typeId))) {
      Iterator<FormTypeWrapper> iterator = application.getFormTypes().iterator();
      while (iterator.hasNext()) {
        FormTypeWrapper ftw = iterator.next();
        if ((ftw != null) && (ftw.getFormType() != null) && (formId.equals(ftw.getFormType().getId())))
        {
          FormType ft = ftw.getFormType();
          if (formId.equals(ft.getId())) {
            String url = FormTypeFactoryResource.getFormTypeUrl(request, application.getOwner(), application);

            String locale = request.getParameter("locale");
            // Embedded requests get the application error page by forward and stop here.
            if ("true".equals(request.getParameter("embed"))) {
              request.setAttribute("embed", "true");
              request.setAttribute("obvefen.app.error.title", ObvefenLocaleResolver.translate(locale, "Error"));
              request.setAttribute("obvefen.app.error.message", ObvefenLocaleResolver.translate(locale, ObvefenStrings.get(206708)));
              LOG.error("ERROR: formId " + formId + " applicationId " + application.getId() + " tenantId " + tenant.getId() + " owner " + owner.getId() + " Error " + ObvefenLocaleResolver.translate(locale, ObvefenStrings.get(206708)));
              new Redirector("/WEB-INF/xsl/app/appError.xsl").forward().handle(null, request, response);
              return;
            }if ("Commit Changes".equals(request.getParameter("actionType"))) {
              request.setAttribute("locale", locale);
              request.setAttribute("message-error", ObvefenLocaleResolver.translate(locale, "Error"));
              request.setAttribute("message-error-detail", ObvefenLocaleResolver.translate(locale, ObvefenStrings.get(206708)));
              request.setAttribute("continueUrl", request.getContextPath() + url);
              new Redirector("/WEB-INF/xsl/core/messageerror.xsl").forward().handle(path, request, response);
            }
            else {
              new Redirector(url).redirect().handle(path, request, response); }
            return;
          }
        }
      }
    }

    // Preview and publish requests may target a form type holder stored under the plain form id,
    // not the editing id used above.
    if (form == null) {
      String preview = request.getParameter("preview");
      String publish = request.getParameter("publish");

      if (("true".equals(preview)) || ("true".equals(publish))) {
        editingHolder = (FormTypeHolder) CollectionManager.get().get(subject,
                                                                     FormTypeHolder.class,
                                                                     tenant.getId(),
                                                                     formId);
        if (editingHolder != null) {
          form = editingHolder.getValue(application);
          if (form != null) {
            holder = editingHolder;
          }

        }

      }

    }

    // The error title and message go both into request attributes for the rendered page and into
    // response headers for non-page clients.
    if (form == null) {
      String locale = request.getParameter("locale");
      request.setAttribute("obvefen.app.error.title", ObvefenLocaleResolver.translate(locale, "Error"));
      request.setAttribute("obvefen.app.error.message", ObvefenLocaleResolver.translate(locale, ObvefenStrings.get(16535)));

      response.setHeader("obvefen.app.error.title", ObvefenLocaleResolver.translate(locale, "Error"));
      response.setHeader("obvefen.app.error.message", ObvefenLocaleResolver.translate(locale, ObvefenStrings.get(16535)));

      this.errorRedirector.handle(path, request, response);
      return;
    }

    // Holding the form's monitor serializes requests on the same cached form instance. Its locale
    // is changed and the whole chain runs inside this block.
    synchronized (form) {
      // Locale precedence: the form's own locale, then the locale parameter. If both are empty, no
      // locale attribute is set.
      String locale = FormLocaleResolver.get(form).getLocale();
      if ((locale != null) && (locale.length() > 0)) {
        request.setAttribute("locale", locale);
      } else {
        locale = request.getParameter("locale");
        if ((locale != null) && (locale.length() > 0)) {
          request.setAttribute("locale", locale);
        }
      }

      // Each MDC set returns the previous value, which the finally block puts back, so an
      // enclosing logging context survives this request.
      String oldFormId = MDCUtil.set("form.id", formId);
      String oldFormTypeId = MDCUtil.set("formtype.id", form.getType() != null ? form.getType().getId() : null);
      String oldTypeId = MDCUtil.set("type.id", form.getType() != null ? form.getType().getId() : null);

      String oldTypeName = MDCUtil.set("type.name", form.getType() != null ? form.getType().getName() : null);

      // A LocaleInfo already on the request is reused. Otherwise one is built from the browser
      // locale and the chosen locale and stored for later filters.
      LocaleInfo localeInfo = (LocaleInfo) request.getAttribute("localeInfo");
      if (localeInfo == null) {
        localeInfo = ObvefenLocaleResolver.getLocaleInfo(request.getLocale(), locale);
        request.setAttribute("localeInfo", localeInfo);
      }

      // Writes the resolved preference and browser locale onto the form, where later readers of
      // FormLocaleResolver see them.
      FormLocaleResolver.get(form).setLocale(localeInfo.getLocalePrefString());
      FormLocaleResolver.get(form).setBrowserLocale(localeInfo.getResolvedLocale());

      // Kept so the finally block can restore the tracking id after the chain has run with the
      // form type's own id.
      String oldTrackingId = (String) request.getAttribute("obvefen.forms.tracking.id");

      // Snapshot taken before the chain runs. It is -1 when the form has no content adapter, and
      // then the comparison below never triggers an update.
      ContentChangedAdapter cca = ContentChangedAdapter.getAdapter(form);
      long timestamp = (cca != null) ? cca.getTimestamp() : -1L;
      try
      {
        FormType ft = form.getType();
        // The tracking id attribute is replaced only when the form type defines a non-empty one.
        if ((ft.getTrackingId() != null) && (ft.getTrackingId().length() > 0)) {
          request.setAttribute("obvefen.forms.tracking.id", ft.getTrackingId());
        }
        request.setAttribute(this.formAttribute, form);

        request.setAttribute("original.form", form);

        // When the form belongs to a flow, device settings come from the flow's configuration
        // instead of the form's.
        ConfigurationAdapter ca = ConfigurationAdapter.get(form);

        if (ca.getFlow() != null) {
          ca = ConfigurationAdapter.get(ca.getFlow());
        }
        setDevice(ca, request);

        // If the form has an initial state accumulator, the chain also runs while holding that
        // accumulator's monitor.
        InitialStateAccumulator acc = FormsUtil.getInitialStateAccumulator(form);
        if (acc != null)
        {
          synchronized (acc) {
            super.handle(path, request, response);
          }
        }
        else {
          super.handle(path, request, response);
        }
      } finally {
        request.setAttribute("obvefen.forms.tracking.id", oldTrackingId);

        // When the timestamp advanced during the chain (for example 100 before and 105 after), the
        // holder that supplied the form is written back to the collection manager.
        long newTimestamp = cca != null ? cca.getTimestamp() : -1L;

        if (timestamp < newTimestamp) {
          if ((holder instanceof FormTypeHolder)) {
            holder.update(CollectionManager.get());
          }
          else if ((holder instanceof FormHolder)) {
            holder.update(CollectionManager.get());
          }
        }
        // MDC keys are restored in the reverse order of setting.
        MDCUtil.reset("type.name", oldTypeName);
        MDCUtil.reset("type.id", oldTypeId);
        MDCUtil.reset("formtype.id", oldFormTypeId);
        MDCUtil.reset("form.id", oldFormId);
      }
    }
  }

  public LoadFormFilter(String formIdAttribute, String formAttribute, Redirector errorRedirector)
  {
    this.formIdAttribute = formIdAttribute;
    this.formAttribute = formAttribute;
    this.errorRedirector = errorRedirector;
  }
}
