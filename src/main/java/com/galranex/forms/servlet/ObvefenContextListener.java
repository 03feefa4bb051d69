package com.galranex.forms.servlet;

import com.obvefen.config.ConfigUtil;
import com.obvefen.config.Configuration;
import com.obvefen.flows.service.EscalationService;
import com.obvefen.forms.database.UserDBUtil;
import com.obvefen.forms.insight.client.SubmissionDAO;
import com.obvefen.forms.pdf.PdfGenerator;
import com.obvefen.forms.pdf.PdfUtil;
import com.obvefen.forms.pdf.SnapshotFactory;
import com.obvefen.http.HttpClientHolder;
import com.obvefen.license.LicenseHolder;
import com.obvefen.security.SecurityManagerFactory;
import com.obvefen.security.oauth.DefaultOAuth2RestTemplate;
import com.obvefen.service.MailService;
import com.obvefen.util.lob.GridUtil;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.storage.Persister;
import com.galranex.forms.storage.adapter.LazyFlowTypeWrapperAdapter;
import com.galranex.forms.storage.adapter.LazyFormTypeWrapperAdapter;
import com.galranex.forms.storage.adapter.LazyUserAdapter;
import com.galranex.forms.storage.cache.CollectionManager;
import com.galranex.forms.storage.cache.HttpSessionCollection;
import com.galranex.forms.storage.jdbc.DatabasePersister;
import com.galranex.forms.submission.service.FlowSubmissionService;
import com.galranex.forms.submission.service.FormServicesFactory;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.submission.service.TemplatesService;
import com.galranex.forms.ui.util.HttpInvokerImpl;
import com.galranex.forms.ui.util.UiUtil;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.util.CacheUtil;
import com.galranex.forms.util.FormThreadPool;
import com.galranex.forms.util.HttpInvoker;
import com.galranex.forms.util.HttpInvokerFactory;
import com.galranex.forms.util.RuleObserver;
import com.galranex.forms.util.RuleThreadPool;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.ConfigurationResource;
import com.galranex.forms.web.Users;
import com.galranex.forms.xsd.util.XSDTraversor;
import com.galranex.util.FileUtil;
import com.galranex.util.SystemUtil;
import com.galranex.util.XMLCatalogAdapter;
import com.galranex.util._DataResolver;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.mail.Session;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.sql.DataSource;

import org.apache.commons.httpclient.HttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ResourceLoader;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.support.SpringBeanAutowiringSupport;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * A context listener.
 * <p>
 * Loads/unloads into context various resources used by obvefen. <br>
 * 
 * These objects may be accessed through the {@link Configuration} interface.
 * 
 */
@Deprecated
public class ObvefenContextListener implements ServletContextListener {
  /**
   * The logger is named under com.obvefen rather than this class's own package, so logging
   * configuration has to target that name.
   */
  private static final Logger LOG = LoggerFactory.getLogger("com.obvefen.forms.servlet.ObvefenContextListener");

  /**
   * Both statics are set during startup and cleared in contextDestroyed, so the static accessors
   * only work between those two events.
   */
  private static ServletContext servletContext;
  private static ConfigurableEnvironment environment;

  @Autowired
  private DataSource dataSource;

  @Autowired
  private ResourceLoader loader;

  @Autowired
  private TransactionTemplate transactionTemplate;

  @Autowired
  private ConfigurationResource configResource;

  /**
   * Gets a configuration parameter or a default
   * 
   * @param name - parameter name.
   * @param defaultValue - default value.
   * 
   * @return parameter value.
   * 
   */
  public static String getConfigParam(String name, String defaultValue) {
    String value = getEnvironment().getProperty(name);
    // An empty value counts as unset, so a property defined as blank still yields the default.
    if (value == null || value.length() == 0) {
      value = defaultValue;
    }
    return value;
  }

  /**
   * Return a java.util.Properties object of all
   * configuration params starting with or equal to specified 
   * string.
   * 
   */
  public static Properties getConfigParamsStartingWith(String prefix) {
    return ConfigUtil.environmentPropertiesStartingWith(environment, prefix);
  }

