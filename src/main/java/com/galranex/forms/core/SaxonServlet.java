/*
 * Serves XSLT output. service picks the stylesheet path from the include attribute or the servlet
 * path. apply then loads compiled Templates for that path through the servlet context and builds a
 * Transformer from init parameters, request parameters, request attributes and forwarding values.
 * It runs that Transformer over the document stored in the SOURCE_ATTR request attribute. A
 * non-internal request with format=pdf gets a PDF snapshot instead. Other code can inject the
 * context and config through newInstance, and failures caused by a client closing the connection
 * are logged at debug and dropped, while others become ServletExceptions.
 */
package com.galranex.forms.core;

import com.obvefen.config.Configuration;
import com.obvefen.forms.pdf.FormSnapshotFactory;
import com.galranex.ecore.EDocumentInfo;
import com.galranex.ecore.EcoreConfiguration;
import com.galranex.ecore.EcoreTransformerFactory;
import com.galranex.forms.action.type.SnapshotFormat;
import com.galranex.forms.ui.util.Utilities;
import com.galranex.forms.web.ApplicationContainer;
import com.lowagie.text.DocumentException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.trans.DynamicError;
import net.sf.saxon.value.StringValue;

import org.eclipse.emf.ecore.EObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * A servlet that processes a stylesheet with a servlet-specified context.
 */
