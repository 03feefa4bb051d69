package com.galranex.forms.web;
import com.obvefen.forms.pdf.SnapshotFactory;
import com.obvefen.http.HttpClientHolder;
import com.obvefen.locale.ObvefenLocaleResolver;
import com.obvefen.security.service.LicenseMonitor;
import com.galranex.forms.core.DeployState;
import com.galranex.forms.core.Redirector;
import com.galranex.forms.core.ResourceContainer;
import com.galranex.forms.core.ResourceException;
import com.galranex.forms.rule.util.RuleValidator;
import com.galranex.forms.storage.Persister;
import com.galranex.forms.storage.PersisterManager;
import com.galranex.forms.storage.util.PersisterImpl;
import com.galranex.forms.submission.service.QueryParameters;
import com.galranex.forms.submission.util.IllegalSubmissionAccessException;
import com.galranex.forms.ui.util.ObvefenServletException;
import com.galranex.forms.ui.util.HttpInvokerImpl;
import com.galranex.forms.ui.util.UserAgents;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.user.User;
import com.galranex.forms.util.CacheUtil;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.util.RuleObserver;
import com.galranex.util.SystemUtil;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.annotation.PreDestroy;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping(path="/web")
public class ApplicationContainer extends ResourceContainer {
	public static final Logger LOGGER = LoggerFactory.getLogger("com.obvefen.forms.web.ApplicationContainer");

	private LicenseMonitor licenseMonitor;
	public static boolean usingHSQL = false;
	
	@Autowired
	private Environment environment;

	@RequestMapping(path = "/", method = RequestMethod.GET)
	protected String index() {
		return "redirect:/web/login";
	}

