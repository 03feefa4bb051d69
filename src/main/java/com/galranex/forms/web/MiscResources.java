/*
 * Provides a POST resource that flips a form or flow between development and production deploy
 * state and carries the change through. The handler finds the deployable type in one of three
 * request attributes, toggles its state, notifies the persister, and clears cached copies for the
 * user and application. It then updates the matching FormMetadataType record inside a transaction
 * through updateFormTypeMetadata, which also invalidates the tenant.
 */
package com.galranex.forms.web;

import com.obvefen.user.tenant.LoadTenantFilter;
import com.galranex.forms.core.DeployState;
import com.galranex.forms.core.DeployableType;
import com.galranex.forms.core.NamedNode;
import com.galranex.forms.core.Resource;
import com.galranex.forms.core.TransactedResourceHandler;
import com.galranex.forms.core.Type;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.submission.service.FormMetadataTypeCreator;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.submission.type.FormMetadataType;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.forms.util.CacheUtil;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

/**
 * Miscellaneous resources which do not fit in well with
 * resources handled by other controllers.
 */
public class MiscResources extends Resource {

    
	/**
	 * Handles POST that toggles a form or flow between
	 * development and production deploy state.
	 */
	public static Resource formOrFlowDeployResource() {
		// handle returns the Resource, so the resource is built and returned in one expression.
		return new Resource().
			handle("POST", new TransactedResourceHandler() {
				@Override
				public void handle(String path, 
								   HttpServletRequest request, 
								   HttpServletResponse response) throws ServletException, IOException {

					User user = (User)request.getAttribute("com.galranex.forms.user.User");
					Application app = (Application)request.getAttribute("com.galranex.forms.user.Application");
					DeployableType dt = null;
					
					// Lookup order is form type, flow type, then the combined attribute; the first
					// non-null value wins.
					dt = (DeployableType)request.getAttribute("com.galranex.forms.form.type.FormType");
										
					if (dt == null) {
						dt = (DeployableType)request.getAttribute("com.galranex.forms.flow.type.FlowType");
					}
					if (dt == null) {
						dt = (DeployableType)request.getAttribute("com.galranex.forms.form.or.flow.type");
					}

					// With none of the three attributes set, the response is a 404 with a message.
					if (dt == null) {
						response.sendError(HttpServletResponse.SC_NOT_FOUND, "The form/flow was not found.");
						return;
					}
					
					// DEVELOPMENT becomes PRODUCTION; every other state, PRODUCTION included,
					// becomes DEVELOPMENT.
					if (DeployState.DEVELOPMENT.equals(dt.getDeployState())) {
						dt.setDeployState(DeployState.PRODUCTION);
					} 
					else {
						dt.setDeployState(DeployState.DEVELOPMENT);
					}

					// Anything not a FormType is cast to FlowType, so dt must be one of those two
					// kinds.
					if (dt instanceof FormType) {
						PersisterManager.getPersister().onNewFormType(app, (FormType)dt);
					}
					else {
						PersisterManager.getPersister().onNewFlowType(app, (FlowType)dt);
					}

					//flush cached copies of the form/flow
					if(dt instanceof FormType) {
						// The cache root is the absolute path of the temp file for "/".
						String cachePath = CacheUtil.getTempFile("/").getAbsolutePath();
						CacheUtil.clearFormCache(cachePath, user, app, (FormType)dt);
					} else if (dt instanceof FlowType) {
						String cachePath = CacheUtil.getTempFile("/").getAbsolutePath();
						CacheUtil.clearFlowCache(cachePath, user, app, (FlowType)dt);
					}

					final Tenant tenant = (Tenant)request.getAttribute("com.galranex.forms.user.Tenant");
					final Type type = (Type)dt;
					final FormSubmissionService ss = ApplicationContainer.getFormSubmissionService();
					// The metadata update runs in its own transaction through the container's
					// template, after the state change and cache flush.
					ApplicationContainer.getTransactionTemplate().execute(new TransactionCallbackWithoutResult() {
						protected void doInTransactionWithoutResult(TransactionStatus status) {
							updateFormTypeMetadata(tenant, app, type, ss);
						}
					});
				}
			});
	}

	/**
	 * Gets or creates the metadata record for the type, copies its name when it is a NamedNode,
	 * sets the deploy state literal and update time, saves it and then invalidates the tenant;
	 * type must be a DeployableType for the cast.
	 */
	public static void updateFormTypeMetadata(Tenant tenant,
			   Application app, Type type, FormSubmissionService ss) {
		
		// update FormMetadataType service information 
		
		FormMetadataType fmt = FormMetadataTypeCreator.getOrCreateFormMetadataType(ss,app, type);
		if (type instanceof NamedNode) {
			fmt.setName(((NamedNode)type).getName());
		}
		fmt.setDeployState(((DeployableType)type).getDeployState().getLiteral());
		fmt.setUpdated(new Date());
		ss.update(fmt);
		LoadTenantFilter.invalidateTenant(tenant);	
	}
}
