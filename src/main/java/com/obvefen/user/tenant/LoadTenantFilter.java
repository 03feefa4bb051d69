/*
 * Resolves the request's tenant and runs the rest of the filter chain inside that tenant's
 * context. An unknown tenant ends the request with a basic-auth challenge for API calls or a 404
 * otherwise. For a known tenant it sets the current tenant id and the tenant's HTTP client, and
 * publishes the tenant, the admin user, deploy-limit flags and the trial flag as request
 * attributes. It then calls the chain and restores the previous id and client in finally blocks.
 * Production-form counts are cached, with -1 meaning not yet counted; invalidateTenant resets
 * them.
 */
package com.obvefen.user.tenant;

import com.obvefen.http.HttpClientHolder;
import com.obvefen.security.SecurityManagerFactory;
import com.obvefen.security.service.LicenseMonitor;
import com.obvefen.tenant.TenantId;
import com.obvefen.tenant.TenantScope;
import com.galranex.forms.core.Filter;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.user.util.UserUtil;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.BasicAuthenticationFilter;
import com.galranex.util.GenericBucketAdapter;
import com.galranex.util.MDCUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

public class LoadTenantFilter extends Filter {

  private static final Logger LOGGER =
      LoggerFactory.getLogger("com.obvefen.security.LoadTenantFilter");

  private String tenantIdAttribute;
  private String tenantAttribute;

  /**
   * Both arguments are request attribute names: the first is read for the tenant id, and the
   * second receives the resolved Tenant.
   */
  public LoadTenantFilter(String tenantIdAttribute, String tenantAttribute) {
    this.tenantIdAttribute = tenantIdAttribute;
    this.tenantAttribute = tenantAttribute;
  }

