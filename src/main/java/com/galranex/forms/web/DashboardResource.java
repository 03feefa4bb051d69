/*
 * Builds the dashboard menu for GET requests. The menu is a tree whose root is named after a fixed
 * application owned by the admin user of tenant d. Its children are that application's form types,
 * each carrying an embeddable URL in its description. The tree and the request tenant's id are put
 * on the request, and the forward to dashboards.xsl, created once in the constructor and shared by
 * every request, renders them.
 */
package com.galranex.forms.web;

import com.obvefen.locale.ObvefenLocaleResolver;
import com.obvefen.locale.LocaleInfo;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.ResourceBean;
import com.galranex.forms.misc.MiscFactory;
import com.galranex.forms.misc.TreeNode;
import com.galranex.forms.storage.FormTypeWrapper;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.user.util.UserUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.emf.ecore.EObject;

public class DashboardResource extends ResourceBean
{
   private final Redirector dashboardsPage;

   public DashboardResource()
   {
      dashboardsPage = new Redirector("/WEB-INF/xsl/app/dashboard/dashboards.xsl").forward();

      handle("GET", new Handler()
      {

         @SuppressWarnings({"unchecked", "rawtypes"})
         public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
         {
            // get user attributes
            Tenant tenant = (Tenant) request.getAttribute("com.galranex.forms.user.Tenant");

            String locale = request.getParameter("locale");
            LocaleInfo localeInfo = (LocaleInfo) request.getAttribute("localeInfo");
            // Reuses locale info already on the request; otherwise resolves it from the request's
            // locale and the locale parameter and stores it for later handlers.
            if (localeInfo == null)
            {
               localeInfo = ObvefenLocaleResolver.getLocaleInfo(request.getLocale(), locale);
               request.setAttribute("localeInfo", localeInfo);
            }
            locale = localeInfo.getLocalePrefString();

            // The menu always comes from the admin user of tenant d, not from the requesting user;
            // the request's tenant is only passed through as tenant.id.
            Tenant t = UserUtil.getTenant("d");
            User superUser = ApplicationContainer.getUsers().getUser(t, t.getAdminUserId());

            Application dashBoardApp = superUser.getApplication("_emDIAMOTEeW7L7vv0s3PXA");
            TreeNode<EObject> root = MiscFactory.eINSTANCE.createTreeNode();
            root.setName(dashBoardApp.getName());
            root.setDescription(null);
            for (FormTypeWrapper ftw : dashBoardApp.getFormTypes())
            {
               String url;
               // Each URL addresses one form type under tenant d, the admin's uuid and the
               // dashboard app, with fixed query flags, for example
               // /tn/d/u/U1/app/A1/formtype/F2?_method=post&embed=true&_unsavedWarning=false,
               // passed through generateUrl.
               url = ApplicationContainer.generateUrl(request, "/tn/" + "d" + "/u/" + superUser.getUuid() + "/app/" + dashBoardApp.getId() + "/formtype/" + ftw.getFormType().getId()+"?_method=post&embed=true&_unsavedWarning=false");

               String label = ftw.getFormType().getName();
               TreeNode<EObject> mi = MiscFactory.eINSTANCE.createTreeNode();
               mi.setName(label);
               mi.setDescription(url);
               root.getChildren().add(mi);
            }

            request.setAttribute("dashboard.menu", root);
            request.setAttribute("tenant.id", tenant.getId());

            dashboardsPage.handle(path, request, response);
         }
      });
   }
}
