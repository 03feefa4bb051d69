/*
 * Handles tenant category editing over GET and POST. GET builds an embedded form URL carrying the
 * request tenant's id, the requested category type and that tenant's current categories, stores it
 * on the request and forwards to the redirector given to the constructor. POST reads the first
 * uploaded file part as XML, checks its Tenant parameter against the request tenant, splits the
 * comma-separated Category parameter and saves that list for the tenant and type. Any failure in
 * either handler is rethrown wrapped in a ServletException.
 */
package com.obvefen.gallery;

import com.obvefen.forms.database.UserDBUtil;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.rule.util.RulesUtilHelper;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.ui.util.XMLContentHandler;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.web.ApplicationContainer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;

public class TenantCategoriesResource extends Resource {

	  public TenantCategoriesResource(final Redirector tenantCategoriesPage) {
	    handle("GET", new Handler() {
	      @Override
	      public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException  {

	        Tenant tenant = Utilities.getRequestTenant(request);
	        String categoryType = request.getParameter("categoryType");

	        String outputType = request.getParameter("output.type");

	        try {
	          // A "json" output type is rejected, and the catch below turns that into a
	          // ServletException; any other value, or none, takes the form path.
	          if ("json".equals(outputType)) {
	            throw new UnsupportedOperationException("Deprecated");
	          } else {
	            User globalUser = ApplicationContainer.getGlobalUser();

                // The whole _data expression is URL-encoded as UTF-8, so quotes, colons and commas
                // in the tenant id, type or category text reach the form as literal characters.
                String formURL =  Utilities.addReferrerUrl_IframeId(request,ApplicationContainer.generateUrl(request, "/tn/d/u/" + globalUser.getUuid() + "/app/_bDd4YX76EduXFsA4l9RQeQ/formtype/_WIs80K7oEd-hd9bHKB1NbA/embed?container=false&border=false&_data=(" + URLEncoder.encode("Tenant:'" + tenant.getId() + "',CategoryType:'" + categoryType + "',Category:" + RulesUtilHelper.makeCategories(tenant, categoryType, false),"utf-8") + ")"));     

	            // Set before forwarding so the page served by the redirector can read it from the
	            // same request.
	            request.setAttribute("formURL", formURL);
	            tenantCategoriesPage.handle(path, request, response);
	          }
	        } catch (Exception e){
	            	throw new ServletException(e);
	        }
	      }
	    });
	    
	    handle("POST", new Handler() {
	      @Override
	      public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException  {
	        try {
	          InputStream is = null;
	          // Only the first part that is not a plain form field is read; later file parts are
	          // ignored.
	          List<FileItem> l = Utilities.parseRequest(request);
	          for (FileItem f : l) {
	            if (f.isFormField())
	              continue;
	            is = f.getInputStream();
	            break;
	          }

	          if (is == null)
	            throw new IllegalStateException("Tenant categories POST request is missing content");

	        		XMLContentHandler x = Utilities.getXMLContentHandler(is);
	        		String tenant = x.getParams().get("Tenant");
	        		Tenant requestTenant = Utilities.getRequestTenant(request);
	        		// The check compares text, so a missing Tenant parameter never matches, and a
	        		// mismatch stops the request before anything is saved.
	        		if (requestTenant == null || !String.valueOf(requestTenant.getId()).equals(tenant))
	        			throw new IllegalStateException("Tenant categories POST request does not match the request tenant");
	        		String discriminator = x.getParams().get("CategoryType");
	        		
		            List<String> categories = new ArrayList<String>(1);
		            String param = x.getParams().get("Category");
		            // A missing or empty Category parameter leaves the list empty, and that empty
		            // list is still saved. For example, "a,b," splits to [a, b], because split
		            // drops trailing empty strings.
		            if (param != null && param.length() > 0){
		            		String[] rstr = param.split(",");
		            		for (String r:rstr)
		            	        categories.add(r);	
		            }
		            
	        		
	            UserDBUtil.updateCategoriesForTenant(tenant, categories, discriminator);
	          
	        } catch (Exception e){
          	throw new ServletException(e);
	        }
	      }
	    });
	  }
}
