package com.galranex.forms.core;

import com.galranex.util.ConfigurationAdapter;

import javax.servlet.http.HttpServletRequest;

/**
 * Filter used to check if a request is from phone/tablet. Sets a req attribute/bool for use in the pipeline.
 */
public class DeviceFilter extends Filter {

	/**
	 * Set request attributes.
	 * @param ca ua object.
	 * @param request the request
	 */
	public void setDevice(ConfigurationAdapter ca, HttpServletRequest request) {
		if (ca.isPhone()) {
			request.setAttribute("obvefen.phone", true);
			request.setAttribute("obvefen.tablet", false);
		} else if (ca.isTablet()) {
			request.setAttribute("obvefen.phone", false);
			request.setAttribute("obvefen.tablet", true);
		} else {
			request.setAttribute("obvefen.phone", false);
			request.setAttribute("obvefen.tablet", false);
			
		}
		
	}

}
