/*
 * Starts the forms application in one of two ways: as a standalone process through main, which
 * activates the embedded profile, or inside an external servlet container through
 * SpringBootServletInitializer. Both ways go through configure, so they share the same sources,
 * config name and context initializer. For the embedded Tomcat, servletContainer builds a factory
 * that mounts the application under /obvefen, parses cookies with the legacy processor, and
 * applies the proxy and security settings held in the four injected fields to the main connector.
 * When an internal base URL is configured, a second connector bound to that URL's host and port is
 * added with the same proxy settings.
 */
package com.obvefen;

import com.obvefen.config.ApplicationConfiguration;
import com.obvefen.config.ObvefenApplicationContextInitializer;

import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.coyote.AbstractProtocol;
import org.apache.coyote.http11.Http11NioProtocol;
import org.apache.tomcat.util.http.LegacyCookieProcessor;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.Banner;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.embedded.tomcat.TomcatConnectorCustomizer;
import org.springframework.boot.context.embedded.tomcat.TomcatContextCustomizer;
import org.springframework.boot.context.embedded.tomcat.TomcatEmbeddedServletContainer;
import org.springframework.boot.context.embedded.tomcat.TomcatEmbeddedServletContainerFactory;
import org.springframework.boot.web.support.SpringBootServletInitializer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.aspectj.EnableSpringConfigured;
import org.springframework.util.StringUtils;
import org.springframework.web.WebApplicationInitializer;

@EnableSpringConfigured
@SpringBootApplication(scanBasePackages = { "com.obvefen.health", "com.obvefen.metrics", "com.galranex.forms.ui.mvc" })
@Import(ApplicationConfiguration.class)
public class ObvefenApplication extends SpringBootServletInitializer implements WebApplicationInitializer {

    // Activated by main when the application runs standalone.
    public static final String EMBEDDED_PROFILE = "embedded";

    // The four fields below are shared by configureInternalConnector and configureProxySettings;
    // each defaults to an empty value, and those methods act on a field only when it is non-null
    // or, for the proxy name, has text.
    @Value("${obvefen.internal.baseurl:}")
    private URL internalBaseUrl;

    @Value("${server.secure:}")
    private Boolean serverSecure;

    @Value("${server.proxyPort:}")
    private Integer serverProxyPort;

    @Value("${server.proxyName:}")
    private String serverProxyName;

    private final static class EmbeddedServletContainerFactory extends TomcatEmbeddedServletContainerFactory {

        /**
         * Re-entry guard: while it is set, a nested getDocumentRoot call, such as one reached from
         * getValidDocumentRoot if it calls back here, returns super's result without running the
         * fallback again.
         */
        boolean insideDocRoot = false;

        @Override
        protected TomcatEmbeddedServletContainer getTomcatEmbeddedServletContainer(Tomcat tomcat) {
            tomcat.enableNaming(); // to enable javax.naming.initialContext
            return super.getTomcatEmbeddedServletContainer(tomcat);
        }

        /**
         * Synchronized because insideDocRoot is plain instance state seen by every caller.
         */
        @Override
        public synchronized File getDocumentRoot() {
            File docRoot = super.getDocumentRoot();
            // Fallback order: super's root; otherwise getValidDocumentRoot's result only if it
            // holds WEB-INF; otherwise a war directory relative to the working directory;
            // otherwise getValidDocumentRoot's result as is, which may be null or lack WEB-INF.
            if (docRoot == null && !insideDocRoot) {
                insideDocRoot = true;
                try {
                    // Last resort for embedded environment
                    docRoot = getValidDocumentRoot();
                    if (docRoot != null && new File(docRoot, "WEB-INF").exists()) {
                        return docRoot;
                    }

                    File root = new File("war");
                    if (root.exists() && root.isDirectory()) {
                        return root.getAbsoluteFile();
                    }
                } finally {
                    // Cleared in finally so an exception inside the fallback does not make later
                    // calls skip it.
                    insideDocRoot = false;
                }
            }
            return docRoot;
        }
    }

