package com.galranex.forms.ui.util;

import com.obvefen.forms.oemapi.CustomHttpHeaderProvider;
import com.obvefen.forms.oemapi.ServiceCallMetadata;
import com.obvefen.http.HttpClientHolder;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.util.HttpInvoker;
import com.galranex.forms.util.RuleObserver;
import com.galranex.util.FileUtil;
import com.galranex.util.ParameterResolver;
import com.galranex.util.XMLCatalogAdapter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.HttpsURL;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class HttpInvokerImpl implements HttpInvoker {
	
	private static final Logger LOGGER = 
		LoggerFactory.getLogger("com.obvefen.forms.rule.HttpInvoker");

    private static ThreadLocal<HttpServletRequest> currentRequest = 
    	new ThreadLocal<HttpServletRequest>();
    
    private static ThreadLocal<HttpServletResponse> currentResponse = 
    	new ThreadLocal<HttpServletResponse>();

    private static final String REQUEST_ATTRIBUTES_ATTRIBUTE = 
    	HttpInvokerImpl.class.getName() + ".REQUEST_ATTRIBUTES";	

	private static boolean optimizeInternalGet = false;	
	
	private static CustomHttpHeaderProvider customHeaderProvider;
	
    static 
    {
        ServiceLoader<CustomHttpHeaderProvider> loader = 
        	ServiceLoader.load(CustomHttpHeaderProvider.class);

        for (Iterator<CustomHttpHeaderProvider> iter = loader.iterator(); iter.hasNext(); ) 
        {
        	customHeaderProvider = iter.next();
        }
    }	

	public HttpServletRequest getCurrentRequest() {
		return currentRequest.get();
	}

	public static void setCurrentRequest(HttpServletRequest request) {
		currentRequest.set(request);
	}
	
	public HttpServletResponse getCurrentResponse() {
		return currentResponse.get();
	}

	public static void setCurrentResponse(HttpServletResponse response) {
		currentResponse.set(response);
	}
	
	/**
	 * Globally turn on optimization to forward internal GET calls. Otherwise, 
	 * all HTTP calls go through a regular HTTP client.
	 */
	public static void setOptimizeInternalGets(boolean optimize) {
		optimizeInternalGet = optimize;
	}
	
	/**
	 * By default, the value is FALSE.
	 * @return true if internal gets should be optimized.
	 */
	private static boolean isOptimizeInternalGet() {
		return optimizeInternalGet;
	}	
	
	public static String fromJavascript(Object o) 
    {
        if (o instanceof Scriptable) 
        {
        	return (String) NativeJSON.stringify(Context.getCurrentContext(), 
            		(Scriptable)o, o, null, null);
        } 
        else if (o != null) 
        {
            return o.toString();
        }
        
        return null;
	}		
	
	/**
	 * HttpInvoker keeps track of GET calls in the current rule set execution.
	 * If a GET is repeated in the same ruleset, the same result is returned without
	 * any network traffic. This is a map of URL to response.
	 */
	private Map<String,String> httpCache;
	
	private XMLCatalogAdapter catalog;
	
	/**
	 * RuleExecutor for this ruleset.
	 */
	private RuleObserver.ControlRuleExecutor executor;

	/**
	 * Registered custom headers for this ruleset.
	 */
	private Map<String, String> customHeaders;
	
	private Map<String, String> customHeaderProviderContextParms;
	
	/**
	 * @param catalog for resolving URIs
	 */
	public HttpInvokerImpl(RuleObserver.ControlRuleExecutor executor, XMLCatalogAdapter catalog) {
		this.executor = executor;
		this.catalog = catalog;
	}
	
	/**
	 * 
	 * @return Executor for this particular ruleset evaluation.
	 */
	public RuleObserver.ControlRuleExecutor getExecutor() {
		return executor;
	}
	
	/**
	 * 
	 * @return HttpClientHolder from Executor 
	 */
	public HttpClientHolder getHttpClientHolder() {
		return getExecutor().getHttpClientHolder();
	}

	/**
	 * Executes HTTP GET SYNCHRONOUSLY from the script engine (JS BeanShell, etc).
	 * 
	 * @param url to GET; relative URLs get translated to the current server base.
	 * @return The string response from the remote server, or null on error.
	 */
	public String get(String url) {
		return get(url, null);
	}
	
	/**
	 * Executes HTTP GET SYNCHRONOUSLY from the script engine (JS BeanShell, etc).
	 * 
	 * @param url to GET; relative URLs get translated to the current server base.
	 * @return The string response from the remote server, or null on error.
	 */
	public String get(String url, Object header) {
		return get(url,header,true);
	}
	
	/**
	 * Executes HTTP GET SYNCHRONOUSLY from the script engine (JS BeanShell, etc).
	 * 
	 * @param url to GET; relative URLs get translated to the current server base.
	 * @return The string response from the remote server, or null on error.
	 */	
	public String get(String url, Object headers, boolean encodeUrl) {
		
        try 
        {

            if (isCachedResponse(url)) 
            {
                LOGGER.info("HTTP Cache hit: " + url);
                return getCachedResponse(url);
            }
            String newUrl = null;
            String response = null;
            
            // Optimize for internal GETs using forward
            // NOTE: This assumes no HTTP header settings.
            if (HttpInvokerImpl.isOptimizeInternalGet() && 
                    UrlRewriteUtil.isObvefenUrl(url)) 
            {
                newUrl = resolveUrl(url);
                HttpServletRequest curRq = getExecutor() != null? 
                        getExecutor().getRequest(): getCurrentRequest();
                if (curRq == null) 
                {
                    LOGGER.warn( "Internal Error: Could not forward internal HTTP GET to URI: " + newUrl +
                            ". No current HttpServletRequest. Trying regular HTTP.");
                }
                HttpServletResponse curRs = getExecutor() != null? 
                        getExecutor().getResponse(): getCurrentResponse();
                if (curRs == null) 
                {
                    LOGGER.warn( "Internal Error: Could not forward internal HTTP GET to URI: " + newUrl +
                            ". No current HttpServletResponse. Trying regular HTTP.");
                }
                if (curRq != null && curRs != null) 
                {
                    // Push/restore attributes is needed for request mapping support, 
                    // from spring context dispatching.
                    RequestAttributes previousAttributes = RequestContextHolder.getRequestAttributes();
                    ServletRequestAttributes attributes = new ServletRequestAttributes(curRq);
                    curRq.setAttribute(REQUEST_ATTRIBUTES_ATTRIBUTE, attributes);
                	RequestContextHolder.setRequestAttributes(attributes);
                    try 
                    {
                        synchronized (curRq)
                        {
	                    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	
	                        // Capture the forwarded content in a buffer.
	                        HttpServletResponseBuffer resp = new HttpServletResponseBuffer(curRs, baos);

                            //Save original attributes.
                            Enumeration<String> attrs = curRq.getAttributeNames();
                            Map<String, Object> originalAttrs = new HashMap<>();
                            while (attrs.hasMoreElements()) {
                                String attr = attrs.nextElement();
                                originalAttrs.put(attr, curRq.getAttribute(attr));
                            }
	                        curRq.getRequestDispatcher(makeRequestDispatcherURL(newUrl, "get")).forward(curRq, resp);
                            
                            //restore attributes.
                            Iterator<String> i = originalAttrs.keySet().iterator();
                            while (i.hasNext()) {
                                String name = i.next();
                                curRq.setAttribute(name, originalAttrs.get(name));
                            }
	
	                        byte[] result = baos.toByteArray();
	                        if (result == null) result = new byte[] {};  
	            			response = new String(result, "utf-8");
	            			
	            			setCachedResponse(newUrl, response);
	            			
	            			return response;
                        } 
                    } 
                    catch (Exception e) 
                    {
                    	LOGGER.warn( "Internal Error: Could not forward internal HTTP GET to URI: " 
                                + newUrl + ". Trying regular HTTP.", e);
                    } 
                    finally 
                    {
                    	RequestContextHolder.setRequestAttributes(previousAttributes);
                    	attributes.requestCompleted();
                    }
                }
            }
            
            newUrl = rewriteUrl(url);

            if (newUrl == null || newUrl.startsWith("http://") || newUrl.startsWith("https://"))
            {            	
            	boolean internalUrl = UrlRewriteUtil.isInternalUrl(url);
            	Map<String,String> hmap = addHeadersToMap(fromJavascript(headers), null);
            	response = getJson(newUrl, getHttpClientHolder().httpGet(makeHttpURI(newUrl,encodeUrl).toString(),
                		internalUrl,hmap));
            } 
            else
            {
            	InputStream is = new URL(newUrl).openStream();
            	try 
            	{
            		response = FileUtil.readStream(is);
            	} 
            	finally
            	{
            		is.close();
            	}
            }
            setCachedResponse(newUrl, response);
            return response;
        } 
        catch (Exception e) 
        {
            LOGGER.warn("Could not execute HTTP GET from rule", e);
        }
        return null;
	}

    public String makeRequestDispatcherURL(String url, String method) {
        //Strip the internal scheme prefix from the URL.
        
        //Allow query parameters by appending &_method instead of ?_method for query parms.
        url = url.substring("obvefen://obvefen".length());
        if (url.indexOf('?') > 0) {
            return url + "&_method=" + method;
        }
        return url + "?_method=" + method;
    }
	
	/**
	 * Executes HTTP POST SYNCHRONOUSLY from the script engine (JS BeanShell, etc).
	 * 
	 * @param url to POST; relative URLs get translated to 
	 *    the current server base.
	 * @return The string response from the remote server, or null on error.
	 */
	public String post(String url) {
		try {
			boolean internalUrl = UrlRewriteUtil.isInternalUrl(url);
			return getJson(url, 
		        getHttpClientHolder().httpPost(makeHttpURI(rewriteUrl(url)),
		        		internalUrl, customHeaders));
		} catch (Exception e) {
			LOGGER.warn("Could not execute HTTP POST from rule", e);
		}
		return null;
	}

	/**
	 * Executes HTTP POST SYNCHRONOUSLY from the script engine (JS BeanShell, etc).
	 * 
	 * @param url to POST; relative URLs get translated to the current server base.
	 * @param payload String payload to POST to remote host
	 * @return The string response from the remote server, or null on error.
	 */
    public String post(String url, Object payload) 
    {
        return post(url, payload, null);
    }
	
    public String post(String url, Object payload, Object headers) 
    {	
        return post(url, payload, headers, true);
    }

    public String post(String url, Object payload, Object headers, boolean multipart) 
    {
        return post(url, payload, headers, multipart, true);
    }
    
    public String post(String url, Object payload, Object headers, boolean multipart, boolean encodeUrl) 
    {	
        try 
        {
        	Map<String,String> hmap = addHeadersToMap(headers, null);
        	
        	boolean internalUrl = UrlRewriteUtil.isInternalUrl(url);
            
            if (multipart)
            {	
                return getJson(url, getHttpClientHolder().httpPost(
                    makeHttpURI(rewriteUrl(url),encodeUrl), internalUrl,
                        fromJavascript(payload), hmap, true));
            }
            else
            {
            	return getJson(url, getHttpClientHolder().httpPost(
                        makeHttpURI(rewriteUrl(url),encodeUrl), internalUrl,
                        fromJavascript(payload), hmap, false));
            }
        } 
        catch (Exception e) 
        {
            LOGGER.warn("Could not execute HTTP POST (with payload) from rule", e);
        }
        return null;
    }
	
	/**
	 * Executes HTTP PUT SYNCHRONOUSLY from the script engine (JS BeanShell, etc).
	 * 
	 * @param url to PUT; relative URLs get translated to the current server base.
	 * @return The string response from the remote server, or null on error.
	 */
	public String put(String url) {
		try {
			boolean internalUrl = UrlRewriteUtil.isInternalUrl(url);
			return getJson(url, getHttpClientHolder().httpPut(makeHttpURI(rewriteUrl(url)),
					internalUrl, customHeaders));
		} catch (Exception e) {
			LOGGER.warn("Could not execute HTTP PUT from rule", e);
		}
		return null;
	}	
	
	/**
	 * Executes HTTP PUT SYNCHRONOUSLY from the script engine (JS BeanShell, etc).
	 * 
	 * @param url to PUT; relative URLs get translated to the current server base.
	 * @param payload String payload to PUT to remote host
	 * @return The string response from the remote server, or null on error.
	 */
	public String put(String url, Object payload) {
		return put(url, payload, null);
	}
	
	public String put(String url, Object payload, Object headers) {
		return put(url, payload, headers, true);
	}

	public String put(String url, Object payload, Object headers, boolean multipart) {
		return put(url, payload, headers, multipart, true);
	}
	
	public String put(String url, Object payload, Object headers, boolean multipart, boolean encodeUrl) {
		try {
          
			Map<String,String> hmap = addHeadersToMap(fromJavascript(headers),null);
			
          	boolean internalUrl = UrlRewriteUtil.isInternalUrl(url);
            
            if (multipart)
            {	
                return getJson(url, getHttpClientHolder().httpPut(
                    makeHttpURI(rewriteUrl(url),encodeUrl).toString(), internalUrl,
                    fromJavascript(payload), hmap, true));
            }
			else
			{
				return getJson(url, getHttpClientHolder().httpPut(
		    		makeHttpURI(rewriteUrl(url),encodeUrl).toString(), internalUrl,
		    			fromJavascript(payload), hmap, false));
			}
		} catch (Exception e) {
			LOGGER.warn("Could not execute HTTP PUT (with payload) from rule", e);
		}
		return null;
	}

	  private Map<String,String> addHeadersToMap(Object headers, Map<String,String> hmap)
	    	throws JSONException
	  {
         if (headers instanceof NativeObject) 
         {
             return (Map<String, String>)headers;
         } 
         String hs = headers != null? headers.toString() : null;
         if (StringUtils.isNotBlank(hs)) 
         {
             if (hmap == null) 
             {
            	 hmap = new HashMap<String, String>();
             }
             JSONObject obj = new JSONObject(hs);
             Iterator<String> it = obj.keys();
             while (it.hasNext()) 
             {
                 String k = it.next();
                 String v = obj.getString(k);
                 if (v != null && v.length() > 0) 
                 {
                	 hmap.put(k,v);
                 }
             } 
         }
         return hmap;
	 }
	
	/**
	 * Executes HTTP DELETE SYNCHRONOUSLY from the script engine (JS BeanShell, etc).
	 * 
	 * @param url to DELETE; relative URLs get translated to the current server base.
	 * @return The string response from the remote server, or null on error.
	 */
	public String delete(String url) {
		return delete(url, null);
	}
	
	/**
	 * Executes HTTP DELETE SYNCHRONOUSLY from the script engine (JS BeanShell, etc).
	 * 
	 * @param url to DELETE; relative URLs get translated to the current server base.
	 * @return The string response from the remote server, or null on error.
	 */	
	public String delete(String url, Object headers) {
		return delete(url, headers, true);
	}
	
	/**
	 * Executes HTTP DELETE SYNCHRONOUSLY from the script engine (JS BeanShell, etc).
	 * 
	 * @param url to DELETE; relative URLs get translated to the current server base.
	 * @return The string response from the remote server, or null on error.
	 */	
	public String delete(String url, Object headers, boolean encodeUrl) {
		try {
			Map<String,String> hmap = addHeadersToMap(fromJavascript(headers),null);
			boolean internalUrl = UrlRewriteUtil.isInternalUrl(url);
			return getJson(url, getHttpClientHolder().httpDelete(
					makeHttpURI(rewriteUrl(url),encodeUrl).toString(),internalUrl,hmap));
		} catch (Exception e) {
			LOGGER.warn("Could not execute HTTP DELETE from rule", e);
		}
		return null;
	}	

	public static String makeHttpURI(String baseUrl) {
		return makeHttpURI(baseUrl,true);
	}
	
	public static String makeHttpURI(String baseUrl, boolean encode) {
		URI uri = null;
		try {
			if (encode) {
				uri = new HttpURL(baseUrl);
			} else if (baseUrl != null) {
				uri = new HttpURL(baseUrl.toCharArray());
			}
		} catch (URIException e) {
			try {
				if (encode) {
					uri = new HttpsURL(baseUrl);
				} else if (baseUrl != null) {
					uri = new HttpsURL(baseUrl.toCharArray());
				}
			} catch (URIException e1) {
				throw new IllegalArgumentException(e1);
			}
        }
        return uri.toString();
	}
	
	
	public static boolean isHttpURI(String baseUrl) {
		java.net.URI uri = java.net.URI.create(baseUrl);
		return ("http".equalsIgnoreCase(uri.getScheme()) ||
				"https".equalsIgnoreCase(uri.getScheme()));
	}

	public void setCustomHeaders(Map<String, String> customHeaders)
	{
		this.customHeaders = customHeaders;
	}
	
    public void setCustomHeaderProviderContextParms(Map<String, String> customHeaderProviderContextParms)
    {
      this.customHeaderProviderContextParms = customHeaderProviderContextParms;
    }	

	/**
	 * Rewrites the incoming URL and then resolves it against the configured
	 * parameters, the catalog and the base URL.
	 */
	private String rewriteUrl(String url) {
		
		url = UrlRewriteUtil.rewriteUrl(url);
			
		return resolveUrl(url);
	}

	private String resolveUrl(String url) {
		ParameterResolver resolver = getExecutor().getResolver();
		url = FormsUtil.resolveUrl(url, resolver);
		if (catalog != null) {
			url = catalog.resolveURI(url);
		}
		url = FormsUtil.getUrl(url, resolver.getParameterAsString("_obvefen_base_url"),"");
		return url;
	}
	
	private String getJson(String uri, HttpRequestBase m) 
	{
		return execute(uri, m,ContentType.APPLICATION_JSON.toString());
	}
	
    /**
     * @param uri uri if available.
     * @param httpRequest a request ready to be executed.
     * @param accept accept content type or null.
     * @return Response body or null on error.
     */
    private String execute(String uri, HttpRequestBase httpRequest, String accept) 
    {
		int status = -1;
		long time = System.currentTimeMillis();
		String result = null;
		boolean endReported = false;
        try {
            
            if (RuleObserver.RuleExecution.get() != null) {
                RuleObserver.RuleExecution.get().onStartHttp(httpRequest.getMethod(), uri);
            }
			executor.startHttpCall();
			if (accept != null) {
				httpRequest.addHeader("Accept", accept);
			}
            if (customHeaderProvider != null)
            {
                ServiceCallMetadata metadata = new ServiceCallMetadata();
                metadata.setSubjectId(customHeaderProviderContextParms.get("_obvefen.subject.id"));
                metadata.setTypeId(customHeaderProviderContextParms.get("_obvefen.type.id"));
                metadata.setCustomHttpHeaderParam(customHeaderProviderContextParms.get("_obvefen.custom.http.header.param"));
                Map<String, String> headers = customHeaderProvider.getCustomHeaders(uri, metadata);
                if (headers != null) 
                {
                    for (Map.Entry<String, String> header : headers.entrySet()) 
                    {
                        httpRequest.addHeader(header.getKey(), header.getValue());
                    }
                }
            }
            try
            {    
            	CloseableHttpClient client = HttpClientHolder.getHttpClient();
               
            	try (CloseableHttpResponse response = client.execute(httpRequest);) 
            	{
            		int statusCode = response.getStatusLine().getStatusCode();
                	status = statusCode;
            		
                	if (statusCode == HttpStatus.SC_MOVED_TEMPORARILY) 
                	{
                		Header location = response.getFirstHeader("Location");
                		if (location == null)
                		{
            		        return null;
                		}        		
            		}
                    result = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                    return result;
                    
            	}
            }
            finally
            {    
        		executor.endHttpCall();
        		endReported = true;
        		if (RuleObserver.RuleExecution.get() != null) {
        			RuleObserver.RuleExecution.get().onEndHttp(
        					httpRequest.getMethod(), uri, Integer.toString(status), result, 
        					System.currentTimeMillis() - time);
        		}
            }
        } 
        catch (Throwable e) 
        {
        	String msg = "Could not execute HTTP " + httpRequest.getMethod() + " from rule";
    		if (RuleObserver.RuleExecution.get() != null) {
    			RuleObserver.RuleExecution.get().onHttpError(httpRequest.getMethod(), uri, e.getMessage(), e);
    			if (!endReported) {
    				RuleObserver.RuleExecution.get().onEndHttp(
    						httpRequest.getMethod(), uri, status >= 0? Integer.toString(status) : "", null, 
    						System.currentTimeMillis() - time);
    			}
    		} 
    		else 
    		{
    			LOGGER.error(msg, e);
    		}
        }
        return null;
	}

	protected boolean isCachedResponse(String url) {
		if (httpCache == null) 
		{
			return false;
		}
		return httpCache.containsKey(url);

	}

	protected String getCachedResponse(String url) throws Exception {
	
		if (httpCache == null) {
			return null;
		}
		
		return httpCache.get(url);
	}
	
	protected void setCachedResponse(String url, String value) {
		if (httpCache == null) {
			httpCache = new HashMap<String,String>();
		}
		httpCache.put(url, value);
	}
	
}
