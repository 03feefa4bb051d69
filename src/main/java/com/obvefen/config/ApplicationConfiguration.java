/*
 * Wires the application's Spring context. Persistence consists of a Hibernate Dialect chosen from
 * configuration or the live database, a Teneo-built EntityManagerFactory, a JPA transaction
 * manager and a JDBC resource store registered with PersisterManager. Alongside it come a Quartz
 * scheduler holding the escalation job, a Liquibase schema update, the form, flow and rule
 * services, request- and session-scoped beans, and the servlets, filters, CORS rules, static
 * resource handling and metrics of the web layer. The Dialect bean comes back into the dialect
 * field and steers both the Quartz delegate choice and the Teneo factory. Start order is pinned
 * with @DependsOn: Version precedes applicationContainer, and Version plus Liquibase precede
 * obvefenContextListener.
 */
package com.obvefen.config;

import com.codahale.metrics.JmxReporter;
import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obvefen.billing.database.DBDialectResolver;
import com.obvefen.event.SubmissionChangeEventListener;
import com.obvefen.flows.service.EscalationAction;
import com.obvefen.flows.service.EscalationService;
import com.obvefen.forms.insight.batch.BatchConfiguration;
import com.obvefen.forms.insight.client.SolrClientConfig;
import com.obvefen.forms.insight.client.SubmissionDAO;
import com.obvefen.liquibase.LiquibaseBean;
import com.obvefen.liquibase.StatusServletLogFactory;
import com.obvefen.forms.pdf.PdfUtil;
import com.obvefen.forms.pdf.PdfUtilImpl;
import com.obvefen.metrics.InstanceMetrics;
import com.obvefen.security.LogoutHandler;
import com.obvefen.security.LogoutHandlerImpl;
import com.obvefen.security.Subject;
import com.obvefen.security.saml.SAMLConfiguration;
import com.obvefen.service.MailService;
import com.obvefen.tenant.TenantConfiguration;
import com.obvefen.util.Version;
import com.obvefen.xsd.util.SchemaServiceImpl;
import com.galranex.forms.core.FreemarkerServlet;
import com.galranex.forms.core.ImagesServlet;
import com.galranex.forms.core.SaxonServlet;
import com.galranex.forms.rule.dsl.RuleService;
import com.galranex.forms.service.FormsService;
import com.galranex.forms.servlet.ObvefenContextListener;
import com.galranex.forms.servlet.HeartbeatServlet;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.storage.PersisterURIHandler;
import com.galranex.forms.storage.ServletContextURIHandler;
import com.galranex.forms.storage.cache.HttpSessionStore;
import com.galranex.forms.storage.ispn.IspnConfiguration;
import com.galranex.forms.storage.jdbc.DatabasePersister;
import com.galranex.forms.storage.jdbc.JdbcResourceDAO;
import com.galranex.forms.storage.util.ArquivoURIHandler;
import com.galranex.forms.storage.util.PersisterCacheFactory;
import com.galranex.forms.submission.service.FlowSubmissionService;
import com.galranex.forms.submission.service.FormSubmissionService;
import com.galranex.forms.submission.service.RuleSubmissionService;
import com.galranex.forms.submission.service.TemplatesService;
import com.galranex.forms.submission.service.TeneoServicesFactory;
import com.galranex.forms.ui.filter.HttpCacheFilter;
import com.galranex.forms.ui.filter.InjectHeaderFilter;
import com.galranex.forms.ui.filter.LoginCounterFilter;
import com.galranex.forms.ui.filter.RequestLoggerFilter;
import com.galranex.forms.ui.filter.SetHeaderFilter;
import com.galranex.forms.ui.filter.SessionLogger;
import com.obvefen.tools.BPIServlet;
import com.obvefen.tools.GalleryServlet;
import com.galranex.forms.user.User;
import com.galranex.forms.util.RuleThreadPool;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.ConfigurationResource;
import com.galranex.forms.web.LoadCurrentUserFilter;
import com.galranex.forms.web.RootController;
import com.galranex.forms.web.SessionFormsListener;
import com.galranex.forms.web.SessionListener;
import com.galranex.forms.web.Users;
import com.galranex.forms.xsd.util.SchemaService;
import com.galranex.util.BaseUrlResolver;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import liquibase.integration.servlet.LiquibaseStatusServlet;