	@Override
	@RequestMapping(path = "/**", method = {RequestMethod.GET, RequestMethod.POST, RequestMethod.PUT, RequestMethod.DELETE})
	protected void service(HttpServletRequest rq, HttpServletResponse rs) throws ServletException, IOException {
		if (rq.getCharacterEncoding() == null) {
			rq.setCharacterEncoding("utf-8");
		}
		
		try {
			this.finishConfiguration(this.environment, rq, rs);

			rq.setAttribute("obvefen.standalone",isStandalone());
			rq.setAttribute("appcues.enabled", isAppCuesEnabled());

			String clearStylesheet = rq.getParameter("clear-stylesheet-cache");
			if (SystemUtil.isDevelopment() || (clearStylesheet != null && clearStylesheet.equals("yes"))) {
				Utilities.clearCache();
			}
			String clearStatic = rq.getParameter("clear-static-cache");
			if (SystemUtil.isDevelopment() || (clearStatic != null && clearStatic.equals("yes"))) {
				String staticCache = CacheUtil.getTempFile(CacheUtil.STATIC_CACHE_PATH_PREFIX).getAbsolutePath();
				CacheUtil.clearCache(staticCache);
			}
	
			String clearForms = rq.getParameter("clear-forms-cache");
			if (SystemUtil.isDevelopment() || (clearForms != null && clearForms.equals("yes"))) {
				String formsCache = CacheUtil.getTempFile(CacheUtil.FORMS_CACHE_PATH_PREFIX).getAbsolutePath();
				CacheUtil.clearCache(formsCache);
			}
			String clearLocales = rq.getParameter("clear-locales-cache");
			if (SystemUtil.isDevelopment()  || (clearLocales != null && clearLocales.equals("yes"))) {
				ObvefenLocaleResolver.clearCache();
			}

			String ruleDebug = rq.getParameter("rule-debug");
			if (ruleDebug != null && ruleDebug.length() > 0) {
				RuleObserver.setLogLevel(ruleDebug);
			}
			
			String ruleTimeout = rq.getParameter("rule-timeout");
			if (ruleTimeout != null && ruleTimeout.length() > 0) {
				RuleObserver.setTimeout(Long.parseLong(ruleTimeout));
			}
			
			String ruleValidationTimeout = rq.getParameter("rule-validation-timeout");
			if (ruleValidationTimeout != null && ruleValidationTimeout.length() > 0) {
				RuleValidator.setValidationTimeout(Long.parseLong(ruleValidationTimeout));
			}

			if (UserAgents.isPhone(null,rq)) {
				rq.setAttribute("obvefen.phone",true);
			}
			if (UserAgents.isTablet(null,rq)) {
				rq.setAttribute("obvefen.phone",true);
				rq.setAttribute("obvefen.tablet",true);
			}
			rq.setAttribute("obvefen.site.base.url", this.getContextParam("obvefen.site.base.url",""));
			rq.setAttribute("obvefen.page.title", this.getContextParam("obvefen.page.title",""));
			rq.setAttribute("obvefen.css.url", this.getContextParam("obvefen.css.url",""));
			rq.setAttribute("obvefen.home.url", this.getContextParam("obvefen.home.url",""));
			rq.setAttribute("obvefen.logo.url", this.getContextParam("obvefen.logo.url", ""));
			rq.setAttribute("obvefen.docs.url", this.getContextParam("obvefen.docs.url", ""));
			rq.setAttribute("obvefen.install.docs.url", this.getContextParam("obvefen.install.docs.url",""));
			rq.setAttribute("obvefen.upgrade.docs.url", this.getContextParam("obvefen.upgrade.docs.url",""));
			rq.setAttribute("obvefen.upgrade.trouble.shooting.docs.url", this.getContextParam("obvefen.upgrade.trouble.shooting.docs.url",""));
			rq.setAttribute("obvefen.help.url", this.getContextParam("obvefen.help.url", ""));
			rq.setAttribute("obvefen.product.name", this.getContextParam("obvefen.product.name", ""));
			rq.setAttribute("obvefen.copyright", this.getContextParam("obvefen.copyright", ""));
			rq.setAttribute("obvefen.license.url", this.getContextParam("obvefen.license.url", ""));
			rq.setAttribute("obvefen.downloads.menu", this.getContextParam("obvefen.downloads.menu", ""));
			rq.setAttribute("obvefen.templates.menu", this.getContextParam("obvefen.templates.menu", ""));
			rq.setAttribute("obvefen.contact.url", this.getContextParam("obvefen.contact.url", ""));
			rq.setAttribute("obvefen.contact.menu", this.getContextParam("obvefen.contact.menu", ""));
			rq.setAttribute("obvefen.contact.email", this.getContextParam("obvefen.contact.email", ""));
			rq.setAttribute("obvefen.version", this.getContextParam("obvefen.version", ""));
			rq.setAttribute("obvefen.revision", (getObvefenRevision() != null ? getObvefenRevision() : ""));
			rq.setAttribute("obvefen.oem.branding.class", this.getContextParam("obvefen.oem.branding.class", ""));
			rq.setAttribute("obvefen.designer.showPageBreaks", this.getContextParam("obvefen.designer.showPageBreaks", "false"));
			rq.setAttribute("obvefen.submission.maxresults",QueryParameters.getDefaultMaxResults());
			rq.setAttribute("obvefen.embedded.formviewer",this.getContextParam("obvefen.embedded.formviewer", Boolean.FALSE.toString().toLowerCase()));
			rq.setAttribute("obvefen.license.manager.url", this.getContextParam("obvefen.license.manager.url",""));
			rq.setAttribute("snapshotFormats",SnapshotFactory.getSupportedFormats());


			if (usingHSQL == true) {
				rq.setAttribute("usingHSQL", true);
			}

			URI extUri = getFormsServerExternalUrl();
			if (extUri != null) {
				rq.setAttribute("obvefen.forms.server.external.url",extUri.toString());
			}

			rq.setAttribute("css-url", getCssUrl(rq));
			rq.setAttribute("js-url", getJsUrl(rq));
			rq.setAttribute("wc-url", getWebComponentsUrl(rq));
			rq.setAttribute("images-url", getCssUrl(rq) + "/images");
			rq.setAttribute("obvefen.submission.disabled",getContextParam("obvefen.submission.disabled","false"));
			
			HttpClientHolder old = HttpClientHolder.get();
			HttpClientHolder h = old;
			if (h == null) {
				h =  HttpClientHolder.set(new HttpClientHolder());
				h.setProtocol(getProtocol(rq));
				h.setLocalHost(getHost(rq));
				h.setLocalPort(getPort(rq));
				this.setHttpClientCookies(rq);
			}

			HttpInvokerImpl.setCurrentRequest(rq);
			HttpInvokerImpl.setCurrentResponse(rs);
			Users.getInstance().reloadInvalidResources();
			try {
				super.service(rq, rs);
			} finally {
				HttpClientHolder.set(old);
				HttpInvokerImpl.setCurrentRequest(null);
				HttpInvokerImpl.setCurrentResponse(null);
			}
		} catch (ResourceException e) {
			if (isFormsClientRequest(rq)) {
				LOGGER.error("Application Error", e);
		        rs.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				e.printStackTrace(rs.getWriter());
				return;
			}
			if (!rs.isCommitted()) {
				this.sendError(rq, rs, e, e.getTitle());
			} else {
                LOGGER.error("Application Error", e);
            }
		} catch (Throwable e) {
			if (isFormsClientRequest(rq)) {
				LOGGER.error("Application Error", e);
		        rs.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				e.printStackTrace(rs.getWriter());
				return;
			}
			if (!rs.isCommitted()) {
				this.sendError(rq, rs, e, "Application Error");
			} else {
                LOGGER.error("Application Error", e);
            }
		} finally {
			Persister persister = PersisterManager.getPersister();
			((PersisterImpl) persister).assertNotInTransaction();
			if ("true".equals(rq.getParameter("invalidate")) && rq.getSession(false) != null) {
				rq.getSession(false).invalidate();
			}
		}
	}

