/*
 * Runs the inherited doHandle inside a Spring transaction taken from ApplicationContainer's
 * TransactionTemplate.
 */
package com.galranex.forms.core;

import com.galranex.forms.web.ApplicationContainer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

/**
 * Handles requests inside a transaction.
 */
public class TransactedHandler extends Handler {

    @Override
	public void doHandle(final String path, final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        ApplicationContainer.getTransactionTemplate().execute(new TransactionCallbackWithoutResult() {
            @Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
                try {
                    // The callback cannot throw checked exceptions, so ServletException and
                    // IOException are wrapped in RuntimeException; under Spring's default rules
                    // that rolls the transaction back, and callers see the wrapper rather than the
                    // checked type.
                    TransactedHandler.super.doHandle(path, request, response);
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }});
    }

}
