package com.galranex.forms.submission.service;

import java.util.Properties;

import javax.persistence.EntityManagerFactory;

/**
 * Supplies the JPA EntityManagerFactory of the submission services; subclasses build it
 * (TeneoServicesFactory). The application closes the factory on shutdown.
 */
public abstract class FormServicesFactory {

    /** Property naming the persistence unit; the default is DEFAULT_PERSISTENCE_UNIT_NAME. */
    public static final String PERSISTENCE_UNIT_NAME = "obvefen.persistence.unit";

    public static final String DEFAULT_PERSISTENCE_UNIT_NAME = "obvefen";

    private final Properties properties;

    protected FormServicesFactory(Properties properties) {
        this.properties = properties != null ? properties : new Properties();
    }

    public Properties getProperties() {
        return properties;
    }

    public String getPersistenceUnitName() {
        return properties.getProperty(PERSISTENCE_UNIT_NAME, DEFAULT_PERSISTENCE_UNIT_NAME);
    }

    public abstract EntityManagerFactory getEntityManagerFactory();

    /** Closes the EntityManagerFactory when it is open. */
    public void close() {
        final EntityManagerFactory emf = getEntityManagerFactory();
        if (emf != null && emf.isOpen()) {
            emf.close();
        }
    }
}