  @Override
  protected void handle(String path, HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {

    String tenantId = (String) request.getAttribute(tenantIdAttribute);
    // A missing or empty tenant id falls back to "d".
    if (tenantId == null || tenantId.length() == 0) {
        tenantId = "d";
    }

    Tenant tenant = UserUtil.getTenant(tenantId);
    // Defaults to false and is switched to true only when the tenant's admin user is found below.
    request.setAttribute("tenantAdminFound", Boolean.FALSE);

    if (tenant == null) {

      if (BasicAuthenticationFilter.isAPIRequest(request)) {
        BasicAuthenticationFilter.challenge(path, request, response,
            "The Tenant '" + tenantId + "' was not found");
      }
      else {
        request.setAttribute("message", "The Tenant '" + tenantId + "' was not found");
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
      }
      return;
    }

    // setCurrentId returns the prior id, which the outer finally puts back, so the scope after
    // this filter is what it was before. The MDC tenant.id is set only when absent and is not
    // cleared here.
    TenantId oldId = TenantScope.setCurrentId(new TenantId(tenant.getId()));
    if(MDCUtil.get("tenant.id") == null)
        MDCUtil.set("tenant.id", tenant.getId());
    try {

      HttpClientHolder hcHolder = HttpClientHolder.get();
      CloseableHttpClient formerHttpClient = hcHolder.getSpecificHttpClient();
      // The previous client is saved so the inner finally can reinstate it; it is put back only
      // when it was non-null.
      hcHolder.setSpecificHttpClient((CloseableHttpClient)tenant.getHttpClient());

      try {

        checkTenant(request, tenant);

        request.setAttribute(tenantAttribute, tenant);

        User tenantAdminUser =
            ApplicationContainer.getUsers().getUser(tenant, tenant.getAdminUserId());

        request.setAttribute("tenantAdminUser", tenantAdminUser);

        if (tenantAdminUser != null) {
          request.setAttribute("tenantAdminFound", Boolean.TRUE);
        }

        String clearCache =
            request.getParameter("clear-security-cache");

        // Only the exact value "yes" clears the tenant's security manager cache.
        if (clearCache != null && clearCache.equals("yes")) {
          com.obvefen.security.SecurityManager secManager = SecurityManagerFactory.getSecurityManager(tenant);
          secManager.clearCache();
        }

        GenericBucketAdapter bucketAdapter = GenericBucketAdapter.get(tenant);
        Boolean saasQuickTrial = (Boolean)bucketAdapter.getValue("saas_quick_trial");
        if(saasQuickTrial !=null && saasQuickTrial){
          request.setAttribute("saas_quick_trial", true);
        }
        super.handle(path, request, response);
      }
      finally {

        // restore context back to prior appropriate one
        if (formerHttpClient != null) {
            hcHolder.setSpecificHttpClient(formerHttpClient);
        }
      }
    }
    finally {

        // restore context back to prior appropriate one
        TenantScope.setCurrentId(oldId);
    }
  }

  /**
   * Cached count for standalone mode; -1 means not yet counted or the last count failed.
   */
  private static short globalDeployedForms = -1;

  /**
   * Standalone mode checks the licence maximum against the global count; otherwise it checks the
   * tenant's own maximum and count. A maximum of 0 or less skips the check. Counts are filled
   * under lockObject on first use. For example, maxForms 10 with 10 deployed gives 10 >= 10, so
   * both limit attributes are set. A failed count stays -1, below any positive maximum, so no
   * limit is flagged and the next request retries.
   */
  private static void checkTenant(HttpServletRequest request, Tenant tenant) {

    if (ApplicationContainer.isStandalone()) {

      int maxForms = LicenseMonitor.getMaxForms();
      if (maxForms > 0) {
        synchronized (lockObject) {
          if (globalDeployedForms < 0) {
            globalDeployedForms = getProductionFormsCount(null);
          }
        }

        if (globalDeployedForms >= maxForms) {
          request.setAttribute("deploy.max.limit", true);
          request.setAttribute("max.production.forms", maxForms);
        }
      }
    }
    else {
      if (tenant.getMaxForms() > 0) {

        synchronized (lockObject) {
          if (tenant.getDeployedForms() < 0) {
            tenant.setDeployedForms(getProductionFormsCount(tenant));
          }
        }
        if (tenant.getDeployedForms() >= tenant.getMaxForms()) {
          request.setAttribute("deploy.max.limit", true);
          request.setAttribute("max.production.forms", tenant.getMaxForms());
        }
      }
    }
  }

  /**
   * Uses the same rule as checkTenant: a maximum of 0 or less from this mode's source means
   * unlimited, and a null tenant is reported as limited.
   */
  public static boolean isUnlimitedMaxForms(Tenant tenant) {

    if (tenant == null) {
      return false;
    }
    if (ApplicationContainer.isStandalone()) {
      if (LicenseMonitor.getMaxForms() <= 0) {
        return true;
      }
    }
    else if (tenant.getMaxForms() <= 0) {
      return true;
    }

    return false;
  }

  /**
   * A null tenant asks the service for the global count. A non-Number result or an exception
   * yields -1, which keeps the cache uncounted; shortValue truncates counts above Short.MAX_VALUE.
   */
  private static short getProductionFormsCount(final Tenant tenant) {
    final FormSubmissionService ss =
            ApplicationContainer.getFormSubmissionService();
    try {
        Object result =
            ApplicationContainer.getTransactionTemplate().execute(new TransactionCallback<Object>() {

                @Override
                public Object doInTransaction(TransactionStatus status) {
                    return ss.getProductionFormsCount(tenant);
                }
            });

        if (!(result instanceof Number)) {
            return -1;
        }
        return ((Number) result).shortValue();
    }
    catch (Exception e) {
        LOGGER.warn("Unable to calculate number of deployed forms for tenant: "+tenant+". Got exception: "+e);
        return -1;
    }
  }

  private static Object lockObject = new Object();

  /**
   * Resetting to -1 makes the next checkTenant or getGlobalDeployedForms recount; in standalone
   * mode the tenant argument is not used.
   */
  public static void invalidateTenant(Tenant tenant ) {

    synchronized (lockObject) {

      if (ApplicationContainer.isStandalone()) {

        globalDeployedForms = -1;
      }
      else {

        tenant.setDeployedForms((short) -1);
      }
    }
  }

  /**
   * Counts all production forms with a null tenant on first use and caches the result; a -1 result
   * is returned as is and retried on the next call.
   */
  public static short getGlobalDeployedForms() {

    if (globalDeployedForms < 0) {

      globalDeployedForms = getProductionFormsCount(null);
    }
    return globalDeployedForms;
  }

}
