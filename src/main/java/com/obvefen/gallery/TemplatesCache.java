package com.obvefen.gallery;

import com.obvefen.security.Subject;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.util.DocumentStateExtractor;
import com.galranex.forms.form.type.ControlType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.submission.service.TemplatesService;
import com.galranex.forms.ui.util.VisitorUtilities;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.User;
import com.galranex.util.AdapterUtil;
import com.galranex.util.InstanceTypeUtil;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This simple cache is a performance tweak to speed things up.  It is a little
 * tricky to extract the control definition out of the result from the persistence manager.
 * By having a cache, we don't have to repeatedly do all that work on each user request.
 */
public class TemplatesCache {
	private static final Logger LOG = LoggerFactory.getLogger(TemplatesCache.class.getName());

	/**
	 * Keyed by template id alone, so every user and tenant share one entry per id.
	 */
	private static final Map<String, Control> controlsCache = Collections.synchronizedMap(new HashMap<String, Control>());
	  

	/**
	 * Returns the cached control, or builds one from the template. Returns null for a null id, a
	 * missing template, or an SQLException. Failures are not cached, so they are retried on the
	 * next call.
	 */
	public static Control getControl(Subject subject, User u, TemplatesService ts, String templateId) {
		if (templateId == null) {
			return null;
		}
		
		Control c = controlsCache.get(templateId);
		if (c == null) {
			Application application = null;
			
			try {
		        FormType ft = Control2TemplatesResource.processControlTemplate(subject, u, ts, templateId);
		        if (ft == null) {
		        	LOG.warn("Could not find custom control by id " + templateId + ". Was it deleted?");

					return null;
				} else {
					application = AdapterUtil.getApplication(ft);
					
					/* The control is the first child of the default form's root control. */
                    c = ft.getDefaultForm().getRootControl().getControls().get(0);
			        // The state is extracted before copying, so the copy carries it.
			        DocumentStateExtractor.extractState(c);
			        
			        // The cache holds a copy detached from the form type, not the control inside
			        // it.
			        Control pc = (Control)InstanceTypeUtil.copy(c);
			        
			        /* Since form type is going to go away in a minute, we need to leech out the saved node type
			         * from the binding, so that we don't try to access the node when the answer gets
			         * serialized.
			         */
			        for (ControlType cct : (new VisitorUtilities()).new ControlTypesListerAll()
			        		.listControlTypes(pc.getType())) {
			        	if (cct.getBindingType() != null) {
			        		cct.getBindingType().unsetSavedNodeTypeId();
			        	}
			        }
			        
			        controlsCache.put(templateId, pc);
			        return pc;
				}
			} catch (SQLException e) {
				LOG.warn("Could not get custom control by id " + templateId, e);
			} finally {
				// The application that processing attached to the user is removed again, whether
				// building succeeded or failed.
				if (application != null) {
					u.getApplications().remove(application);
				}
			}
		}
		
		return c;
	}
}