import org.hibernate.dialect.DB2Dialect;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.HSQLDialect;
import org.hibernate.dialect.Oracle8iDialect;
import org.hibernate.dialect.PostgreSQL81Dialect;
import org.hibernate.dialect.SQLServerDialect;
import org.hibernate.service.jdbc.dialect.internal.StandardDialectResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.orm.jpa.AbstractEntityManagerFactoryBean;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.vendor.HibernateJpaDialect;
import org.springframework.scheduling.quartz.JobDetailFactoryBean;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.request.RequestContextListener;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;
import org.springframework.web.filter.CorsFilter;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurationSupport;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

/**
 * The imported configurations are processed together with this one, so their beans live in the
 * same context and can be injected here.
 */
@Configuration
@EnableWebMvc
@Import({IspnConfiguration.class, SAMLConfiguration.class, SolrClientConfig.class, BatchConfiguration.class, OAuthConfiguration.class, TenantConfiguration.class})
public class ApplicationConfiguration extends WebMvcConfigurationSupport {

    // Environment keys. obvefen.version must be defined, and obvefen.revision may be left empty.
    public final static String PARAM_CACHE_CONFIG = "obvefen.metadata.cache-config";

    public final static String OBVEFEN_VERSION = "obvefen.version";
    public final static String OBVEFEN_REVISION = "obvefen.revision";
    public final static String OBVEFEN_REVISION_SUFFIX = "obvefen.revision-suffix";

    private static final Logger logger = LoggerFactory.getLogger(ApplicationConfiguration.class.getName());

    // Source of obvefen.development, hibernate.dialect, obvefen.liquibase.include and the
    // org.quartz., teneo. and hibernate. property groups.
    @Autowired
    ConfigurableEnvironment env;

    @Autowired
    private ResourceLoader resourceLoader;

    // The bean produced by databaseDialect; read by schedulerFactoryBean and teneoServicesFactory.
    @Autowired
    private Dialect dialect;

    // Adapts the EntityManagerFactory that TeneoServicesFactory builds into a Spring factory bean,
    // so the EntityManagerFactory injected into transactionManager is that one rather than one
    // Spring would build itself.
    @Bean
    public AbstractEntityManagerFactoryBean teneoEntityManagerFactory(final TeneoServicesFactory tsf) {
        return new AbstractEntityManagerFactoryBean() {
            @Override
            protected EntityManagerFactory createNativeEntityManagerFactory() throws PersistenceException {
                return tsf.getEntityManagerFactory();
            }
        };
    }

    @Bean
    public PlatformTransactionManager transactionManager(EntityManagerFactory entityManagerFactory, DataSource dataSource) {
        // Given the data source too, so plain JDBC code that gets connections through
        // DataSourceUtils joins the running JPA transaction; HibernateJpaDialect lets the manager
        // expose the Hibernate session's connection for that.
        JpaTransactionManager bean = new JpaTransactionManager(entityManagerFactory);
        bean.setDataSource(dataSource);
        bean.setJpaDialect(new HibernateJpaDialect());
        return bean;
    }

    @Bean
    public PersisterURIHandler getPersisterURIHandler() throws IOException {
        // Default handler in every environment; replaced below only in development mode.
        PersisterURIHandler uriHandler = new ServletContextURIHandler("obvefen");

        Resource dataRs = resourceLoader.getResource("/WEB-INF/data");
        if (dataRs != null) {
            logger.info("obvefen data folder: {}", dataRs.getFilename());
            // The file-based handler is used only when obvefen.development is exactly "true".
            // getFile() throws IOException if /WEB-INF/data is not a file-system directory.
            if ("true".equals(env.getProperty("obvefen.development"))) {
                uriHandler = new ArquivoURIHandler(null, "obvefen", dataRs.getFile().getAbsolutePath());
            }
        } else {
            logger.info("Could not get path to data folder ...");
        }
        return uriHandler;
    }

