/*
 * Builds the data for a page that lists a tenant's production forms. A GET handler fetches the
 * forms as untyped rows and turns each row into six parallel lists of text values: name, edit
 * link, undeploy link, owner, tenant and update time. It stores these lists as request attributes,
 * together with count and limit figures, and then passes the request to the given Redirector. Both
 * link builders append a MessageFormat template to the base URL from ApplicationContainer.
 */
package com.obvefen.user.tenant;

import com.obvefen.security.Subject;
import com.obvefen.security.service.LicenseMonitor;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.ui.util.AuthUtil;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.web.ApplicationContainer;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.saxon.om.ListIterator;
import net.sf.saxon.value.TextFragmentValue;

public class TenantProductionFormsResource extends Resource {
    
    /**
     * {0} takes the row's tenant value, {1} the owner's UUID and {2} row[2]; if an argument is a
     * Number, MessageFormat applies locale grouping, so 1234 becomes "1,234" in an English locale.
     */
    private static final String FORM_URL_TEMPLATE = "/tn/{0}/u/{1}/app/{2}/formtype";
    
    /**
     * Extends the form URL with row[3] and carries the intended HTTP method as a _method query
     * parameter.
     */
    private static final String FORM_UNDEPLOY_TEMPLATE = "/tn/{0}/u/{1}/app/{2}/formorflowtype/{3}/toggledeploy?_method=post";

    
    /**
     * Registers only a GET handler; the redirector runs after every attribute below has been set.
     */
    public TenantProductionFormsResource(final Redirector tenantProductionFormsPage) {
        handle("GET", new Handler() {
            @Override
            public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
                // Get the tenant
                Tenant tenant = (Tenant) 
                    request.getAttribute(Tenant.class.getName());
                
                Subject subject = 
                    AuthUtil.getCurrentSubject(request);
                
                FormSubmissionService formSubmissionService = 
                    ApplicationContainer.getFormSubmissionService();
                // Each element is cast to Object[]: index 0 is the tenant, 1 the owner id, 2 and 3
                // fill link segments, 4 the name and 5 the update time.
                List<Object> productionForms = 
                    formSubmissionService.getProductionForms(tenant);
                
                // Each loop pass adds exactly one element to each of the six lists, so index i
                // refers to the same form in all of them.
                List<TextFragmentValue> formName = new ArrayList<TextFragmentValue>(productionForms.size());
                List<TextFragmentValue> formLink = new ArrayList<TextFragmentValue>(productionForms.size());
                List<TextFragmentValue> formULink = new ArrayList<TextFragmentValue>(productionForms.size());
                List<TextFragmentValue> formOwner = new ArrayList<TextFragmentValue>(productionForms.size());
                List<TextFragmentValue> formTenant = new ArrayList<TextFragmentValue>(productionForms.size());
                List<TextFragmentValue> formUpdated = new ArrayList<TextFragmentValue>(productionForms.size());
                User user;
                
                // Caches users by id so that an owner of several forms is looked up once per
                // request.
                Map<String, User> userIdUuidMap = new HashMap<String, User>();

                for (Object form : productionForms) {
                    Object[] row = ((Object[]) form);
                    
                    formName.add(new TextFragmentValue(row[4].toString(), null));
                    
                    // Links are built only for administrators, tenant admins, or the user whose id
                    // matches the row's owner; everyone else gets empty text, which keeps the
                    // lists aligned.
                    if (!subject.hasRole("obvefen.Administrator")
                        && !subject.hasRole("obvefen.TenantAdmin")
                        && !subject.getId().equals(row[1].toString())
                    ) {
                        formLink.add(new TextFragmentValue("", null));
                        formULink.add(new TextFragmentValue("", null));
                    }
                    else {
                        user = userIdUuidMap.get(row[1]);
                        if(user == null) {
                            user = ApplicationContainer.getUsers().getUser(tenant, (String)row[1]);
                            userIdUuidMap.put(user.getId(), user);
                        }
                        formLink.add(new TextFragmentValue(makeLink(request, row, user), null));
                        formULink.add(new TextFragmentValue(makeUndeployLink(request, row, user), null));
                    }
                    
                    formOwner.add(new TextFragmentValue(row[1].toString(), null));
                    formTenant.add(new TextFragmentValue(row[0].toString(), null));
                    formUpdated.add(new TextFragmentValue(row[5].toString(), null));
                }
                
                // Standalone mode also reports the global count from LoadTenantFilter and uses the
                // license limit alone; a limit of zero or less is shown as "Unlimited".
                if(ApplicationContainer.isStandalone()) {          
                    int maxForms = LicenseMonitor.getMaxForms();  
                    
                    request.setAttribute("obvefen.productionforms.count", productionForms.size());   
                    request.setAttribute("obvefen.productionforms.global.count", LoadTenantFilter.getGlobalDeployedForms());
                    request.setAttribute("obvefen.productionforms.max", maxForms > 0?maxForms:"Unlimited");
                }
                else {
                    request.setAttribute("obvefen.productionforms.count", productionForms.size());
                    
                    // A positive tenant limit replaces the license limit when it is smaller or the
                    // license has no limit. With license 50 and tenant 20 the result is 20;
                    // license 0 and tenant 20 gives 20; license 10 and tenant 20 keeps 10.
                    int maxForms = LicenseMonitor.getMaxForms();
                    if(tenant != null && tenant.getMaxForms() > 0 && (tenant.getMaxForms() < maxForms || maxForms <= 0)) {
                        maxForms = tenant.getMaxForms();
                    }
                    request.setAttribute("obvefen.productionforms.max", maxForms > 0?maxForms:"Unlimited");
                }
                
                // Wraps each list in a Saxon ListIterator so the page can walk it; lists with the
                // same index describe one form.
                request.setAttribute("obvefen.productionforms.name", new ListIterator(formName));
                request.setAttribute("obvefen.productionforms.link", new ListIterator(formLink));
                request.setAttribute("obvefen.productionforms.ulink", new ListIterator(formULink));
                request.setAttribute("obvefen.productionforms.owner", new ListIterator(formOwner));
                request.setAttribute("obvefen.productionforms.tenant", new ListIterator(formTenant));
                request.setAttribute("obvefen.productionforms.updated", new ListIterator(formUpdated));
                request.setAttribute("backLink", "../../tn");

                // Rendering happens only after all attributes are in place.
                tenantProductionFormsPage.handle(path, request, response);
            }
        });
    }
    
    /**
     * The link is the base URL from generateUrl followed by the formatted template, using the
     * owner's UUID rather than the owner id.
     */
    private String makeLink(HttpServletRequest request, Object[] row, User user) {
        String link = ApplicationContainer.generateUrl(request, null);
        link += MessageFormat.format(FORM_URL_TEMPLATE, row[0], user.getUuid(), row[2]);
        return link;
    }
    
    /**
     * Builds the undeploy URL the same way, adding row[3] as the fourth template argument.
     */
    private String makeUndeployLink(HttpServletRequest request, Object[] row, User user) {
        String link = ApplicationContainer.generateUrl(request, null);
        link += MessageFormat.format(FORM_UNDEPLOY_TEMPLATE, row[0], user.getUuid(), row[2], row[3]);
        return link;
    }
    
}
