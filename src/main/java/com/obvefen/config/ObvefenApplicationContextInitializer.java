package com.obvefen.config;

import com.galranex.util.MDCUtil;
import com.galranex.util.SystemUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.web.context.ConfigurableWebApplicationContext;

/**
 * Sets up the environment's property sources before the context is
 * refreshed, in order of precedence:
 *
 * 1. System properties
 * 2. ${obvefen.config}
 * 3. file:///${catalina.base}/conf/obvefen-config.properties
 * 4. file:obvefen-config.properties
 * 5. /WEB-INF/obvefen-config.properties
 */
public class ObvefenApplicationContextInitializer implements ApplicationContextInitializer<ConfigurableWebApplicationContext>
{
    private static final Logger logger = LoggerFactory.getLogger(ObvefenApplicationContextInitializer.class);

    /**
     * Prints names in sorted order. A name containing "password" in any case, such as
     * "db.Password", has its value masked.
     */
    public static void logEnvironment( ConfigurableEnvironment env ) {
        Collection<String> names = ConfigUtil.environmentPropertyNames(env, true);
        for (String name : names) {
            if ( name.toLowerCase().contains("password") )
                logger.info("PROPERTY: {}={}", name, "<hidden>");
            else
                logger.info("PROPERTY: {}={}", name, env.getProperty(name));
        }
    }

    @Override
	public void initialize(ConfigurableWebApplicationContext applicationContext)
	{
        ConfigurableEnvironment env = applicationContext.getEnvironment();
        // Unresolved nested ${...} are left as text instead of failing the lookup.
        env.setIgnoreUnresolvableNestedPlaceholders( true );

        // Drop the JNDI property source.
        env.getPropertySources().remove( "jndiProperties" );

        // Add our property files; each one added takes precedence over the previous ones.
        ConfigUtil.addPropertySourceFirst(applicationContext, "/WEB-INF/obvefen-config.properties");
        // Call order sets precedence. Each addFirst lands ahead of the previous one, so
        // ${obvefen.config} added last ranks highest among the files.
        ConfigUtil.addPropertySourceFirst(applicationContext, "file:obvefen-config.properties");

        ConfigUtil.addPropertySourceFirst(
                applicationContext, "file:///${catalina.base}/conf/obvefen-config.properties");

        // If obvefen.config is unset, this location stays an unread placeholder and adds no source.
        ConfigUtil.addPropertySourceFirst(applicationContext, "${obvefen.config}");

        // Move System properties to the first precedence.
        PropertySource<?> systemProperties = env.getPropertySources().remove("systemProperties");
        // This runs after the files are added so that system properties outrank all of them.
        env.getPropertySources().addFirst(systemProperties);

        // Resolves variables like ${mdc.name}
        env.getPropertySources().addLast(new PropertySource<Object>("loggingMDC") {
            @Override
            public Object getProperty(String name) {
                if (name != null && name.startsWith("mdc.")) {
                    return MDCUtil.get(name.substring("mdc.".length()));
                }
                return null;
            }
        });

        // default properties with the lowest precedence
        initializeObvefenVersion(applicationContext);

        // disable EMF's reference clearing queue
        try {
            System.setProperty("org.eclipse.emf.common.util.ReferenceClearingQueue", Boolean.FALSE.toString());
         } catch (Exception ex) {
             logger.warn("Could not disable EMF ReferenceClearingQueue. Ignoring ...", ex);
         }

        // These are read only after all sources are in place. If unset, standalone defaults to
        // true and development to false.
        SystemUtil.setStandalone(env.getProperty("obvefen.standalone", Boolean.class, true));
        SystemUtil.setDevelopment(env.getProperty("obvefen.development", Boolean.class, false));

        // log the resulting properties
        logEnvironment(env);
    }

  /**
   * "obvefenDefaults" is added at the lowest precedence, so its value applies only when no other
   * source sets obvefen.liquibase.include. The check is case-sensitive: "FALSE" or "True" does not
   * select the SaaS changelog.
   */
  private void initializeObvefenVersion(ConfigurableWebApplicationContext applicationContext) {
      ConfigurableEnvironment env = applicationContext.getEnvironment();
      Properties props = new Properties();
      String st = env.getProperty("obvefen.liquibase.include");

      // use the SaaS changelog only for a non-standalone development setup
      if ("false".equals(env.getProperty("obvefen.standalone")) &&
              "true".equals(env.getProperty("obvefen.development"))) {
          props.setProperty("obvefen.liquibase.include", "classpath:com/obvefen/sql-saas/db_changelog.xml");
      }
      PropertiesPropertySource propSource = new  PropertiesPropertySource("obvefenDefaults", props);
      env.getPropertySources().addLast(propSource);
  }
  private String getRevisionFromWar(ConfigurableWebApplicationContext applicationContext) {
      String revision = null;

      ServletContext servletContext = applicationContext.getServletContext();
      Set<String> paths = servletContext.getResourcePaths("/");
      Iterator<String> pathIter = paths.iterator();
      while (pathIter.hasNext()) {
          String path = pathIter.next();
          if (!path.startsWith("/css-") || !path.endsWith("/"))
              continue;
          String p[] = path.split("[-/]");
          if (p.length > 1) {
              revision = p[2];
              break;
          }
      }

      return revision;
  }
}
