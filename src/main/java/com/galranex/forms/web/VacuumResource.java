/*
 * Exposes a POST that vacuums the form submission repository inside a transaction. The scope is
 * limited by a tenant and a user read from request attributes, whose attribute names are given to
 * the constructor.
 */
package com.galranex.forms.web;

import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Resource;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

public class VacuumResource extends Resource {
	
	private static final Logger LOG = LoggerFactory.getLogger("com.obvefen.forms.web.VacuumResource");

	public VacuumResource(final String tenantAttr, final String userAttribute) {

 
		handle("POST", new Handler() {
			@Override
			public void handle(String path, HttpServletRequest request,
					HttpServletResponse response) throws ServletException, IOException
			{
				// A null attribute name yields no tenant, and a null tenant becomes a null id in
				// the vacuum call, which leaves the tenant filter unset.
				final Tenant t = tenantAttr !=null ?  (Tenant) Utilities.getRequestAttribute(request, tenantAttr) : null;
		        final User u = userAttribute != null ? (User) Utilities.getRequestAttribute(request, userAttribute) : null;

		        // When submissions are disabled for this request, nothing runs and the response is
		        // left untouched.
		        if (!ApplicationContainer.isSubmissionDisabled(request)) {
			        final FormSubmissionService service = ApplicationContainer.getFormSubmissionService();
			        ApplicationContainer.getTransactionTemplate().execute(new TransactionCallbackWithoutResult() {
						
						@Override
						protected void doInTransactionWithoutResult(TransactionStatus status) {
							// The last two arguments are passed as null. The callback returns no
							// result, so the client gets no report of what was removed.
							service.vacuumRepository(t!=null ? t.getId() : null, u != null ? u.getId() : null, null, null);
						}
					});
		        }

			}
			
		});
 
	}

}