	private boolean configured = false;

	private void finishConfiguration(Environment env, HttpServletRequest rq, HttpServletResponse rs) throws ServletException {
		if (!configured) {
			synchronized (ApplicationContainer.class) {
				if (!configured) {
					Persister persister = PersisterManager.getPersister();
		    		final HttpClientBuilder licClient = HttpClients.custom().setConnectionManager(HttpClientHolder.getHttpConnectionMgr());
					String proxyHost = getContextParam("obvefen.proxy.host");
					String proxyPort = getContextParam("obvefen.proxy.port");
					if (proxyHost != null && proxyHost.length() > 0) {
					    licClient.setProxy(new HttpHost(proxyHost, Integer.valueOf(proxyPort)));
					}
					String username = getContextParam("obvefen.proxy.username");
					CredentialsProvider provider = new BasicCredentialsProvider();
					if (username != null && username.length() > 0) {
						String password = getContextParam("obvefen.proxy.password");
			            AuthScope authScope = new AuthScope(AuthScope.ANY_HOST, -1);
			            
			            boolean ntlm = "true".equals(getContextParam("obvefen.proxy.ntlm","false"));
			            Credentials creds = null;
			            if (ntlm) {
				            String domain = null;
				            if (username.indexOf('\\') > -1) {
				               	domain = username.substring(0,username.indexOf('\\'));
				               	username = username.substring(username.indexOf('\\')+1);
				            }
			            	creds = new NTCredentials(username,password,rq.getServerName(),domain);
							LOGGER.info("HTTP Client proxy is enabled and using NTLM authentication: "+domain+'\\'+username+'@'+proxyHost+ ':' + proxyPort + " (this host: "+rq.getServerName()+")");
			            } else {
							LOGGER.info("HTTP Client proxy is enabled: "+ username + '@'+ proxyHost+ ':' + proxyPort );
							creds = new UsernamePasswordCredentials(username, password);
			            }
			            provider.setCredentials(authScope, creds);
			            licClient.setDefaultCredentialsProvider(provider);
			        }
					LicenseMonitor.setP_LIC("Yes".equals(getContextParam("obvefen.security.p_lic","false")));
					initLicensing(env, licClient.build(), persister);
			        String defaultDeployState = getContextParam("obvefen.default.deploy.state");
			        if (defaultDeployState != null && LicenseMonitor.getMaxForms() <= 0) {
			        	FormsUtil.setDEFAULT_DEPLOY_STATE(DeployState.get(defaultDeployState));
			        }
					configured = true;
				}
			}
		}
	}
	
