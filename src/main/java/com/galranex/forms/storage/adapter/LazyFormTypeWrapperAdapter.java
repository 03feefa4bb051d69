/*
 * Lazily completes a form type once its wrapper resolves it. Proxies, and applications without an
 * owner or tenant, are skipped. Under the optional lock, the persister initializes the form type,
 * the deploy state is fetched from the form submission service and stored, and an unresolved theme
 * proxy is rebound. Any exception becomes load error 1 with a message on the form type, and the
 * lock is released in finally.
 */
package com.galranex.forms.storage.adapter;

import com.galranex.forms.core.DeployState;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.storage.FormTypeWrapper;
import com.galranex.forms.storage.util.PersisterImpl;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.Theme;
import com.galranex.forms.user.User;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.util.AdapterUtil;

import java.util.concurrent.locks.Lock;

import org.eclipse.emf.ecore.util.EcoreUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LazyFormTypeWrapperAdapter extends FormTypeWrapperAdapter {

	private static final Logger logger = LoggerFactory.getLogger("com.obvefen.forms.storage.adapter.LazyFormTypeWrapperAdapter");
	
	private Lock lock;
	
	public LazyFormTypeWrapperAdapter(Lock lock) {
		this.lock = lock;
	}
	
	@Override
	protected void doInitialize(FormTypeWrapper ftw, FormType resolved) {
		// don't initialize proxies
		if (resolved.eIsProxy()) {
			return;
		}
		
		Application application = AdapterUtil.getApplication(ftw);

		if (application == null || application.getOwner() == null
				|| application.getOwner().getTenant() == null) {
			return;
		}
		
		lock();
		try {
			((PersisterImpl) getPersister()).doInitFormType(application.getOwner(),
					application, ftw, resolved);
			Tenant tenant = application.getOwner().getTenant();
			FormSubmissionService fss = ApplicationContainer.getFormSubmissionService();
			DeployState state = fss.getDeployState(tenant,
					application.getOwner(), application, resolved);
			
			resolved.setDeployState(state);
			// Runs after persister initialization, so the theme is rebound once the form type has
			// been set up.
			fixupFormTypeTheme(application, resolved);
		} catch (Exception e) {
			logger.warn("Could not initialize form : " + resolved, e);
			
			resolved.setLoadError(1);
			resolved.setLoadErrorDetail("Could not initialize form: " + e.getMessage());
		} finally {
			unlock();
		}	
	}
	
	/**
	 * Only a theme that is still a proxy is touched. Its ID is looked up first among the
	 * application owner's themes, then among the global user's themes, so an owner theme wins over
	 * a global one with the same ID. If neither has it, the theme is cleared. A proxy without an
	 * ID is left as it is.
	 */
	private void fixupFormTypeTheme(Application application, FormType formType) {
		Theme theme = formType.getTheme();
		if (theme != null && theme.eIsProxy()) {
			// theme could be proxy to object in user/app
			String themeId = EcoreUtil.getID(theme);
			if (themeId != null) {
				if (setThemeFromUser(themeId, application.getOwner(), formType) ||
					setThemeFromUser(themeId, ApplicationContainer.getGlobalUser(), formType)) {
					return;
				}
				
				logger.warn("Could not find theme. Resetting theme for formtype: {}", formType);
				formType.setTheme(null);
			}			
		}
	}
	
	/**
	 * Returns true on the first theme whose ID matches, and false for a null user or no match.
	 */
	private boolean setThemeFromUser(String themeId, User user, FormType formType) {
		if (user != null) {
			for (Theme theme : user.getThemes()) {
				if (theme.getId().equals(themeId)) {					
					formType.setTheme(theme);
					return true;
				}
			}
		}
		return false;
	}
	
	private void lock() {
		if (lock != null) {
			lock.lock();
		}
	}
	
	private void unlock() {
		if (lock != null) {
			lock.unlock();
		}
	}
}
