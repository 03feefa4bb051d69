/*
 * Keeps SimpleRetryPolicy's attempt limit and exception map, with cause chains searched when
 * classifying, but refuses to retry while a real transaction is active.
 */
package com.galranex.forms.core;

import java.util.Map;

import org.springframework.retry.RetryContext;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * TransactionRetryPolicy never retries if inside of a transaction.
 */
public class TransactionRetryPolicy extends SimpleRetryPolicy {

    public TransactionRetryPolicy(int maxAttempts, Map<Class<? extends Throwable>, Boolean> retryableExceptions) {
        super(maxAttempts, retryableExceptions, true);
    }

    @Override
    public boolean canRetry(RetryContext context) {
        // No last throwable means the first attempt, which is always allowed; for example, with
        // maxAttempts 3, there are at most three attempts outside a transaction and only one
        // inside.
        return context.getLastThrowable()==null || (!TransactionSynchronizationManager.isActualTransactionActive() && super.canRetry(context));
    }

}