    @Bean
    public DatabasePersister databasePersister(PersisterCacheFactory cacheFactory, JdbcResourceDAO resourceDAO, PersisterURIHandler uriHandler) throws IOException {
        // The new persister is registered through PersisterManager.init, and init's return value
        // is cast back to DatabasePersister so it can be injected by that type.
        return (DatabasePersister) PersisterManager.init(new DatabasePersister(uriHandler, cacheFactory, resourceDAO));
    }

    @Bean
    public JobDetailFactoryBean escalationAction() {
        JobDetailFactoryBean bean = new JobDetailFactoryBean();
        bean.setJobClass(EscalationAction.class);
        // A durable job stays in the Quartz store even while no trigger refers to it.
        bean.setDurability(true);
        return bean;
    }

    @Bean
    public SchedulerFactoryBean schedulerFactoryBean(PlatformTransactionManager txMgr, DataSource dataSource) {
        // Environment entries under org.quartz.; passed to setQuartzProperties below, they
        // override the same keys read from quartz.properties.
        Properties props = ConfigUtil.environmentPropertiesStartingWith(env, "org.quartz.");
        SchedulerFactoryBean bean = new SchedulerFactoryBean();
        bean.setDataSource(dataSource);
        bean.setConfigLocation(new ClassPathResource("quartz.properties"));

        String DRIVER_DELEGATE_CLASS = "org.quartz.jobStore.driverDelegateClass";
        // An explicitly configured delegate always wins; the dialect only picks one when the key
        // is absent. The first matching instanceof check decides, and subclasses match too, so an
        // Oracle10g dialect takes the Oracle branch.
        if (!props.containsKey(DRIVER_DELEGATE_CLASS)) {
            // Pick the Quartz delegate matching the database dialect
            if (dialect instanceof HSQLDialect) {
                props.setProperty(DRIVER_DELEGATE_CLASS, "org.quartz.impl.jdbcjobstore.HSQLDBDelegate");
            } else if (dialect instanceof SQLServerDialect) {
                props.setProperty(DRIVER_DELEGATE_CLASS, "org.quartz.impl.jdbcjobstore.MSSQLDelegate");
            } else if (dialect instanceof Oracle8iDialect) {
                Class<?> weblogicBlob = null;
                try {
                    // Presence of this WebLogic driver class selects the WebLogic Oracle delegate;
                    // any failure to load it is swallowed and leaves weblogicBlob null, which
                    // gives the plain OracleDelegate.
                    weblogicBlob = Class.forName("weblogic.jdbc.vendor.oracle.OracleThinBlob");
                } catch (Exception ex) {
                }
                props.setProperty(DRIVER_DELEGATE_CLASS, weblogicBlob == null ? "org.quartz.impl.jdbcjobstore.oracle.OracleDelegate"
                        : "org.quartz.impl.jdbcjobstore.oracle.weblogic.WebLogicOracleDelegate");
            } else if (dialect instanceof PostgreSQL81Dialect) {
                props.setProperty(DRIVER_DELEGATE_CLASS, "org.quartz.impl.jdbcjobstore.PostgreSQLDelegate");
            } else if (dialect instanceof DB2Dialect) { // v8
                props.setProperty(DRIVER_DELEGATE_CLASS, "org.quartz.impl.jdbcjobstore.DB2v8Delegate");
            }
            if (props.containsKey(DRIVER_DELEGATE_CLASS)) {
                logger.info("Setting org.quartz.jobStore.driverDelegateClass property to '{}' ...", props.get(DRIVER_DELEGATE_CLASS));
            } else {
                // Dialects not listed above leave the key unset, so Quartz takes it from
                // quartz.properties or falls back to its own default.
                logger.info("No org.quartz.jobStore.driverDelegateClass property set ...");
            }
        }
        bean.setQuartzProperties(props);

        bean.setTransactionManager(txMgr);
        // Calling escalationAction() here goes through the @Configuration proxy, which returns the
        // container's single JobDetailFactoryBean, so the scheduler and escalationService work
        // with the same JobDetail.
        bean.setJobDetails(escalationAction().getObject());
        bean.setWaitForJobsToCompleteOnShutdown(true); // Hold till quartz jobs have completed
        return bean;
    }

