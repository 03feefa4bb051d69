/*
 * Builds a Hibernate persistence layer for the form EMF models through Teneo. The constructor
 * fills in missing configuration defaults. It then installs an identifier handler that stores the
 * ids of EObjects lacking an id attribute in an adapter. Last, it configures an HbEntityDataStore
 * with five form packages, an optional external DataSource and a substitute HbContext. The store
 * is initialized lazily, once, on the first getEntityManagerFactory call. ObvefenContext supplies
 * EAttribute accessors that find the getter by reflection, and the wrapped EntityManagerFactory
 * returns an empty metamodel where Hibernate gives none.
 */
package com.galranex.forms.submission.service;

import com.galranex.forms.core.CorePackage;
import com.galranex.forms.security.SecurityPackage;
import com.galranex.forms.submission.instance.SubmissionPackage;
import com.galranex.forms.submission.type.SubmissionTypePackage;
import com.galranex.forms.template.instance.TemplatePackage;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;

import javax.persistence.EntityManagerFactory;
import javax.persistence.metamodel.EmbeddableType;
import javax.persistence.metamodel.EntityType;
import javax.persistence.metamodel.ManagedType;
import javax.persistence.metamodel.Metamodel;
import javax.sql.DataSource;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.teneo.hibernate.HbContext;
import org.eclipse.emf.teneo.hibernate.HbEntityDataStore;
import org.eclipse.emf.teneo.hibernate.mapping.identifier.IdentifierCacheHandler;
import org.eclipse.emf.teneo.hibernate.mapping.property.EAttributePropertyHandler;
import org.hibernate.dialect.Dialect;
import org.hibernate.ejb.Ejb3Configuration;
import org.hibernate.property.PropertyAccessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TeneoServicesFactory extends FormServicesFactory {

  private static final Logger LOG = LoggerFactory
      .getLogger("com.obvefen.forms.submission.service.TeneoServicesFactory");

  /**
   * The EPackages handed to the data store for mapping; assigned once in the constructor.
   */
  private EPackage[] packages;

  /**
   * Volatile so that the unsynchronized first check in getEntityManagerFactory sees the write made
   * inside the lock.
   */
  private volatile boolean initialized;

  private HbEntityDataStore dataStore;

  /**
   * Adapter attached to an EObject to hold an id for objects whose EClass has no id attribute.
   */
  static class IdentityCache extends AdapterImpl {
    private Object id;

    /**
     * Prefers the id held by an attached IdentityCache; without one it falls back to
     * EcoreUtil.getID, which reads the EClass id attribute.
     */
    static Object getId(EObject o) {
      final IdentityCache ic = get(o);
      if (ic != null) {
        return ic.getId();
      }
      return EcoreUtil.getID(o);
    }

    static void setId(EObject o, Object id) {
      if (o == null) {
        return;
      }
      // Objects whose EClass declares an id attribute are left unchanged, so getId later reads
      // their id from that attribute instead.
      if (o.eClass().getEIDAttribute() == null) {
        IdentityCache ic = get(o);
        if (ic == null) {
          // The constructor attaches the adapter to o itself, so the local reference does not need
          // to be stored anywhere.
          ic = new IdentityCache(o, id);
        }
      }
    }

    static IdentityCache get(EObject o) {
      // Scans from the last adapter backwards, so if several IdentityCache adapters are attached
      // the most recently added one is returned; null when there is none.
      for (int i = o.eAdapters().size() - 1; i >= 0; --i) {
        final Adapter a = o.eAdapters().get(i);
        if (a instanceof IdentityCache) {
          return (IdentityCache) a;
        }
      }
      return null;
    }

    public IdentityCache(EObject o, Object id) {
      this.id = id;
      o.eAdapters().add(this);
    }

    public Object getId() {
      return id;
    }
  }

  public TeneoServicesFactory(Properties props) {
    this(props, null, null);
  }

  public TeneoServicesFactory(Properties props, final DataSource dataSource, Dialect dialect) {
    // setDefaults mutates and returns the same Properties object, so the defaults also reach the
    // data store through setDataStoreProperties below.
    super(setDefaults(props, dialect));

    /*
     * The id cache handler is set before the HbEntityDataStore is created.
     * EObjects without an id attribute keep their id in an IdentityCache
     * adapter; the first id set for an EObject is kept.
     */
    IdentifierCacheHandler.setInstance(new IdentifierCacheHandler() {

      public void setID(Object obj, Object id) {
        if (obj instanceof EObject) {
          IdentityCache.setId((EObject) obj, id);
        } else {
          // Only EObjects can carry the adapter, so any other object type fails immediately.
          throw new IllegalStateException("Unexpected object type: " + obj);
        }
      }

      // Versions are not cached: setVersion discards the value and getVersion always returns null.
      public void setVersion(Object obj, Object version) {
      }

      public Object getID(Object obj) {
        if (obj instanceof EObject) {
          return IdentityCache.getId((EObject) obj);
        }
        throw new IllegalStateException("Unexpected object type: " + obj);
      }

      public Object getVersion(Object obj) {
        return null;
      }
    });

    packages = new EPackage[] {
        CorePackage.eINSTANCE, SubmissionPackage.eINSTANCE, SubmissionTypePackage.eINSTANCE,
        TemplatePackage.eINSTANCE, SecurityPackage.eINSTANCE };
    this.dataStore = new HbEntityDataStore() {
      @Override
      protected Ejb3Configuration createConfiguration() {
        final Ejb3Configuration cfg = super.createConfiguration();
        // With the one-argument constructor dataSource is null, so the connection settings come
        // from the Hibernate properties instead.
        if (dataSource != null) {
          cfg.setDataSource(dataSource);
        }
        return cfg;
      }

      /* Falls back to an empty metamodel when Hibernate provides none. */
      protected EntityManagerFactory buildEntityManagerFactory() {
        // Builds the raw factory from the configuration and wraps it so that getMetamodel can be
        // overridden.
        final EntityManagerFactory emf = getConfiguration().buildEntityManagerFactory();
        return new HbEntityDataStore.WrappedEntityManagerFactory(this, emf) {
          @Override
          public Metamodel getMetamodel() {
            Metamodel mm = super.getMetamodel();
            if (mm == null) {
              // The substitute metamodel knows no types: each lookup returns null and each
              // collection method returns an empty set, so callers get an empty metamodel rather
              // than null.
              mm = new Metamodel() {
                public <X> EntityType<X> entity(Class<X> cls) {
                  return null;
                }

                public <X> ManagedType<X> managedType(Class<X> cls) {
                  return null;
                }

                public <X> EmbeddableType<X> embeddable(Class<X> cls) {
                  return null;
                }

                public Set<ManagedType<?>> getManagedTypes() {
                  return Collections.emptySet();
                }

                public Set<EntityType<?>> getEntities() {
                  return Collections.emptySet();
                }

                public Set<EmbeddableType<?>> getEmbeddables() {
                  return Collections.emptySet();
                }
              };
            }
            return mm;
          }
        };
      }

      /* Logs the data store properties at debug level. */
      protected void logProperties(Properties props) {
        TeneoServicesFactory.LOG.debug("TeneoServicesFactory properties: {}", props);
      }
    };
    dataStore.setDataStoreProperties(props);
    // The persistence unit name comes from the superclass, which was constructed from the same
    // props.
    dataStore.setName(getPersistenceUnitName());
    dataStore.setEPackages(packages);
    // Makes the data store use ObvefenContext in place of HbContext, so its EAttribute accessors
    // are the ones applied.
    dataStore.getExtensionManager().registerExtension(HbContext.class.getName(),
        ObvefenContext.class.getName());
  }

  /**
   * Sets Hibernate and Teneo settings only where they are absent, except hibernate.dialect, which
   * a non-null Dialect overwrites with its class name. Example: a dialect class named
   * OracleDialect, with no naming limit set, gets use_streams_for_binary true and
   * max_sql_name_length 30. A DB2 dialect gets a limit of 18.
   */
  private static Properties setDefaults(Properties props, Dialect dialect) {
    if (dialect != null) {
      props.setProperty("hibernate.dialect", dialect.getClass().getName());
    }
    if (props.getProperty("hibernate.globally_quoted_identifiers") == null) {
      props.setProperty("hibernate.globally_quoted_identifiers", Boolean.TRUE.toString());
    }
    if (props.getProperty("teneo.mapping.always_version") == null) {
      props.setProperty("teneo.mapping.always_version", Boolean.FALSE.toString());
    }
    if (props.getProperty("teneo.mapping.also_map_as_class") == null) {
      props.setProperty("teneo.mapping.also_map_as_class", Boolean.FALSE.toString());
    }
    if (props.getProperty("teneo.mapping.set_proxy") == null) {
      props.setProperty("teneo.mapping.set_proxy", Boolean.TRUE.toString());
    }
    if (props.getProperty("teneo.mapping.join_table_for_non_contained_associations") == null) {
      props.setProperty("teneo.mapping.join_table_for_non_contained_associations", Boolean.FALSE.toString());
    }
    if(props.getProperty("teneo.mapping.disable_econtainer") == null) {
    	props.setProperty("teneo.mapping.disable_econtainer", Boolean.TRUE.toString());
    }
    if(props.getProperty("teneo.naming.idbag_id_column_name") == null) {
    	// The backquotes make Hibernate quote this column name in generated SQL.
    	props.setProperty("teneo.naming.idbag_id_column_name", "`id`");
    }
    if (props.getProperty("hibernate.dialect") != null && 
    		props.getProperty("hibernate.dialect").contains("Oracle")) {
    	if (props.getProperty("hibernate.jdbc.use_streams_for_binary") == null) {
	    	LOG.info("This is Oracle db, so forcing hibernate.jdbc.use_streams_for_binary to true ...");
	    	props.setProperty("hibernate.jdbc.use_streams_for_binary", Boolean.TRUE.toString());
        }
    	if(props.getProperty("teneo.naming.max_sql_name_length") == null) {
            LOG.info("This is Oracle db, so forcing teneo.naming.max_sql_name_length to 30 chars ...");
            props.setProperty("teneo.naming.max_sql_name_length", String.valueOf(30));
    	} 
    }
    // Runs after the Oracle block; if a dialect name matched both checks, the 30 set there would
    // stay, because this branch only fills a missing value.
    if (props.getProperty("hibernate.dialect") != null && 
            props.getProperty("hibernate.dialect").contains("DB2")) {
            if (props.getProperty("teneo.naming.max_sql_name_length") == null) {
                LOG.info("This is DB2, Forcing teneo.naming.max_sql_name_length to 18 chars...");
                props.setProperty("teneo.naming.max_sql_name_length", String.valueOf(18));
            }
        }
    return props;
  }

  @Override
  public EntityManagerFactory getEntityManagerFactory() {
    // Double-checked locking: initialize runs at most once even when first calls arrive
    // concurrently, and later calls skip the lock entirely.
    if (!initialized) {
        synchronized (this) {
        	if (!initialized) {
            	dataStore.initialize();
            	initialized = true;
        	}
        }
    }
    return dataStore.getEntityManagerFactory();
  }

  /**
   * Returns the store whether or not it has been initialized; call getEntityManagerFactory first
   * when an initialized store is required.
   */
  public HbEntityDataStore getDataStore() {
    return dataStore;
  }

  /**
   * Context whose EAttribute accessors look up the attribute's getter method by reflection.
   */
  public static class ObvefenContext extends HbContext {

    /**
     * Registered in the constructor in place of HbContext, so every EAttribute accessor Teneo
     * creates comes from here.
     */
    public PropertyAccessor createEAttributeAccessor(EAttribute eAttribute) {
      return new EAttributePropertyHandler(eAttribute) {
        private Method idMethod;

        {
          try {
            final Class<?> cls = getEAttribute().getContainerClass();
            // For an attribute called name this yields getName; upper-casing the whole name and
            // taking its first character is the same as upper-casing only that character.
            final String idMethodName = "get"
                + getEAttribute().getName().toUpperCase().charAt(0)
                + getEAttribute().getName().substring(1);

            // getMethod finds only public methods, here with no arguments, so a missing,
            // non-public or is-prefixed getter leaves idMethod null and getMethodName then returns
            // null.
            idMethod = cls.getMethod(idMethodName);
          } catch (NoSuchMethodException e) {
            // ignore
          }
        }

        public Method getMethod() {
          return idMethod;
        }

        public String getMethodName() {
          return idMethod != null ? idMethod.getName() : null;
        }
      };
    }
  }
}
