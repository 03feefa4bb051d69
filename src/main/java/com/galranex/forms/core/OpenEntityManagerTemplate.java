package com.galranex.forms.core;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.springframework.orm.jpa.EntityManagerFactoryUtils;
import org.springframework.orm.jpa.EntityManagerHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Keeps one JPA EntityManager of the application's EntityManagerFactory open and bound to the
 * thread while a callback runs, as Spring's open-entity-manager-in-view support does for a
 * request, so that lazy submission data can be read after the transactions end. A nested call
 * reuses the EntityManager that is already open.
 */
public class OpenEntityManagerTemplate {

	public static void execute(OpenEntityManagerCallback callback) {
		ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
		EntityManagerFactory emf = WebApplicationContextUtils
				.getRequiredWebApplicationContext(attributes.getRequest().getServletContext())
				.getBean(EntityManagerFactory.class);
		if (TransactionSynchronizationManager.hasResource(emf)) {
			callback.doWhileOpen();
			return;
		}
		EntityManager em = emf.createEntityManager();
		TransactionSynchronizationManager.bindResource(emf, new EntityManagerHolder(em));
		try {
			callback.doWhileOpen();
		} finally {
			TransactionSynchronizationManager.unbindResource(emf);
			EntityManagerFactoryUtils.closeEntityManager(em);
		}
	}
}
