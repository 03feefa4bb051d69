/*
 * A TransactionTemplate whose execute passes each call through the given RetryTemplate, so each
 * attempt is a separate TransactionTemplate.execute call.
 */
package com.galranex.forms.core;

import org.springframework.retry.RetryContext;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Transaction template that runs each transaction through a retry template.
 */
public class TransactionRetryTemplate extends TransactionTemplate {
    private RetryTemplate retryTemplate;

    public TransactionRetryTemplate(RetryTemplate retryTemplate) {
        this.retryTemplate = retryTemplate;
    }

    @Override
    public <T> T execute(final TransactionCallback<T> action) throws TransactionException {
        // Here super.execute is TransactionTemplate's method, not this override, so the lambda
        // does not recurse; each failed attempt's transaction ends before the retry template
        // decides whether to try again.
        return retryTemplate.execute((RetryContext retryContext) -> super.execute(action));
    }
}