public class SaxonServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    /**
     * The logger is named by a fixed string rather than this class; the error listener and
     * handleBrokenPipe write to it.
     */
    private static final Logger logger = LoggerFactory.getLogger("com.obvefen.forms.core.SaxonServlet");

    /**
     * The request attribute that contains the document to be styled
     **/
    public static final String SOURCE_ATTR = SaxonServlet.class.getName()
            + ".SOURCE";

    /**
     * Public and static, so every user of this constant shares one factory; the static block turns
     * off XInclude and validation once, when the class loads.
     */
    public static final DocumentBuilderFactory DOCBUILDER_FACTORY = DocumentBuilderFactory
            .newInstance();
    static {
        // turn off XInclude support
        DOCBUILDER_FACTORY.setXIncludeAware(false);
        DOCBUILDER_FACTORY.setValidating(false);
    }

    /**
     * When set, this replaces the container-supplied context in getServletContext.
     */
    private ServletContext context;

    /**
     * When set, this replaces the config the container passed to init in getServletConfig.
     */
    private ServletConfig config;

    /**
     * These are the parameter names under which the stylesheet receives the scheme, server name,
     * port, client address and client host; getTransformer sets them last.
     */
    private static final String REMOTE_HOST_PARAM = "com.obvefen.servlet.forward.remote_host";
    private static final String REMOTE_ADDR_PARAM = "com.obvefen.servlet.forward.remote_addr";
    private static final String SERVER_NAME_PARAM = "com.obvefen.servlet.forward.server_name";
    private static final String SERVER_PORT_PARAM = "com.obvefen.servlet.forward.server_port";
    private static final String SCHEME_PARAM = "com.obvefen.servlet.forward.scheme";

    /**
     * Constructs a new SaxonServlet
     */
    public static SaxonServlet newInstance(ServletContext ctx, ServletConfig config) {
        // No init call happens here, so for an instance built this way the injected context and
        // config are what the getters return.
        SaxonServlet saxonServlet = new SaxonServlet();
        saxonServlet.setServletContext(ctx);
        saxonServlet.setServletConfig(config);
        return saxonServlet;
    }

    public SaxonServlet() {
    }

	public void setServletContext(ServletContext ctx) {
        context = ctx;
    }

    @Override
	public ServletContext getServletContext() {
        // The injected context beats the container's, and a Configuration stored under its class
        // name in the chosen context beats both when it is itself a ServletContext.
        ServletContext result = super.getServletContext();
        if (context != null)
            result = context;
        Configuration config = (Configuration) result
                .getAttribute(Configuration.class.getName());
        if (config instanceof ServletContext)
            result = (ServletContext) config;
        return result;
    }

	public void setServletConfig(ServletConfig config) {
        this.config = config;
    }

    @Override
	public ServletConfig getServletConfig() {
        if (config != null)
            return config;
        return super.getServletConfig();
    }

    @Override
	public void service(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        // During a RequestDispatcher include, getServletPath reports the outer request, so the
        // included path is read from this attribute; for example, including /view/form.xsl makes
        // that the stylesheet path.
        String stylesheetUri = (String) req
                .getAttribute("javax.servlet.include.servlet_path");
        if (stylesheetUri == null || stylesheetUri.length() == 0)
            stylesheetUri = req.getServletPath();
        apply(stylesheetUri, req, res);
    }

    /**
     * Returns servlet information
     */
    @Override
	public String getServletInfo() {
        return "Calls SAXON to apply a stylesheet to a source document";
    }

    /**
     * Applies the specified stylesheet, writing to the response output stream.
     */
    public void apply(String style, HttpServletRequest req,
            HttpServletResponse res) throws IOException, ServletException {
        apply(style, req, res, null, false, null);
    }

    /**
     * Applies the specified stylesheet. Unless internal, a "pdf" format
     * parameter or attribute renders a PDF snapshot instead.
     */
    public void apply(String style, HttpServletRequest req,
            HttpServletResponse res, StreamResult result, boolean internal,
            String mimeType) throws IOException, ServletException {

        // Callers may pass their own result; otherwise output goes to the response stream through
        // a 4096-byte buffer.
        if (result == null)
            result = new StreamResult(new BufferedOutputStream(res
                    .getOutputStream(), 4096));
        try {
            // A missing stylesheet fails here, before any header or content type is set.
            Templates pss = tryCache(style);
            Transformer transformer = getTransformer(pss, req, res);
            Source source = getSource(req, res);

            // Internal calls never switch to PDF, so the PDF branch applies only to requests
            // handled directly.
            if (!internal
                    && ("pdf".equals(req.getParameter("format")) || "pdf"
                            .equals(req.getAttribute("format")))) {
                res.setHeader("Pragma", "public");
                res.setHeader("Cache-Control",
                        "private, no-cache, max-age=0, must-revalidate, no-store");
                res.setContentType("application/pdf");
                renderPdf(req, res, transformer, source);
            } else {
                // The content type comes from an explicit mimeType first, then the stylesheet's
                // output media-type, then UTF-8 HTML.
                if (mimeType == null) {
                    String mime = pss.getOutputProperties().getProperty(
                            "media-type");

                    if (mime == null)
                        res.setContentType("text/html; charset=utf-8"); // default content type
                    else
                        res.setContentType(mime);
                } else
                    res.setContentType(mimeType);
                transformer.transform(source, result);
            }

        } catch (DynamicError err) {
            // Client disconnects are swallowed; anything else is rethrown wrapped with the
            // stylesheet path, and the catch below does the same for all other exceptions.
            if (!handleBrokenPipe(err))
                throw new ServletException("Error processing stylesheet: "
                        + style, err);
        } catch (Exception err) {
            if (!handleBrokenPipe(err))
                throw new ServletException("Error processing stylesheet: "
                        + style, err);
        }
    }

    /**
     * Builds the PDF from the request through FormSnapshotFactory and writes the bytes directly to
     * the response output stream, not through a StreamResult.
     */
    private void renderPdf(HttpServletRequest req, HttpServletResponse res,
            Transformer transformer, final Source source)
            throws ParserConfigurationException, TransformerException,
            DocumentException, IOException, SAXException, ServletException {

        FormSnapshotFactory snapshooter = new FormSnapshotFactory(
                getServletContext(), getServletConfig());
        byte[] bytes = snapshooter.createSnapshot(req, res, SnapshotFormat.PDF);
        res.getOutputStream().write(bytes);
    }

    private Source getSource(HttpServletRequest req, HttpServletResponse res) {
        // A Source attribute is used as is, and an EObject is wrapped as an EDocumentInfo using
        // EcoreConfiguration.INSTANCE; anything else, including no attribute, yields NULL_SOURCE.
        Source source = EcoreTransformerFactory.NULL_SOURCE;
        Object sourceAttr = req.getAttribute(SOURCE_ATTR);
        if (sourceAttr instanceof Source) {
            source = (Source) sourceAttr;
        } else if (sourceAttr instanceof EObject) {
            source = new EDocumentInfo((EObject) sourceAttr, null,
                    EcoreConfiguration.INSTANCE);
        }
        return source;
    }

    private Transformer getTransformer(Templates pss, HttpServletRequest req,
            HttpServletResponse res) throws TransformerConfigurationException {
        // A later setParameter with the same name replaces the earlier value, so request
        // attributes override request parameters, which override init parameters, and the five
        // forward values override all; for example, init lang=en plus ?lang=de gives the
        // stylesheet de.
        Transformer transformer = pss.newTransformer();

        // Add init parameters as transform parameters
        Enumeration cps = getServletContext().getInitParameterNames();
        while (cps.hasMoreElements()) {
            String name = (String) cps.nextElement();
            // Each pass skips null or empty names.
            if (name == null || name.length() == 0)
                continue;
            String value = getServletContext().getInitParameter(name);
            // Init and request values are wrapped as Saxon StringValue, whereas request attributes
            // below are passed as their raw objects.
            transformer.setParameter(name, new StringValue(value));
        }

        // Add request parameters as transform parameters
        Enumeration p = req.getParameterNames();
        while (p.hasMoreElements()) {
            String name = (String) p.nextElement();
            if (name == null || name.length() == 0)
                continue;
            String value = req.getParameter(name);
            transformer.setParameter(name, new StringValue(value));
        }

        // Add request attributes as transform parameters
        Enumeration attrs = req.getAttributeNames();
        while (attrs.hasMoreElements()) {
            String name = (String) attrs.nextElement();
            if (name == null || name.length() == 0)
                continue;
            Object value = req.getAttribute(name);
            transformer.setParameter(name, value);
        }

        // Scheme, host and port come from ApplicationContainer, while the remote address and host
        // are taken straight from the request.
        transformer.setParameter(SCHEME_PARAM, ApplicationContainer
                .getProtocol(req));
        transformer.setParameter(SERVER_NAME_PARAM, ApplicationContainer
                .getHost(req));
        transformer.setParameter(SERVER_PORT_PARAM, ApplicationContainer
                .getPort(req));
        transformer.setParameter(REMOTE_ADDR_PARAM, req.getRemoteAddr());
        transformer.setParameter(REMOTE_HOST_PARAM, req.getRemoteHost());
        transformer.setErrorListener(null);
        // The listener only logs the message and throws nothing itself.
        transformer.setErrorListener(new ErrorListener() {
            public void warning(TransformerException e)
                    throws TransformerException {
                logger.warn("{}", e.getMessage());
            }

            public void fatalError(TransformerException e)
                    throws TransformerException {
                logger.error("{}", e.getMessage());
            }

            public void error(TransformerException e)
                    throws TransformerException {
                logger.error("{}", e.getMessage());
            }
        });
        return transformer;
    }

    /**
     * Attempts to retrieve the specified stylesheet from the cache
     */
    private Templates tryCache(String url) throws javax.xml.transform.TransformerException {
        try {
            // The path is resolved as a resource of the chosen servlet context, and a null URL or
            // a malformed path both become a DynamicError saying the stylesheet was not found,
            // which apply wraps in a ServletException.
            URL xslUrl = getServletContext().getResource(url);
            if (xslUrl == null)
                throw new net.sf.saxon.trans.DynamicError("Stylesheet " + url
                        + " not found");
            return Utilities.tryCache(xslUrl);
        } catch (MalformedURLException e) {
            throw new net.sf.saxon.trans.DynamicError("Stylesheet " + url
                    + " not found");
        }
    }

    /**
     * Filter out broken pipe exceptions which are commonly thrown when the
     * client cancels the http connection.
     * 
     * @param t the throwable to inspect, including its causes
     * @return true if there is a broken pipe exception
     */
    public static boolean handleBrokenPipe(Throwable t) {
        // Two cases count: Tomcat's ClientAbortException, matched by class name so no Tomcat class
        // is referenced, and an exception whose class is exactly IOException with a message
        // containing "broken pipe" or "connection reset by peer" in any case.
        boolean handled = false;
        // this is true when the tomcat lib files are on the classpath
        if (t.getClass().getName().equals(
                "org.apache.catalina.connector.ClientAbortException")) {
            handled = true;
        }

        // this is true when client aborts the connection
        // filter out the broken pipe but pass through the other IOExceptions
        if (t.getClass() == IOException.class) {
            if (t.getMessage() != null
                    && (t.getMessage().toLowerCase().contains(
                            "Broken pipe".toLowerCase()) || t
                            .getMessage()
                            .toLowerCase()
                            .contains(
                                    "Connection reset by peer".toLowerCase())))
                handled = true;
        }

        // If neither case matches, the cause chain is walked, and the self-cause check prevents
        // endless recursion; for example, a ServletException wrapping IOException("Broken pipe")
        // returns true on the second call.
        if (handled) {
            logger.debug("Ignoring connection closed by client: {}", t
                    .toString());
            return true;
        }

        // recursively look at causes for broken pipe
        if (t.getCause() != null && t.getCause() != t)
            return handleBrokenPipe(t.getCause());

        return false;
    }
}
