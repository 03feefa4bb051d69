package com.galranex.forms.web.routes;

import com.galranex.forms.web.ApplicationContainer;

/**
 * Request attribute names used by the routing tree. Ids come from URL segments (set by the
 * mappers); objects are set by the loaders of each scope and read by the resources under them.
 */
public interface Attrs {

	// ids taken from the path
	String TENANT_ID = "tenant.id";
	String USER_ID = "user.id";
	String USER_UUID = "user.uuid";
	String SUBJECT_ID = "subject.id";
	String APP_ID = "app.id";
	String FORMTYPE_ID = "formtype.id";
	String FORM_ID = "form.id";
	String FLOWTYPE_ID = "flowtype.id";
	String FLOW_ID = "flow.id";
	String CONTROL_ID = "control.id";
	String ROLE_ID = "role.id";
	String ACTIVATION_ID = "activation.id";
	String THEME_ID = "theme.id";
	String COLOR_SCHEME_ID = "colorScheme.id";
	String SCHEMA_ID = "schema.id";

	// objects set by the loaders
	String TENANT = ApplicationContainer.TENANT_ATTRIBUTE;
	String USER = ApplicationContainer.USER_ATTRIBUTE;
	String SUBJECT = ApplicationContainer.SUBJECT_ATTRIBUTE;
	String ROLE = ApplicationContainer.ROLE_ATTRIBUTE;
	String APPLICATION = ApplicationContainer.APPLICATION_ATTRIBUTE;
	String ORIGINAL_APPLICATION = ApplicationContainer.ORIGINAL_APPLICATION_ATTRIBUTE;
	String VIRTUAL_APP = ApplicationContainer.VIRTUAL_APP_ATTRIBUTE;
	String FORMTYPE = ApplicationContainer.FORMTYPE_ATTRIBUTE;
	String FLOWTYPE = ApplicationContainer.FLOWTYPE_ATTRIBUTE;
	String FORM = "form";
	String CONTROL = ApplicationContainer.CONTROL_ATTRIBUTE;
	String CURRENT_USER = ApplicationContainer.CURRENTUSER_ATTRIBUTE;
	String OBVEFEN_USER = ApplicationContainer.FREVVOUSER_ATTRIBUTE;
	String APP_USER = ApplicationContainer.APP_USER_ATTRIBUTE;

	// parameters named by the routes
	String EDIT = "edit";
	String OUTPUT = ApplicationContainer.OUTPUT_ATTRIBUTE;
}
