/*
 * Registers the handlers for a form's rule collection. GET forwards to the list URL. POST with
 * edit=true creates a rule with a localized default name and description, appends it to the form
 * type's rule list, and forwards to the new-rule URL with that rule set as the request's source
 * attribute. A POST without edit=true raises a ServletException.
 */
package com.galranex.forms.web;

import com.obvefen.locale.ObvefenLocaleResolver;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.core.SaxonServlet;
import com.galranex.forms.core.TransactedResourceHandler;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.form.type.FormRuleType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.locale.FormLocaleResolver;
import com.galranex.forms.rule.util.RuleProcessor;
import com.galranex.forms.user.User;
import com.galranex.forms.user.util.UserUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RuleTypeFactoryResource extends Resource {
    /**
     * formAttribute is the name of the request attribute that holds the Form; listUrl and newUrl
     * are the forward targets for GET and POST.
     */
    public RuleTypeFactoryResource(final String formAttribute,
                                   final String listUrl, final String newUrl) {
        handle("GET", new Handler() {
            @Override
            public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException,
                    IOException {
                // GET reads nothing from the request and hands it to the list URL unchanged.
                new Redirector(listUrl).forward().handle(path, request, response);
            }
        });
        handle("POST", new TransactedResourceHandler() {
            @Override
            public void handle(String path, HttpServletRequest request, HttpServletResponse response)
                throws ServletException, IOException {
                // The user is only needed for its unique counter, which makes each default rule
                // name distinct.
                User user = (User) request.getAttribute("com.galranex.forms.user.User");
                Form form = (Form) request.getAttribute(formAttribute);
                String edit = request.getParameter("edit");
                if ("true".equals(edit)) {
                    FormType formType = form.getType();
                    String locale = FormLocaleResolver.get(form).getLocale();
                    // A null or empty locale falls back to the key "default", which then selects
                    // the translations of both texts below.
                    if (locale == null || locale.length() == 0)
                        locale = "default";
                    // The name is the translated word "Rule", a space and the counter, so a
                    // counter of 7 gives "<Rule> 7". The rule text passed in is null.
                    FormRuleType frt = RuleProcessor.INSTANCE.makeFormRule(
                            ObvefenLocaleResolver.translate(locale, "Rule") + " " + UserUtil.getUniqueCounter(user), 
                            ObvefenLocaleResolver.translate(locale, "Rules can be used to dynamically modify form behaviour"),
                            null,
                            formType);
                    // A new rule always starts outside code-edit mode.
                    frt.setCodeEditMode(false);
                    formType.getRuleTypes().add(frt);
                    request.setAttribute(SaxonServlet.SOURCE_ATTR, frt);
                    new Redirector(newUrl).forward().handle(path, request, response);
                    // The source attribute is set only for the forward, so later processing of
                    // this request no longer sees the new rule.
                    request.removeAttribute(SaxonServlet.SOURCE_ATTR);
                } else {
                    throw new ServletException(
                            "Internal Error: .../app/{app.id}/form/{form.id}/rule POST requires edit=true. We should not get here.");
                }
            }
        });
    }

}
