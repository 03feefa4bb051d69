/*
 * Static helpers shared by the billing and provisioning resources. They provide number-parsing
 * setters that write into a billing JSON object, plus the permission check and the
 * logout-and-redirect step used when a request is refused.
 */
package com.obvefen.licensing;

import com.obvefen.security.Subject;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.user.User;
import com.galranex.forms.web.NotPublicGuardFilter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudLicenseUtil {
    
    /**
     * Delegates with zeroIt false, so non-positive values are ignored.
     */
    public static void updateDoubleValue(JSONObject bd, String name, String value) throws JSONException {
        updateDoubleValue(bd, name, value, false);
    }

    /**
     * A null or empty value leaves bd unchanged, and a positive number is stored. Zero or a
     * negative number is stored as 0.0 only when zeroIt is set; otherwise it is ignored.
     * Non-numeric text throws NumberFormatException.
     */
    public static void updateDoubleValue(JSONObject bd, String name, String value, boolean zeroIt) throws JSONException {
        if (value != null && value.length() > 0) {
            double d = Double.parseDouble(value);
            if(d > 0) {
                bd.put(name, d);
            } else if (zeroIt) {
            	bd.put(name, 0.0d);
            }
        }
    }

    /**
     * Only a positive parsed integer is stored, so 0 or -5 leaves any existing entry in place. A
     * decimal such as 1.5 throws NumberFormatException.
     */
    public static void updateIntValue(JSONObject bd, String name, String value) throws JSONException {
        if (value != null && value.length() > 0) {
            int i = Integer.parseInt(value);
            if(i > 0) {
                bd.put(name, i);
            }
        }
    }
    
    /**
     * Removes name for a null, empty or non-positive value, so the key exists only while a
     * positive integer is supplied.
     */
    public static void addZeroDiscountAmount(JSONObject bd, String name, String value) throws JSONException {
        if (value != null && value.length() > 0) {
            int i = Integer.parseInt(value);
            if(i > 0) {
                bd.put(name, i);
            } else {
            	bd.remove(name);
            }
        } else {
        	bd.remove(name);
        }
    }
    
    /**
     * Works like addZeroDiscountAmount but parses a double: 0.15 is stored, while 0 or an empty
     * value deletes the key.
     */
    public static void addDiscount(JSONObject bd, String name, String value) throws JSONException {
        if (value != null && value.length() > 0) {
            double d = Double.parseDouble(value);
            if(d > 0) {
                bd.put(name, d);
            } else {
            	bd.remove(name);
            }
        } else {
        	bd.remove(name);
        }
    }

	/**
	 * Grants access to a subject with the obvefen.Administrator role, or with BillingAccess when
	 * its tenant id is obvefen.com. A null subject is refused. On refusal, blastImOuttaHere has
	 * already handled the response, so callers must simply return.
	 */
	public static boolean accessPermitted(String path, HttpServletRequest request, HttpServletResponse response, 
			User currentUser, Subject subject) throws ServletException, IOException {
		if (subject == null || !(subject.hasRole("obvefen.Administrator") 
				|| ("obvefen.com".equals(subject.getTenantId()) && subject.hasRole("BillingAccess")))) {
			CloudLicenseUtil.blastImOuttaHere(currentUser, path, request, response);
			return false;
		}
		return true;
	}

	/**
	 * Ends the current user's subject and records the requested URI and an error message as
	 * request attributes. It then hands the request to a Redirector for /web/login.
	 */
	public static void blastImOuttaHere(User currentUser, String path, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		NotPublicGuardFilter.killCurrentUserSubject(request, currentUser);
		request.setAttribute("target-uri", request.getRequestURI());
		request.setAttribute("message-error", "The requested resource is private. You must login as the owner to access it.");
		new Redirector("/web/login").handle(path, request, response);
	}

}
