package com.galranex.forms.core;

import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.user.User;
import com.galranex.forms.web.ApplicationContainer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

/**
 * Handles requests inside a transaction, beginning a persister transaction first.
 */
public class TransactedResourceHandler extends Handler {

    @Override
	public void doHandle(final String path, final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        ApplicationContainer.getTransactionTemplate().execute(new TransactionCallbackWithoutResult() {
            @Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
                try {
                	// The persister transaction begins inside the Spring transaction, before the
                	// handler runs. Checked exceptions are wrapped as RuntimeException, so any
                	// failure, including in beginTransaction, rolls back.
                	PersisterManager.getPersister().beginTransaction();
                    TransactedResourceHandler.super.doHandle(path, request, response);
                    // What the handler changed in the model of the request's user (its
                    // applications, their types, styles and scripts) is stored with the
                    // transaction; a user removed meanwhile (no longer in a resource) is not.
                    User user = (User) request.getAttribute(User.class.getName());
                    if (user != null && !user.isTransient() && user.eResource() != null) {
                        PersisterManager.getPersister().save(user);
                    }
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }});
    }

}