    @Bean
    public EscalationService escalationService(SchedulerFactoryBean bean, DataSource dataSource) {
        // getObject() on the SchedulerFactoryBean yields the Scheduler it created.
        return new EscalationService(bean.getObject(), escalationAction().getObject(), dataSource);
    }

    // Chosen when a FormSubmissionService is injected by type and more than one candidate exists.
    @Primary
    @Bean
    public FormSubmissionService formSubmissionService() {
        return new FormSubmissionService();
    }

    @Bean
    public FlowSubmissionService flowSubmissionService() {
        return new FlowSubmissionService();
    }

    @Bean
    public TemplatesService templatesService() {
        return new TemplatesService();
    }

    @Bean
    public RuleSubmissionService ruleSubmissionService(FlowSubmissionService flowSubmissionService) {
        RuleSubmissionService bean = new RuleSubmissionService();
        // Linked to the flow service bean by setter rather than by constructor.
        bean.setFlowSubmissionService(flowSubmissionService);
        return bean;
    }

    @Bean
    public RuleService ruleService() {
        return new RuleService();
    }

    @Bean
    public PdfUtil pdfUtil() {
        return new PdfUtilImpl();
    }

    @Bean(destroyMethod = "close")
    public TeneoServicesFactory teneoServicesFactory(DataSource dataSource) {
        // Properties under the teneo. and hibernate. prefixes configure Teneo; the context calls
        // close on the factory at shutdown.
        Properties props = ConfigUtil.environmentPropertiesStartingWith(env, "teneo.", "hibernate.");
        return new TeneoServicesFactory(props, dataSource, dialect);
    }

    @Bean
    public JdbcResourceDAO jdbcResourceDAO(DataSource dataSource) throws IOException {
        // Resolves its dialect with DBDialectResolver on the data source, separately from the
        // Hibernate Dialect bean.
        return new JdbcResourceDAO(dataSource, DBDialectResolver.resolve(dataSource));
    }

    @Bean
    public BaseUrlResolver baseUrlResolver() {
        return new BaseUrlResolver() {
            @Override
            public String get(HttpServletRequest request) {
                // The base URL is what ApplicationContainer.generateUrl produces for an empty path
                // on the current request.
                return ApplicationContainer.generateUrl(request, "");
            }
        };
    }

    @Bean
    public LogoutHandler appLogoutHandler() {
        return new LogoutHandlerImpl();
    }

    // One instance per HTTP request; the class-based proxy lets singletons hold it, and each call
    // is routed to the current request's instance, which fails on a thread with no bound request.
    @Bean
    @Scope(value = WebApplicationContext.SCOPE_REQUEST, proxyMode = ScopedProxyMode.TARGET_CLASS)
    public SchemaService schemaService(HttpServletRequest req) {
        return new SchemaServiceImpl(req);
    }

    @Bean
    public FormsService formsService() {
        return new FormsService();
    }

    @Bean
    Users users() {
        // Exposes the existing Users singleton as a bean instead of creating a new instance.
        return Users.getInstance();
    }

    // Created on first use in each session from the auth.subject attribute and then kept for that
    // session, so a later change to the attribute is not seen through this bean.
    @Bean
    @Scope(value = WebApplicationContext.SCOPE_SESSION, proxyMode = ScopedProxyMode.TARGET_CLASS)
    public Subject currentSubject(HttpSession session) {
        return (Subject) session.getAttribute("auth.subject");
    }

