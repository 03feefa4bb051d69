package com.obvefen.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The HTTP client the server uses for outgoing calls, and the per-request context of those calls.
 * <p>
 * Static part: one pooled client built by {@link #initialize} (timeouts, pool sizes), with the
 * global credentials of /WEB-INF/httpclient-auth.properties; the internal base URL
 * (obvefen.internal.baseurl) that calls to the server itself go to.
 * <p>
 * Per thread ({@link #get()}/{@link #set}, set by ApplicationContainer for each request): the
 * protocol, host and port the request came in on, its cookies (sent along on internal calls so
 * that they run as the same user) and a tenant specific client (LoadTenantFilter).
 */
public class HttpClientHolder {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpClientHolder.class);

    private static final ThreadLocal<HttpClientHolder> CURRENT = new ThreadLocal<HttpClientHolder>();

    private static PoolingHttpClientConnectionManager connectionManager;
    private static CloseableHttpClient httpClient;
    private static RequestConfig requestConfig = RequestConfig.DEFAULT;
    private static CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
    private static List<Map<String, Object>> globalCredentials = Collections.emptyList();
    private static URL internalBaseUrl;

    private String protocol;
    private String localHost;
    private Integer localPort;
    private Cookie[] cookies;
    private CloseableHttpClient specificHttpClient;

    public HttpClientHolder() {
    }

    /** @return the holder of the current thread, or null outside a request. */
    public static HttpClientHolder get() {
        return CURRENT.get();
    }

    /**
     * Makes holder the current thread's (null clears it).
     *
     * @return holder
     */
    public static HttpClientHolder set(HttpClientHolder holder) {
        if (holder == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(holder);
        }
        return holder;
    }

    /**
     * Builds the shared client.
     *
     * @param connectionTimeout
     *            ms to connect.
     * @param socketTimeout
     *            ms to wait for data.
     * @param maxTotal
     *            pooled connections in all.
     * @param maxPerHost
     *            pooled connections per route.
     * @param acceptSelfSignedCertificates
     *            obvefen.certificate.signature: also trust self-signed server certificates.
     */
    public static synchronized void initialize(Integer connectionTimeout, Integer socketTimeout, Integer maxTotal,
            Integer maxPerHost, Boolean acceptSelfSignedCertificates) {
        RegistryBuilder<ConnectionSocketFactory> rb = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory());
        if (Boolean.TRUE.equals(acceptSelfSignedCertificates)) {
            try {
                rb.register("https", new SSLConnectionSocketFactory(
                        SSLContexts.custom().loadTrustMaterial(null, new TrustSelfSignedStrategy()).build()));
            } catch (GeneralSecurityException e) {
                LOGGER.warn("Could not accept self-signed certificates; using the default trust", e);
                rb.register("https", SSLConnectionSocketFactory.getSocketFactory());
            }
        } else {
            rb.register("https", SSLConnectionSocketFactory.getSocketFactory());
        }
        Registry<ConnectionSocketFactory> registry = rb.build();
        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(registry);
        if (maxTotal != null) {
            cm.setMaxTotal(maxTotal);
        }
        if (maxPerHost != null) {
            cm.setDefaultMaxPerRoute(maxPerHost);
        }
        RequestConfig.Builder rcb = RequestConfig.custom();
        if (connectionTimeout != null) {
            rcb.setConnectTimeout(connectionTimeout).setConnectionRequestTimeout(connectionTimeout);
        }
        if (socketTimeout != null) {
            rcb.setSocketTimeout(socketTimeout);
        }
        requestConfig = rcb.build();
        PoolingHttpClientConnectionManager old = connectionManager;
        connectionManager = cm;
        httpClient = HttpClients.custom().setConnectionManager(cm).setDefaultRequestConfig(requestConfig)
                .setDefaultCredentialsProvider(credentialsProvider).build();
        if (old != null) {
            old.shutdown();
        }
    }

    /** @return the pool of the shared client, or null before initialize. */
    public static PoolingHttpClientConnectionManager getHttpConnectionMgr() {
        return connectionManager;
    }

    /**
     * @return the current thread's tenant client when set, else the shared client (built with
     *         defaults if initialize was not called).
     */
    public static CloseableHttpClient getHttpClient() {
        HttpClientHolder h = CURRENT.get();
        if (h != null && h.specificHttpClient != null) {
            return h.specificHttpClient;
        }
        synchronized (HttpClientHolder.class) {
            if (httpClient == null) {
                initialize(30000, 30000, 20, 2, Boolean.FALSE);
            }
            return httpClient;
        }
    }

    /**
     * Reads the global credentials: properties &lt;n&gt;.host, &lt;n&gt;.port, &lt;n&gt;.realm,
     * &lt;n&gt;.scheme, &lt;n&gt;.userName, &lt;n&gt;.password, &lt;n&gt;.domain for n = 1, 2, ...
     * (a missing host, port, realm or scheme means any). A domain makes NTLM credentials. A null
     * stream clears them.
     */
    public static synchronized void setGlobalCredentials(InputStream is) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        CredentialsProvider cp = new BasicCredentialsProvider();
        if (is != null) {
            Properties p = new Properties();
            try (InputStream in = is) {
                p.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                LOGGER.warn("Could not read the global credentials; none are used", e);
            }
            TreeSet<Integer> indexes = new TreeSet<Integer>();
            for (String key : p.stringPropertyNames()) {
                int dot = key.indexOf('.');
                if (dot > 0) {
                    try {
                        indexes.add(Integer.valueOf(key.substring(0, dot)));
                    } catch (NumberFormatException e) {
                        LOGGER.warn("Ignoring credentials property {}", key);
                    }
                }
            }
            for (Integer n : indexes) {
                String userName = p.getProperty(n + ".userName");
                if (userName == null) {
                    LOGGER.warn("Ignoring credentials {}: no userName", n);
                    continue;
                }
                Map<String, Object> c = new HashMap<String, Object>();
                c.put("userName", userName);
                c.put("password", p.getProperty(n + ".password"));
                c.put("host", p.getProperty(n + ".host"));
                c.put("domain", p.getProperty(n + ".domain"));
                String port = p.getProperty(n + ".port");
                try {
                    c.put("port", port != null && port.trim().length() > 0 ? Integer.valueOf(port.trim()) : null);
                } catch (NumberFormatException e) {
                    LOGGER.warn("Ignoring credentials {}: bad port", n);
                    continue;
                }
                c.put("realm", p.getProperty(n + ".realm"));
                c.put("scheme", p.getProperty(n + ".scheme"));
                list.add(c);
                AuthScope scope = new AuthScope((String) c.get("host"),
                        c.get("port") != null ? (Integer) c.get("port") : AuthScope.ANY_PORT, (String) c.get("realm"),
                        (String) c.get("scheme"));
                if (c.get("domain") != null) {
                    cp.setCredentials(scope, new NTCredentials(userName, (String) c.get("password"),
                            null, (String) c.get("domain")));
                } else {
                    cp.setCredentials(scope, new UsernamePasswordCredentials(userName, (String) c.get("password")));
                }
            }
        }
        globalCredentials = Collections.unmodifiableList(list);
        credentialsProvider = cp;
        if (connectionManager != null) {
            httpClient = HttpClients.custom().setConnectionManager(connectionManager)
                    .setDefaultRequestConfig(requestConfig).setDefaultCredentialsProvider(cp).build();
        }
    }

    /**
     * @return the global credentials, each a map with userName, password, host, domain, port
     *         (Integer), realm and scheme.
     */
    public static List<Map<String, Object>> getGlobalCredentials() {
        return globalCredentials;
    }

    public static void setInternalBaseUrl(URL url) {
        internalBaseUrl = url;
    }

    public static URL getInternalBaseUrl() {
        return internalBaseUrl;
    }

    /**
     * Points a URL of this server at the address the server reaches itself on: the internal base
     * URL when set, else the protocol, host and port of the current request. A relative URL
     * ("/obvefen/...") gets that address; an absolute one has its scheme and authority replaced.
     * Without either address the URL is returned unchanged.
     */
    public static String rewriteObvefenUrl(String url) {
        if (url == null) {
            return null;
        }
        String base = null;
        if (internalBaseUrl != null) {
            base = internalBaseUrl.getProtocol() + "://" + internalBaseUrl.getAuthority();
        } else {
            HttpClientHolder h = CURRENT.get();
            if (h != null && h.protocol != null && h.localHost != null) {
                base = h.protocol + "://" + h.localHost + (h.localPort != null && h.localPort > 0 ? ":" + h.localPort : "");
            }
        }
        if (base == null) {
            return url;
        }
        if (url.startsWith("/")) {
            return base + url;
        }
        try {
            URI u = new URI(url);
            if (u.getRawAuthority() == null) {
                return url;
            }
            StringBuilder sb = new StringBuilder(base);
            sb.append(u.getRawPath() != null ? u.getRawPath() : "");
            if (u.getRawQuery() != null) {
                sb.append('?').append(u.getRawQuery());
            }
            if (u.getRawFragment() != null) {
                sb.append('#').append(u.getRawFragment());
            }
            return sb.toString();
        } catch (URISyntaxException e) {
            return url;
        }
    }

    // ---- per request ----

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setLocalHost(String localHost) {
        this.localHost = localHost;
    }

    public void setLocalPort(Integer localPort) {
        this.localPort = localPort;
    }

    public void setCookies(Cookie[] cookies) {
        this.cookies = cookies;
    }

    public CloseableHttpClient getSpecificHttpClient() {
        return specificHttpClient;
    }

    public void setSpecificHttpClient(CloseableHttpClient client) {
        this.specificHttpClient = client;
    }

    public HttpGet httpGet(String uri) {
        return httpGet(uri, false, null);
    }

    public HttpGet httpGet(String uri, boolean internal) {
        return httpGet(uri, internal, null);
    }

    /**
     * @param internal
     *            the URI is one of this server: it is rewritten with {@link #rewriteObvefenUrl}
     *            and the request's cookies are sent.
     * @param headers
     *            extra headers, may be null.
     */
    public HttpGet httpGet(String uri, boolean internal, Map<String, String> headers) {
        return prepare(new HttpGet(target(uri, internal)), internal, headers);
    }

    public HttpDelete httpDelete(String uri, boolean internal, Map<String, String> headers) {
        return prepare(new HttpDelete(target(uri, internal)), internal, headers);
    }

    public HttpPost httpPost(String uri) {
        return httpPost(uri, false, null);
    }

    public HttpPost httpPost(String uri, boolean internal, Map<String, String> headers) {
        return prepare(new HttpPost(target(uri, internal)), internal, headers);
    }

    /**
     * A POST with a body.
     *
     * @param json
     *            true for an application/json body, false for text/plain; UTF-8 either way.
     */
    public HttpPost httpPost(String uri, boolean internal, String payload, Map<String, String> headers, boolean json) {
        return withBody(httpPost(uri, internal, headers), payload, json);
    }

    public HttpPut httpPut(String uri) {
        return httpPut(uri, false, null);
    }

    public HttpPut httpPut(String uri, boolean internal, Map<String, String> headers) {
        return prepare(new HttpPut(target(uri, internal)), internal, headers);
    }

    /** A PUT with a body; see {@link #httpPost(String, boolean, String, Map, boolean)}. */
    public HttpPut httpPut(String uri, boolean internal, String payload, Map<String, String> headers, boolean json) {
        return withBody(httpPut(uri, internal, headers), payload, json);
    }

    private static <T extends HttpEntityEnclosingRequestBase> T withBody(T request, String payload, boolean json) {
        if (payload != null) {
            request.setEntity(new StringEntity(payload,
                    json ? ContentType.APPLICATION_JSON : ContentType.create("text/plain", StandardCharsets.UTF_8)));
        }
        return request;
    }

    private static String target(String uri, boolean internal) {
        return internal ? rewriteObvefenUrl(uri) : uri;
    }

    private <T extends HttpRequestBase> T prepare(T request, boolean internal, Map<String, String> headers) {
        request.setConfig(requestConfig);
        if (internal && cookies != null && cookies.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (Cookie c : cookies) {
                if (sb.length() > 0) {
                    sb.append("; ");
                }
                sb.append(c.getName()).append('=').append(c.getValue());
            }
            request.setHeader("Cookie", sb.toString());
        }
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    request.setHeader(e.getKey(), e.getValue());
                }
            }
        }
        return request;
    }
}
