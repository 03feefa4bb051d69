/*
 * Drives the role list page and role creation for the request's tenant. GET with edit=true
 * forwards to newUrl; any other GET puts the tenant's non-administrator roles into a request
 * attribute, marks the request when the tenant's security manager is the obvefen subject info
 * provider, and forwards to listUrl. POST with edit=true parses the first part of a multipart
 * upload as XML form data, takes its R parameter as the new role name, stores it, refreshes the
 * security manager's roles and saves the tenant. POST without edit=true writes no response.
 */
package com.obvefen.user.role;

import com.obvefen.forms.database.UserDBUtil;
import com.obvefen.security.SecurityManagerFactory;
import com.obvefen.security.util.SecurityUtil;
import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.Resource;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.ui.util.XMLContentHandler;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.util.UserUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.sf.saxon.om.ListIterator;
import net.sf.saxon.value.TextFragmentValue;

import org.apache.commons.fileupload.FileItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

public class RoleFactoryResource extends Resource {
	
	private static Logger LOG = LoggerFactory.getLogger("com.obvefen.user.role.RoleFactoryResource");
	
    /**
     * Shared factory; a fresh parser is taken per POST because SAXParser instances are not
     * thread-safe.
     */
    public static final SAXParserFactory SAX_PARSER_FACTORY = SAXParserFactory.newInstance();
    
	public RoleFactoryResource(final String listUrl, final String newUrl) {
        handle("GET", new Handler() {
			public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
				String edit = request.getParameter("edit");
				if ("true".equals(edit)) {	
					// The new-role form is shown without loading the role list.
					new Redirector(newUrl).forward().handle(path, request, response);
				} else {
					setRolesAttribute(request);
                    com.obvefen.security.SecurityManager sm = SecurityManagerFactory.getSecurityManager(Utilities.getRequestTenant(request));
                    // The attribute is only set when the check passes, so the view sees it absent
                    // rather than false otherwise.
                    if (SecurityUtil.isObvefenSubjectInfoProvider(sm)) {
                        request.setAttribute("obvefen.security.info.provider", true);
                    }
					new Redirector(listUrl).forward().handle(path, request, response);					
				}
			}
		});		
        
        handle("POST", new Handler() {
			public void handle(String path, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            	String edit = request.getParameter("edit");
				if ("true".equals(edit)) {        	
	            	// The prefix match allows the boundary parameter, e.g. "multipart/form-data;
	            	// boundary=xyz".
	            	if (request.getContentType() != null && request.getContentType().startsWith("multipart/form-data")) {
	            		try {
	            	        List<FileItem> items = Utilities.parseRequest(request, LOG);
		                    XMLContentHandler c = new XMLContentHandler();
		                    SAXParser saxParser = SAX_PARSER_FACTORY.newSAXParser();
		                    // Uploaded XML must not declare a DOCTYPE (no external entities).
		                    saxParser.getXMLReader().setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		                    
		                    // Only the first uploaded part is read; an upload with no parts throws
		                    // here and is wrapped as a ServletException by the catch below.
		                    InputSource xmlSource = new InputSource(items.get(0).getInputStream());
		                    saxParser.parse(xmlSource, c);
		                    String r = c.getParams().get("R");
		                    Tenant t = Utilities.getRequestTenant(request);
		                    // The duplicate check runs before the insert, so an existing name
		                    // stops the request with no database change.
		                    if (UserUtil.roleExists(t, r)) {
                                throw new ServletException("panic: Internal error. Adding role that already exists.");
		                    }	                
		                    	
		                    // The same value R is passed for both role arguments.
		                    UserDBUtil.insertNewRole(t.getId(), r, r);      
		                    com.obvefen.security.SecurityManager sm = SecurityManagerFactory.getSecurityManager(t);
		                    // Roles are refreshed after the insert so the security manager's list
		                    // contains the new role before the tenant is saved.
		                    sm.updateRoles(t.getId());
		                    PersisterManager.getPersister().save(t);
	            		} catch (Exception e) {
	            			// Every failure, including the duplicate-role exception above, is
	            			// rewrapped, so that message arrives as the cause of an outer
	            			// ServletException.
	            			throw new ServletException(e);
	            		}
	            	} else {
	                    response.sendError(HttpServletResponse.SC_NOT_FOUND, "Only multipart/form-data allowed");  
	            	}
				} 
            }
        });
	}
	
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static void setRolesAttribute(HttpServletRequest request) {
		Tenant tenant = Utilities.getRequestTenant(request);
		List<String> roles = SecurityManagerFactory.getSecurityManager(tenant).getRoles(tenant.getId());
		List roleList = new ArrayList();
        for(String r: roles) {
        	/* the administrator roles are not listed */
            if (r.equals("obvefen.Administrator") || r.equals("obvefen.TenantAdmin"))  continue;
            roleList.add(new TextFragmentValue(r, null));
        }
		request.setAttribute("com.galranex.forms.user.Roles", new ListIterator(roleList));
	}
}