    // Same per-session lifetime as currentSubject; the user is looked up through
    // LoadCurrentUserFilter.CurrentUser from the session and the Users bean.
    @Bean
    @Scope(value = WebApplicationContext.SCOPE_SESSION, proxyMode = ScopedProxyMode.TARGET_CLASS)
    public User currentUser(HttpSession session, Users users) {
        return LoadCurrentUserFilter.CurrentUser.getUser(session, users);
    }

    @Bean
    public ObjectMapper jsonMapper() {
        return new ObjectMapper();
    }

    @Bean
    public SubmissionChangeEventListener submissionChangeEventListener(SubmissionDAO submissionDAO, PlatformTransactionManager transactionManager, FormSubmissionService formSubmissionService) {
        return new SubmissionChangeEventListener(submissionDAO, transactionManager, formSubmissionService);
    }

    @Bean
    public RootController RootController() {
        return new RootController();
    }

    // The Version bean is created before the container is built.
    @Bean
    @DependsOn("obvefenVersion")
    public ApplicationContainer applicationContainer(ConfigurationResource configResource) {
        return new ApplicationContainer(configResource);
    }

    // An explicit hibernate.dialect class name is instantiated by reflection; otherwise
    // Hibernate's StandardDialectResolver inspects the JDBC metadata of one borrowed connection. A
    // name that cannot be loaded, instantiated or cast to Dialect fails this bean and with it the
    // startup.
    @Bean
    public Dialect databaseDialect(DataSource dataSource) throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException {
        String dialectName = env.getProperty("hibernate.dialect");

        if (dialectName != null) {
            return (Dialect) Class.forName(dialectName, true, getClass().getClassLoader()).newInstance();
        } else {
            // DataSourceUtils may return a transaction-bound connection; it is closed in finally
            // however the resolution ends.
            Connection cn = DataSourceUtils.getConnection(dataSource);
            try {
                return new StandardDialectResolver().resolveDialect(cn.getMetaData());
            } finally {
                JdbcUtils.closeConnection(cn);
            }
        }
    }

    @Bean
    public MailService mailService(ConfigurableEnvironment env, JavaMailSenderImpl mailSender) {
        return new MailService(env, mailSender);
    }

    // Brings the schema up to date (obvefen.liquibase.include) before the context listener and the
    // servlets touch the database; a failed update stops the start. Its log is shown by
    // liquibaseStatusServlet.
    @Bean(initMethod = "initialize")
    public LiquibaseBean liquibase(DataSource dataSource) {
        // Set on Liquibase's static, process-wide LogFactory before the bean initializes, so the
        // update's log is captured from its first message.
        liquibase.logging.LogFactory.setInstance(new StatusServletLogFactory());
        LiquibaseBean bean = new LiquibaseBean();
        bean.setDataSource(dataSource);
        // getRequiredProperty throws IllegalStateException when the key is missing, stopping
        // startup before any update runs.
        bean.setChangeLog(env.getRequiredProperty("obvefen.liquibase.include"));
        bean.setFailOnError(true);
        return bean;
    }

    @Bean
    public RequestContextListener requestContextListener() {
        return new RequestContextListener();
    }

    // The first name is the aspect that @EnableSpringConfigured registers, so any @Configurable
    // object created while the listener starts is already injected.
    @Bean
    @DependsOn({ "org.springframework.context.config.internalBeanConfigurerAspect", "obvefenVersion", "liquibase" })
    public ObvefenContextListener obvefenContextListener() {
        return new ObvefenContextListener();
    }

    @Bean
    public SessionLogger sessionLogger() {
        return new SessionLogger();
    }

    @Bean
    public SessionListener sessionListener() {
        return new SessionListener();
    }

    @Bean
    public HttpSessionStore httpSessionStore() {
        return new HttpSessionStore();
    }

    @Bean
    public SessionFormsListener sessionFormsListener() {
        return new SessionFormsListener();
    }