	private void sendError(HttpServletRequest rq, HttpServletResponse rs, Throwable e, String title) throws ServletException, IOException {
		if (sendJSError(rq, rs, e.getMessage(), title))
			return;

		if (e instanceof IllegalSubmissionAccessException || e instanceof ObvefenServletException) {
			LOGGER.error("Error processing "+rq.getContextPath()+rq.getServletPath()+rq.getPathInfo()+'?'+rq.getQueryString()+e.getMessage());			
		} else {
			LOGGER.error("Application error processing "+rq.getContextPath()+rq.getServletPath()+rq.getPathInfo()+'?'+rq.getQueryString(), e);			
		}
		rq.setAttribute("obvefen.app.error.title", title);
		rq.setAttribute("obvefen.app.error.message", e.getMessage());

		if (e instanceof ServletException) {
			ServletException se = (ServletException) e;
			if (se.getRootCause() != null) {
				rs.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, se.getRootCause().getLocalizedMessage());
				rs.setHeader("obvefen.app.error.message", se.getRootCause().getLocalizedMessage());
				rs.setHeader("obvefen.app.error", "true");
			} else {
				rs.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, se.getLocalizedMessage());
				rs.setHeader("obvefen.app.error.message", se.getLocalizedMessage());
				rs.setHeader("obvefen.app.error", "true");
			}
		} else {
			rs.setHeader("obvefen.app.error", "true");
			rs.setHeader("obvefen.app.error.message", e.getCause() != null ? e.getCause().getLocalizedMessage() : e.getLocalizedMessage());
			rs.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		new Redirector("/WEB-INF/xsl/app/appError.xsl").handle(rq.getPathInfo(), rq, rs);

	}
	
	private boolean sendJSError(HttpServletRequest rq, HttpServletResponse rs, String message, String title) throws ServletException, IOException {
		String pathInfo = rq.getPathInfo();
		if(isJSPathInfo(pathInfo)) {
			StringBuilder sb = new StringBuilder();
			sb.append("(function(){");
			sb.append("document.write(\"");
			sb.append("<div class='errorBox message-box'>");

			sb.append("<h3>");
			sb.append(escapeForJsHtml(title));
			sb.append("</h3>");
			sb.append("<p>");
			sb.append(escapeForJsHtml(message));
			sb.append("</p>");

			sb.append("</div>");
			sb.append("\");");
			sb.append("})();");

			rs.getWriter().write(sb.toString());
			return true;
		}
		return false;
	}

	// Escapes text for use as HTML inside the double-quoted string passed to document.write
	private static String escapeForJsHtml(String s) {
		String text = String.valueOf(s);
		StringBuilder out = new StringBuilder(text.length());
		for (char ch : text.toCharArray()) {
			switch (ch) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			case '\\': out.append("\\\\"); break;
			case '\n': out.append("\\n"); break;
			case '\r': out.append("\\r"); break;
			default: out.append(ch);
			}
		}
		return out.toString();
	}
	
	private boolean isJSPathInfo(String pathInfo) {
		if(pathInfo != null && pathInfo.contains("/embed")) {
			return true;
		}
		return false;
	}
	
	private void setHttpClientCookies(HttpServletRequest rq) {
		rq.getHeader("Authorization");
		if (rq.getCookies() != null) {
			if (LOGGER.isTraceEnabled()) {
				for (Cookie c : rq.getCookies()) {
					LOGGER.trace("Found '"+c.getName()+"' cookie: " + c.getValue()+" for path: "+rq.getPathInfo());
				}
			}
			List<org.apache.http.cookie.Cookie> cookies = new ArrayList<org.apache.http.cookie.Cookie>(1);
			for (Cookie c : rq.getCookies()) {
				BasicClientCookie cookie = new BasicClientCookie(c.getName(),c.getValue());
				cookie.setPath(c.getPath());
				cookie.setDomain(c.getDomain());
				cookie.setExpiryDate(new Date(c.getMaxAge()*1000 + System.currentTimeMillis()));
				cookie.setSecure(c.getSecure());
				cookies.add(cookie);
			}
			if (!cookies.isEmpty()) {
				HttpClientHolder.get().setCookies(cookies.toArray(new org.apache.http.cookie.Cookie[0]));
			}
		}
	}
	
	public static void doLogout(User u)
	{
		if (u != null && u.isTransient()) {
			for (int i=u.getApplications().size(); i > 0; i --) {
				u.getApplications().remove(i-1);
			}
		}
	}
	
	@PreDestroy
	public void destroy() {
		if (licenseMonitor != null && licenseMonitor.isAlive()) {
			try {
				licenseMonitor.stop();
			} catch (Exception e) { // ignore
			}
			licenseMonitor = null;
		}
	}

}