    /**
     * Runs the application in embedded mode.
     */
    public static void main(String[] args) {
        // Set as a system property before the builder runs, so devtools restart is off from the
        // first start.
        System.setProperty("spring.devtools.restart.enabled", "false");
        new ObvefenApplication().configure(new SpringApplicationBuilder().profiles(EMBEDDED_PROFILE))
            .build().run(args);
    }

    @Override
    protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
        application.bannerMode(Banner.Mode.CONSOLE);
        // Makes Spring Boot look for obvefen.properties or obvefen.yml instead of the default
        // application files.
        application.properties("spring.config.name:obvefen");
        application.sources(ObvefenApplication.class).initializers(new ObvefenApplicationContextInitializer());
        return application;
    }

    @Bean
    public EmbeddedServletContainerFactory servletContainer() throws UnknownHostException {
        final EmbeddedServletContainerFactory factory = new EmbeddedServletContainerFactory();
        factory.setContextPath("/obvefen");
        factory.addContextCustomizers(new TomcatContextCustomizer() {
            @Override
            public void customize(Context context) {
                // With this flag, cookie values containing '=' are kept whole rather than cut off
                // at that character.
                LegacyCookieProcessor cookieProcessor = new LegacyCookieProcessor();
                cookieProcessor.setAllowEqualsInValue(true);
                context.setCookieProcessor(cookieProcessor);
            }
        });
        factory.addConnectorCustomizers(new TomcatConnectorCustomizer() {
            public void customize(Connector connector) {
                // Reads the outer bean's injected fields, so the connector gets the values bound
                // when this configuration was created.
                ObvefenApplication.this.configureProxySettings(connector);
            }
        });
        configureInternalConnector(factory);
        return factory;
    }

    private void configureInternalConnector(TomcatEmbeddedServletContainerFactory f) throws UnknownHostException {
        if (this.internalBaseUrl != null) {
            // A URL without an explicit port reports -1 and falls back to its scheme's default: an
            // http URL gives 80, an https URL gives 443, and an explicit :8081 gives 8081.
            int internalPort = 0 > this.internalBaseUrl.getPort() ? this.internalBaseUrl.getDefaultPort() : this.internalBaseUrl.getPort();
            Connector connector = new Connector(Http11NioProtocol.class.getName());
            connector.setPort(internalPort);
            // Tomcat then binds the socket when the connector starts rather than when it is
            // initialized.
            connector.setProperty("bindOnInit", "false");
            connector.setScheme(this.internalBaseUrl.getProtocol());

            if (connector.getProtocolHandler() instanceof AbstractProtocol<?>) {
                @SuppressWarnings({ "unchecked", "rawtypes" })
                AbstractProtocol<Object> protocol = (AbstractProtocol<Object>) ((AbstractProtocol) connector.getProtocolHandler());
                // Listens only on the address the URL's host resolves to; an unresolvable host
                // throws UnknownHostException and fails creation of the servletContainer bean.
                protocol.setAddress(InetAddress.getByName(this.internalBaseUrl.getHost()));
            }
            // This runs after setScheme, so server.secure set to true replaces the scheme taken from the
            // internal URL.
            connector = configureProxySettings(connector);
            f.addAdditionalTomcatConnectors(connector);
        }
    }
    
    private Connector configureProxySettings(Connector connector) {
        // Any non-null value, true or false, is copied to secure, and the scheme becomes https when true.
        if (this.serverSecure != null) {
            connector.setSecure(this.serverSecure);
            if (this.serverSecure) {
                connector.setScheme("https");
            }
        }

        // A blank or whitespace-only name is ignored.
        if (StringUtils.hasText(this.serverProxyName)) {
            connector.setProxyName(this.serverProxyName);
        }

        if (this.serverProxyPort != null) {
            connector.setProxyPort(this.serverProxyPort);
        }
        return connector;
    }
}