    @Bean
    public ServletRegistrationBean saxonServlet() {
        // Mappings are relative to the context path, so with the embedded /obvefen path a request
        // for /obvefen/views/page.xsl reaches this servlet.
        return new ServletRegistrationBean(new SaxonServlet(), "*.xsl");
    }

    @Bean
    public ServletRegistrationBean imagesServlet() {
        return new ServletRegistrationBean(new ImagesServlet(), "/images/*");
    }

    @Bean
    public ServletRegistrationBean FreemarkerServlet() {
        return new ServletRegistrationBean(new FreemarkerServlet(), "*.ftl");
    }

    @Bean
    public ServletRegistrationBean heartbeatServlet() {
        // Mapped to this exact path only; setHeaderFilter below covers it.
        return new ServletRegistrationBean(new HeartbeatServlet(), "/heartbeat");
    }

    @Bean
    public ServletRegistrationBean liquibaseStatusServlet() {
        return new ServletRegistrationBean(new LiquibaseStatusServlet(), "/liquibaseStatus");
    }

    @Bean
    public FilterRegistrationBean requestLoggerFilter() {
        FilterRegistrationBean bean = new FilterRegistrationBean(new RequestLoggerFilter());
        bean.addUrlPatterns("/web/*");
        return bean;
    }

    /** Static files of the web root (stylesheets, images) may be cached for a day. */
    @Bean
    public FilterRegistrationBean httpCacheFilter() {
        FilterRegistrationBean bean = new FilterRegistrationBean(new HttpCacheFilter());
        bean.setName("images-filter");
        // 86400 is 24 × 60 × 60, the one day in seconds that the Javadoc states.
        bean.addInitParameter("maxAge", "86400");
        bean.addUrlPatterns("/css/*");
        return bean;
    }

    /** The status pages are never cached. */
    @Bean
    public FilterRegistrationBean setHeaderFilter() {
        FilterRegistrationBean bean = new FilterRegistrationBean(new SetHeaderFilter());
        bean.setName("dontcache-filter");
        bean.addInitParameter("dontCache", "");
        bean.addUrlPatterns("/heartbeat", "/liquibaseStatus", "/checkconfig");
        return bean;
    }

    /** The access control headers of API requests. */
    @Bean
    public FilterRegistrationBean injectHeaderFilter() {
        FilterRegistrationBean bean = new FilterRegistrationBean(new InjectHeaderFilter());
        bean.setName("setAccessControlOriginFilter");
        bean.addInitParameter("Access-Control-Allow-Origin", "https://www.example.com");
        bean.addInitParameter("Access-Control-Allow-Credentials", "true");
        bean.addInitParameter("Access-Control-Allow-Methods", "OPTIONS,DELETE,GET,HEAD,POST,PUT,CONNECT");
        bean.addInitParameter("Access-Control-Allow-Headers", "Content-Type");
        bean.addInitParameter("Access-Control-Expose-Headers", "Obvefen-Submission-ID");
        // Only the API paths get these headers; cross-origin access to embedded forms and fonts is
        // handled by embedCorsFilter.
        bean.addUrlPatterns("/web/api/*");
        return bean;
    }

    /** API clients' sign-ins and sign-outs are counted per session. */
    @Bean
    public FilterRegistrationBean loginCounterFilter() {
        FilterRegistrationBean bean = new FilterRegistrationBean(new LoginCounterFilter());
        bean.addUrlPatterns("/web/*");
        return bean;
    }

    /** Sample acceptors of posted document sets (GET shows the page to post one). */
    @Bean
    public ServletRegistrationBean bpiServlet() {
        return new ServletRegistrationBean(new BPIServlet(), "/tools/bpi/*");
    }

    @Bean
    public ServletRegistrationBean galleryServlet() {
        return new ServletRegistrationBean(new GalleryServlet(), "/tools/gallery/*");
    }

