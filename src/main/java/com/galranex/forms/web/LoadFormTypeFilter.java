/*
 * Resolves the form type named by a request attribute, stores it under a configured attribute and
 * runs the rest of the chain with form-type MDC keys set. In flow mode no lookup happens, so the
 * type stays null and the chain still runs with null type keys. Outside flow mode a missing type
 * ends the request with an error page. A type with a load error code blocks every method except
 * DELETE.
 */
package com.galranex.forms.web;

import com.obvefen.locale.ObvefenLocaleResolver;
import com.obvefen.locale.ObvefenStrings;
import com.galranex.forms.core.Filter;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.ui.util.UiUtil;
import com.galranex.forms.user.Application;
import com.galranex.util.MDCUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoadFormTypeFilter
  extends Filter
{
  private String formTypeIdAttribute;
  private String formTypeAttribute;
  /**
   * When true, the lookup and the not-found check are both skipped.
   */
  private boolean inFlow = false;

  public LoadFormTypeFilter(String formTypeIdAttribute, String formTypeAttribute, boolean inFlow)
  {
    this.formTypeIdAttribute = formTypeIdAttribute;
    this.formTypeAttribute = formTypeAttribute;
    this.inFlow = inFlow;
  }

  @Override
protected void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException,
      IOException
  {
    Application application = (Application) request.getAttribute("com.galranex.forms.user.Application");

    String formTypeId = (String) request.getAttribute(this.formTypeIdAttribute);

    FormType formType = null;

    if (!this.inFlow) {
      formType = getFormType(application, formTypeId);
    }

    String locale = request.getParameter("locale");
    if ((formType == null) && (!this.inFlow)) {
      UiUtil.handleError(path, request, response, ObvefenLocaleResolver.translate(locale, ObvefenStrings.get(91027)), locale);
      return;
    }

    // DELETE requests pass through even when the type failed to load, so such a type can still be
    // removed.
    if ((formType != null) && (formType.getErrCode() > 0) && (!request.getMethod().equals("DELETE"))) {
      UiUtil.handleError(path, request, response, "Error: " + formType.getLoadErrorDetail(), locale);
      return;
    }

    if (formType != null) {
      request.setAttribute(this.formTypeAttribute, formType);
    }

    // Previous MDC values are restored in the finally block even if the chain throws.
    String oldFormTypeId = MDCUtil.set("formtype.id", formTypeId);
    String oldTypeId = MDCUtil.set("type.id", formType != null ? formType.getId() : null);
    String oldTypeName = MDCUtil.set("type.name", formType != null ? formType.getName() : null);
    try {
      super.handle(path, request, response);
    } finally {
      MDCUtil.reset("formtype.id", oldFormTypeId);
      MDCUtil.reset("type.id", oldTypeId);
      MDCUtil.reset("type.name", oldTypeName);
    }
  }

  /**
   * Public and static so other code can resolve a type the same way, by delegating to
   * FormsService.
   */
  public static FormType getFormType(Application application, String formTypeId) {
    return FormsService.getFormType(application, formTypeId);
  }
}