  /**
   * Get a bean from a spring application context.
   * 
   * @param <T> bean type
   * @param requiredType bean class
   * @return the bean
   */
  private static <T> T getBean(Class<T> requiredType) {
    // Spring's getRequiredWebApplicationContext throws IllegalStateException when no root
    // application context is registered on the servlet context.
    return WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext).getBean(requiredType);
  }

  /**
   * Get a bean from a spring application context.<br/>
   * 
   * @param <T> bean type
   * @param name bean name
   * @param requiredType bean class
   * @return the bean
   */
  private static <T> T getBean(String name, Class<T> requiredType) {
    return WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext).getBean(name, requiredType);
  }

  /**
   * Get the configurable environment.
   * 
   * @return the environment.
   */
  public static Environment getEnvironment() {
    return ObvefenContextListener.environment;
  }

  /**
   * Return the servlet context.
   * 
   * @return servlet context.
   */
  public static ServletContext getServletContext() {
    return servletContext;
  }

  /**
   * Check if we are in development mode.
   * 
   * @return development property.
   */
  public static boolean isDevelopment() {
    // Falls back to false when the property is absent.
    return environment.getProperty("obvefen.development", Boolean.class, false);
  }

  /**
   * Get mail session for this context.
   * 
   * @return the mail session.
   */
  public static Session getMailSession() {
    return getBean("mailSession", Session.class);
  }

  /**
   * Get mail service for this context.
   * 
   * @return mail service.
   */
  public static MailService getMailService() {
    return getBean("mailService", MailService.class);
  }

  /**
   * Get spring transaction template.
   * 
   * @return the transaction template.
   */
  public static TransactionTemplate getTransactionTemplate() {
    return getBean(TransactionTemplate.class);
  }

  /**
   * Gets the pdf util wrapper.
   * 
   * @return wrapper bean.
   */
  public static PdfUtil getPdfUtil() {
    return getBean(PdfUtil.class);
  }

  /**
   * Gets the escalation service.
   * 
   * @return service serving escalations for flows.
   */
  public static EscalationService getEscalationService() {
    return getBean(EscalationService.class);
  }

  /**
   * Gets the submission service.
   * 
   * @return submission service.
   */
  public static FormSubmissionService getFormSubmissionService() {
    return getBean("formSubmissionService", FormSubmissionService.class);
  }

  /**
   * Gets flow service.
   * 
   * @return flow service.
   */
  public static FlowSubmissionService getFlowSubmissionService() {
    return getBean("flowSubmissionService", FlowSubmissionService.class);
  }

  /**
   * Gets rule service.
   * 
   * @return rule service.
   */
  public static RuleObserver.RuleSubmissionServiceCallback getRuleSubmissionService() {
    return getBean(RuleObserver.RuleSubmissionServiceCallback.class);
  }

  /**
   * Gets templates service.
   * 
   * @return templates service.
   */
  public static TemplatesService getTemplatesService() {
    return getBean(TemplatesService.class);
  }

  /**
   * Gets services factory.
   * 
   * @return service factory.
   */
  public static FormServicesFactory getServicesFactory() {
    return getBean(FormServicesFactory.class);
  }

  /**
   * Gets forms service.
   * 
   * @return form service.
   */
  public static FormsService getFormsService() {
    return getBean(FormsService.class);
  }

  /**
   * Returns an instance of a SubmissionDAO.
   * 
   */
  public static SubmissionDAO getSubmissionDAO() {
    return getBean(SubmissionDAO.class);
  }

  /**
   * Returns the BOX spring bean instance.
   * 
   * @return boxRestTemplate
   */
  public static DefaultOAuth2RestTemplate getBoxRestTemplate() {
    return getBean("boxRestTemplate", DefaultOAuth2RestTemplate.class);
  }

  @Autowired
  public void setEnvironment(ConfigurableEnvironment env) {
    // This instance setter writes a static field, so the injection in contextInitialized is what
    // makes getEnvironment usable everywhere.
    environment = env;
  }

  @Override
  public void contextInitialized(ServletContextEvent ev) {
    // Must run first: it fills dataSource, loader, configResource and the static environment,
    // which everything below reads.
    SpringBeanAutowiringSupport.processInjectionBasedOnServletContext(this, ev.getServletContext());
    // wrap the context for access to Environment via Configuration.getValue which is used
    // throughout obvefen code
    servletContext = new ServletContextConfiguration(ev.getServletContext(), environment);
    // Checked failures are rethrown unchecked so the container aborts startup.
    try {
      init(servletContext);
    } catch (ServletException e) {
      throw new RuntimeException("Could not initialize context", e);
    } catch (IOException e) {
      throw new RuntimeException("Could not initialize context", e);
    }
    // create rule thread pool.
    RuleThreadPool.getInstance();
    // create form thread pool
    FormThreadPool.getInstance();
  }

  private void init(ServletContext context) throws ServletException, IOException {
	// Installed before any other setup step runs.
	CollectionManager.set(new HttpSessionCollection());

    // put an HttpClient object in context
    context.setAttribute(HttpClient.class.getName(), HttpClientHolder.getHttpClient());

    // This is null unless serialized lazy loading is enabled, and the adapters below receive that
    // null.
    Lock lock = getLazyLoadingLock();

    //create it, to automatically bind to thread, so any calls to ObjectFromLazyInitializer
    // will obtain/release this lock
    new LazyUserAdapter(lock);
    new LazyFormTypeWrapperAdapter(lock);
    new LazyFlowTypeWrapperAdapter(lock);

    
    // This folder and the uploads folder under it are deleted in contextDestroyed.
    File tmpFolder = FileUtil.getTempFile("tmp", "obvefen_");
    CacheUtil.setTempFolder(tmpFolder);
    File uploadsFolder = new File(tmpFolder, "uploads");
    // An absent size threshold is passed on as null.
    Utilities.setUploadFolder(uploadsFolder, environment.getProperty("obvefen.fileupload.sizeThreshold", Integer.class, null));
    GridUtil.setTempFolder(uploadsFolder);
    LOG.info("obvefen temp folder: {}", CacheUtil.getTempFolder());

    LOG.info("obvefen temp folder: {}", CacheUtil.getTempFolder());

    // Published through a static field, so this listener must run before code that reads it.
    ApplicationContainer.WEB_INF_PATH = loader.getResource("/WEB-INF").toString();
    LOG.info("WEB-INF folder: " + ApplicationContainer.WEB_INF_PATH);
    String hibernateDialect = environment.getProperty("hibernate.dialect", "");
    // This is a substring match, so any dialect name containing HSQL sets the flag.
    if (hibernateDialect.contains("HSQL")) {
      ApplicationContainer.usingHSQL = true;
    }

    UserDBUtil.setDataSource(dataSource);
    // register the currently configured security manager.
    Map<String, String> cfg = ConfigUtil.environmentMapStartingWith(environment, "obvefen.", "com.obvefen.");
    // Only properties with the obvefen. or com.obvefen. prefixes reach the security manager
    // configuration.
    SecurityManagerFactory.setConfig(cfg);

    LOG.info("Supported snapshot formats: " + SnapshotFactory.getSupportedFormats());

    // Logs the process working directory.
    LOG.info("The current path is: " + new File("").getAbsolutePath());

    try {
      String internalBaseUrl = environment.getProperty("obvefen.internal.baseurl");
      // An unset or empty value leaves the internal base URL untouched, while a malformed one
      // aborts startup.
      if (internalBaseUrl != null && internalBaseUrl.length() > 0) {
        HttpClientHolder.setInternalBaseUrl(new URL(internalBaseUrl));
      }
    } catch (MalformedURLException e) {
      throw new ServletException("Invalid obvefen.internal.baseurl parameter", e);
    }

    ApplicationContainer.initDocsUrls(context);

    // This flag and the field limit below come from servlet init parameters, not from the Spring
    // environment.
    String p = context.getInitParameter("obvefen.deprecated.submissions.view.enabled");
    if (p == null || p.length() == 0) {
      ApplicationContainer.DEPRECATED_SUBMISSIONS_VIEW_ENABLED = "false";
    } else {
      ApplicationContainer.DEPRECATED_SUBMISSIONS_VIEW_ENABLED = p;
    }

    p = context.getInitParameter("obvefen.max.searchable.fields");
    // If absent, the existing default is kept; a non-numeric value falls back to 10.
    if (p != null && p.length() > 0) {
      try {
        ApplicationContainer.MAX_SEARCHABLE_FIELDS = Integer.valueOf(p);
      } catch (NumberFormatException nfe) {
        // ignore and default to 10 max.
        ApplicationContainer.MAX_SEARCHABLE_FIELDS = 10;
      }
    }

    // The timeout is changed only when configured and must convert to a long.
    if (environment.getProperty("obvefen.rule.timeout") != null) {
      RuleObserver.setTimeout(environment.getProperty("obvefen.rule.timeout", Long.class));
    }
    RuleObserver.setLogLevel(environment.getProperty("obvefen.rule.debug", "false"));
    // This needs the Spring application context to be available already.
    RuleObserver.setRuleSubmissionService(getRuleSubmissionService());
    RuleObserver.setHttpInvokerFactory(new HttpInvokerFactory() {
      @Override
      public HttpInvoker create(RuleObserver.ControlRuleExecutor executor, XMLCatalogAdapter catalogAdapter) {
        return new HttpInvokerImpl(executor, catalogAdapter);
      }
    });

    // create the users now.
    new Users(getBean(DatabasePersister.class), SystemUtil.isStandalone());

    String s = environment.getProperty("obvefen.security.provider");
    if (s != null && s.length() > 0) {
      LicenseHolder.setRSAProviderName(s);
    }

    // A non-numeric depth or count makes Integer.valueOf throw NumberFormatException, which
    // escapes and stops startup.
    s = environment.getProperty("obvefen.schema.max.node.depth",(String)null);
    if (s != null) {
      XSDTraversor.setMaxNodeDepth(Integer.valueOf(s));
    }

    s = environment.getProperty("obvefen.schema.max.node.count",(String)null);
    if (s != null) {
      XSDTraversor.setMaxNodeCount(Integer.valueOf(s));
    }

    s = environment.getProperty("obvefen.rule.optimize-internal-get",(String)null);
    if (s != null) {
      // Any value other than a case-insensitive "true" turns the optimization off.
      HttpInvokerImpl.setOptimizeInternalGets(Boolean.valueOf(s));
    }

    // load print fonts.
    ApplicationContainer.initPrintFonts(context);

    // setup context dependent font paths.
    PdfGenerator.initializeFontFilePaths(context);

    // resolve _data names from obvefen._data.* environment properties
    new _DataResolver() {
      @Override
      public String resolve(String name) {
        // A obvefen._data.<name> property takes precedence, and the base resolver is used only when
        // it is unset.
        String value = environment.getProperty("obvefen._data." + name);
        if (value != null) {
          return value;
        }
        return super.resolve(name);
      }

      @Override
      public boolean canResolve(String name) {
        if (environment.getProperty("obvefen._data." + name) != null) {
          return true;
        }
        return super.canResolve(name);
      }
    };

    // Application and UI configuration are applied only when the stored configuration checks out;
    // otherwise startup finishes without them.
    if (configResource.isConfigOk()) {
      ApplicationContainer.configure(servletContext);
      UiUtil.configure(servletContext);
    }
  }

  private Lock getLazyLoadingLock() {
    // The match is exact and case-sensitive, so only "true" enables the shared lock.
    if ("true".equals(environment.getProperty("obvefen.serialize.lazy-loading"))) {
      return new ReentrantLock();
    }
    return null;
  }

  @Override
  public void contextDestroyed(ServletContextEvent ev) {
    ServletContext ctx = ev.getServletContext();
    // Removes the context attributes by their class names, so later lookups, for example by the
    // heartbeat servlet, find nothing.
    ctx.removeAttribute(HttpClient.class.getName());
    ctx.removeAttribute(Configuration.class.getName());
    ctx.removeAttribute(Persister.class.getName());

    // Each shutdown step has its own try, so a failure in one still lets the later steps run.
    // After an interrupt the flag is restored, and any later awaitTermination then throws at once
    // instead of waiting.
    try {
      if (RuleThreadPool.getInstance() != null) {
        LOG.info("Shutting down rule thread pool ... ");
        // shutdownNow interrupts running tasks, and the wait below is limited to 60 seconds.
        RuleThreadPool.getInstance().shutdownNow();
        if (!RuleThreadPool.getInstance().awaitTermination(60, TimeUnit.SECONDS)) {
          LOG.error("rule thread pool didn't shutdown!");
        }
      }
    } catch (InterruptedException e) {
      // reset the interrupted flag
      Thread.currentThread().interrupt();
    } catch (Throwable e) {
      LOG.warn("Could not shutdown rule thread pool", e);
    }

    try {
      if (FormThreadPool.getInstance() != null) {
        LOG.info("Shutting down form thread pool ... ");
        FormThreadPool.getInstance().shutdownNow();
        if (!FormThreadPool.getInstance().awaitTermination(60, TimeUnit.SECONDS)) {
          LOG.error("form thread pool didn't shutdown!");
        }
      }
    } catch (InterruptedException e) {
      // reset the interrupted flag
      Thread.currentThread().interrupt();
    } catch (Throwable e) {
      LOG.warn("Could not shutdown form thread pool", e);
    }

    try {
      if (HttpClientHolder.getHttpConnectionMgr() != null) {
        LOG.info("Shutting down HTTPClient connection manager ... ");
        HttpClientHolder.getHttpConnectionMgr().shutdown();
      }
    } catch (Throwable e) {
      LOG.warn("Could not shutdown HTTPClient connection manager", e);
    }

    try {
      if (CacheUtil.getTempFolder() != null && CacheUtil.getTempFolder().exists()) {
        LOG.info("Deleting obvefen temp folder: {}", CacheUtil.getTempFolder());
        // Deletes the whole temp tree, including uploads.
        FileUtil.deleteDirectory(CacheUtil.getTempFolder());
      }
    } catch (Throwable e) {
      LOG.warn("Could not remove obvefen temp folder: " + CacheUtil.getTempFolder(), e);
    }

    // Cleared so the static accessors no longer reach the stopped context.
    servletContext = null;
    environment = null;
  }
}