    /**
     * A form embedded in a page of another site (EmbedFormRawResource: that page's scripts fetch
     * the form page, its state, control PUTs and the submit with the visitor's session, then the
     * thanks page) and the icon fonts of the embed's stylesheets: answered to the sites named in
     * obvefen.embed.origins (comma-separated; "*" any site; unset, none).
     */
    @Bean
    public FilterRegistrationBean embedCorsFilter(@Value("${obvefen.embed.origins:}") String origins) {
        CorsConfiguration forms = new CorsConfiguration();
        CorsConfiguration fonts = new CorsConfiguration();
        // Entries are trimmed and blank ones skipped, so "site-a, ,site-b" yields the two origins
        // site-a and site-b, and the empty default yields none.
        for (String origin : origins.split(",")) {
            if (origin.trim().length() > 0) {
                forms.addAllowedOrigin(origin.trim());
                fonts.addAllowedOrigin(origin.trim());
            }
        }
        forms.addAllowedMethod("GET");
        forms.addAllowedMethod("POST");
        // Credentials let the visitor's session cookie travel with the embedding page's requests;
        // fonts get neither credentials nor POST.
        forms.setAllowCredentials(true);
        fonts.addAllowedMethod("GET");
        UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
        // Patterns are matched against the full path inside the web application, so they begin at
        // /web whatever the servlet mapping.
        source.setAlwaysUseFullPath(true);
        // * matches one path segment and ** any remainder: /web/tn/t1/u/u1/app/a1/form/page
        // matches here, and the same path with flow/f1/ inserted before form matches the next
        // pattern.
        source.registerCorsConfiguration("/web/tn/*/u/*/app/*/form/**", forms);
        source.registerCorsConfiguration("/web/tn/*/u/*/app/*/flow/*/form/**", forms);
        source.registerCorsConfiguration("/web/tn/*/subject/*/thanksMessage", forms);
        source.registerCorsConfiguration("/web/thanksMessage", forms);
        source.registerCorsConfiguration("/font/**", fonts);
        source.registerCorsConfiguration("/fonts/**", fonts);
        // With no URL patterns the registration covers every path; a request whose path matches
        // none of the patterns above gets no CORS configuration and passes through unchanged.
        return new FilterRegistrationBean(new CorsFilter(source));
    }

    @Bean
    public WebMvcConfigurerAdapter webMvcAdapter(final InstanceMetrics metrics) {
        return new WebMvcConfigurerAdapter() {
            @Override
            public void addResourceHandlers(ResourceHandlerRegistry registry) {
                // Serves any path from the web root as a static resource. Resource handlers come
                // after mapped controllers.
                // The web libraries the build puts in META-INF/resources (pom.xml) come after it.
                registry.addResourceHandler("/**").addResourceLocations("/", "classpath:/META-INF/resources/");
            }

            @Override
            public void addInterceptors(InterceptorRegistry registry) {
                // Interceptor registration is handed over to InstanceMetrics.
                metrics.addInterceptors(registry);
            }
        };
    }

    @Bean
    public ConfigurationResource configResource() {
        return new ConfigurationResource();
    }

    @Bean
    public Version obvefenVersion(@Value("${" + OBVEFEN_VERSION + "}") String version, @Value("${" + OBVEFEN_REVISION + ":}") String revision) {
        return new Version(version, revision);

    }

    @Bean
    public MetricRegistry metricRegistry() {
        MetricRegistry registry = new MetricRegistry();
        // Stored statically on RuleThreadPool, so the rule threads record into the same registry
        // that jmxReporter publishes.
        RuleThreadPool.setMetricsRegistry(registry);
        return registry;
    }

    // Starts with the context and stops on shutdown, publishing every registry metric under the
    // "com.obvefen" JMX domain.
    @Bean(initMethod = "start", destroyMethod = "stop")
    public JmxReporter jmxReporter(MetricRegistry metricRegistry) {
        return JmxReporter.forRegistry(metricRegistry).inDomain("com.obvefen").build();
    }
}
