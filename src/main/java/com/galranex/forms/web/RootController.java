package com.galranex.forms.web;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * The root of the context: sends it to the /web dispatcher (ApplicationContainer), whose own root
 * leads to the login page.
 */
@Controller
public class RootController {

	@RequestMapping(path = "/", method = RequestMethod.GET)
	public String index() {
		return "redirect:/web/";
	}
}
