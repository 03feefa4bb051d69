/*
 * Stand-in for EMF Teneo (org.eclipse.emf.teneo), written for this project: only what
 * com.galranex.forms.submission.service.TeneoServicesFactory and the stand-in data store use.
 */
package org.eclipse.emf.teneo.hibernate;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import javax.persistence.Cache;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceUnitUtil;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.metamodel.Metamodel;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.teneo.extension.ExtensionManager;
import org.eclipse.emf.teneo.hibernate.mapping.HbMappingGenerator;
import org.eclipse.emf.teneo.hibernate.mapping.property.EMFPropertyAccessor;
import org.hibernate.EntityNameResolver;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.ejb.AvailableSettings;
import org.hibernate.ejb.Ejb3Configuration;
import org.hibernate.ejb.HibernateEntityManagerFactory;
import org.hibernate.internal.SessionFactoryImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps the EClasses of a set of EPackages to Hibernate (see {@link HbMappingGenerator}) and
 * builds a JPA EntityManagerFactory over them: set the properties (hibernate.* and teneo.*),
 * name and EPackages, then call initialize.
 */
public class HbEntityDataStore {

  private static final Logger LOG = LoggerFactory.getLogger(HbEntityDataStore.class);

  private String name;

  private Properties dataStoreProperties = new Properties();

  private EPackage[] ePackages = new EPackage[0];

  private final ExtensionManager extensionManager = new ExtensionManager();

  private HbMappingGenerator mapping;

  private String mappingXML;

  private Ejb3Configuration configuration;

  private EntityManagerFactory entityManagerFactory;

  private boolean initialized;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Properties getDataStoreProperties() {
    return dataStoreProperties;
  }

  public void setDataStoreProperties(Properties props) {
    this.dataStoreProperties = props;
  }

  public EPackage[] getEPackages() {
    return ePackages;
  }

  public void setEPackages(EPackage[] ePackages) {
    this.ePackages = ePackages;
  }

  public ExtensionManager getExtensionManager() {
    return extensionManager;
  }

  public boolean isInitialized() {
    return initialized;
  }

  /** Generates the mapping and builds the EntityManagerFactory. */
  public synchronized void initialize() {
    if (initialized) {
      return;
    }
    logProperties(dataStoreProperties);
    final HbContext context = extensionManager.getExtension(HbContext.class);
    mapping = new HbMappingGenerator(ePackages, dataStoreProperties);
    mappingXML = mapping.generate();
    for (Map.Entry<EClass, Class<?>> e : mapping.getMappedClasses().entrySet()) {
      EMFPropertyAccessor.register(e.getValue(), e.getKey(), context);
    }
    LOG.debug("Mapping of data store {}:\n{}", name, mappingXML);
    configuration = createConfiguration();
    entityManagerFactory = buildEntityManagerFactory();
    registerEntityNameResolver();
    initialized = true;
  }

  /** A configuration with the data store properties and the generated mapping. */
  protected Ejb3Configuration createConfiguration() {
    final Ejb3Configuration cfg = new Ejb3Configuration();
    final Properties props = new Properties();
    for (String key : dataStoreProperties.stringPropertyNames()) {
      props.setProperty(key, dataStoreProperties.getProperty(key));
    }
    // The JPA metamodel is not built for these mappings (getMetamodel gives null).
    if (props.getProperty(AvailableSettings.JPA_METAMODEL_GENERATION) == null) {
      props.setProperty(AvailableSettings.JPA_METAMODEL_GENERATION, "disabled");
    }
    cfg.addProperties(props);
    cfg.addInputStream(new ByteArrayInputStream(mappingXML.getBytes(StandardCharsets.UTF_8)));
    return cfg;
  }

  public Ejb3Configuration getConfiguration() {
    return configuration;
  }

  protected EntityManagerFactory buildEntityManagerFactory() {
    return new WrappedEntityManagerFactory(this, getConfiguration().buildEntityManagerFactory());
  }

  /** Lets Hibernate name the entity of an EObject by its EClass. */
  private void registerEntityNameResolver() {
    final HbMappingGenerator m = mapping;
    final EntityNameResolver resolver = new EntityNameResolver() {
      public String resolveEntityName(Object entity) {
        return entity instanceof EObject ? m.getEntityName(((EObject) entity).eClass()) : null;
      }
    };
    EntityManagerFactory emf = entityManagerFactory;
    while (emf instanceof WrappedEntityManagerFactory) {
      emf = ((WrappedEntityManagerFactory) emf).getDelegate();
    }
    final SessionFactory sf = emf instanceof HibernateEntityManagerFactory
        ? ((HibernateEntityManagerFactory) emf).getSessionFactory() : null;
    if (sf instanceof SessionFactoryImpl) {
      ((SessionFactoryImpl) sf).registerEntityNameResolver(resolver);
    } else {
      throw new IllegalStateException("Not a Hibernate EntityManagerFactory: " + emf);
    }
  }

  public EntityManagerFactory getEntityManagerFactory() {
    return entityManagerFactory;
  }

  /** The Hibernate configuration holding the generated mapping (after initialize). */
  public Configuration getHibernateConfiguration() {
    return configuration != null ? configuration.getHibernateConfiguration() : null;
  }

  /** The generated hbm.xml mapping (after initialize). */
  public String getMappingXML() {
    return mappingXML;
  }

  protected void logProperties(Properties props) {
    LOG.debug("Data store {} properties: {}", name, props);
  }

  public synchronized void close() {
    if (entityManagerFactory != null && entityManagerFactory.isOpen()) {
      entityManagerFactory.close();
    }
    initialized = false;
  }

  /** The EntityManagerFactory of a data store, delegating to Hibernate's. */
  public static class WrappedEntityManagerFactory implements HibernateEntityManagerFactory {

    private static final long serialVersionUID = 1L;

    private final transient HbEntityDataStore dataStore;

    private final EntityManagerFactory delegate;

    public WrappedEntityManagerFactory(HbEntityDataStore dataStore, EntityManagerFactory delegate) {
      this.dataStore = dataStore;
      this.delegate = delegate;
    }

    public HbEntityDataStore getDataStore() {
      return dataStore;
    }

    public EntityManagerFactory getDelegate() {
      return delegate;
    }

    public SessionFactory getSessionFactory() {
      return ((HibernateEntityManagerFactory) delegate).getSessionFactory();
    }

    public EntityManager createEntityManager() {
      return delegate.createEntityManager();
    }

    @SuppressWarnings("rawtypes")
    public EntityManager createEntityManager(Map map) {
      return delegate.createEntityManager(map);
    }

    public CriteriaBuilder getCriteriaBuilder() {
      return delegate.getCriteriaBuilder();
    }

    public Metamodel getMetamodel() {
      return delegate.getMetamodel();
    }

    public boolean isOpen() {
      return delegate.isOpen();
    }

    public void close() {
      delegate.close();
    }

    public Map<String, Object> getProperties() {
      return delegate.getProperties();
    }

    public Cache getCache() {
      return delegate.getCache();
    }

    public PersistenceUnitUtil getPersistenceUnitUtil() {
      return delegate.getPersistenceUnitUtil();
    }
  }
}
