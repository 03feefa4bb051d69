/*
 * Base class for generators that turn rendered XHTML into one snapshot format. Subclasses
 * implement generatePage for each page and finish to return the bytes, using the output stream,
 * format and factory given at construction. Its helpers set a Flying Saucer SharedContext to
 * non-interactive print rendering, find the size of the box whose element id is "center-content",
 * and resolve resource URLs. A URL whose host equals DUMMY_HOST is served inside the container
 * through a RequestDispatcher include, with a GET request built from the URL's own path and query,
 * and the captured response bytes are returned; any other URL is opened directly, and any failure
 * yields null.
 */
package com.obvefen.forms.pdf;

import com.galranex.forms.action.type.SnapshotFormat;
import com.galranex.forms.ui.util.HttpServletResponseBuffer;

import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xhtmlrenderer.layout.SharedContext;
import org.xhtmlrenderer.render.Box;

public abstract class SnapshotGenerator
{
    protected static final Logger LOG = LoggerFactory.getLogger("com.obvefen.forms.pdf.SnapshotGenerator");

    /**
     * The decimal text of the class object's hash code; internal resource URLs must carry exactly
     * this value as their host to be recognised.
     */
    protected static final String DUMMY_HOST = String.valueOf(SnapshotGenerator.class.hashCode());

    private OutputStream outputStream;
    private SnapshotFormat format;
    private SnapshotFactory factory;

    public SnapshotGenerator(SnapshotFactory factory, OutputStream os, SnapshotFormat format)
    {
        this.factory = factory;
        this.outputStream = os;
        this.format = format;
    }

    public SnapshotFactory getFactory()
    {
        return factory;
    }

    public OutputStream getOutputStream()
    {
        return outputStream;
    }

    public SnapshotFormat getFormat()
    {
        return format;
    }

    public abstract void generatePage(HttpServletRequest rq,
                                      HttpServletResponse rs) throws ServletException;

    public abstract byte[] finish() throws ServletException;

    protected void setupSharedContext(SharedContext sharedContext,
                                      HttpServletRequest rq)
    {
        // Non-interactive print rendering; a smoothing threshold of 0 applies text smoothing at
        // every font size.
        sharedContext.setInteractive(false);
        sharedContext.setPrint(true);
        sharedContext.getTextRenderer().setSmoothingThreshold(0.0f);
    }

    protected InputStream resolveAndOpenStream(final HttpServletRequest rq,
                                               HttpServletResponse rs,
                                               String uriStr)
    {
        try
        {
            URL uri = new URL(uriStr);

            if (isInternalResource(uri))
            {
                // For a URL whose file part is /ctx/form/view/123?x=1 and a context path of /ctx,
                // this gives /form/view/123?x=1.
                String servletUrl = uri.getFile().replaceFirst(rq.getContextPath(), "");
                // The path /ctx/form/view/123 splits into "", "ctx", "form", "view", "123", so
                // paths[2] is the first segment after the context.
                String[] paths = uri.getPath().split("/");
                String servletPath = "/" + (paths.length > 2 ? paths[2] : "");
                // Continuing the example, servletPath is /form and pathInfo is /view/123?x=1,
                // which still carries the query.
                final String pathInfo = servletUrl.replaceFirst(servletPath, "");
                LOG.debug("Resolving uri {} while generating snapshot", servletUrl);
                RequestDispatcher d = rq.getRequestDispatcher(servletUrl);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                HttpServletResponseBuffer resp = new HttpServletResponseBuffer(rs, baos);

                // Clear the user attributes for the included request
                rq.setAttribute("user.id", null);
                rq.setAttribute("user.uuid", null);
                // The included output is captured through the response buffer into baos instead of
                // going to the client.
                d.include(new HttpServletRequestWrapper(rq)
                {
                    // Built on the first parameter lookup and reused afterwards.
                    private Map<String, String[]> parameters;

                    @Override
                    public String getMethod()
                    {
                        return "GET";
                    }

                    @Override
                    public Map<String, String[]> getParameterMap()
                    {
                        if (parameters == null)
                        {
                            parameters = new HashMap<String, String[]>();
                            String query = uri.getQuery();
                            if (query != null)
                            {
                                // "a=1&a=2&b" gives a=[1,2] and b=[]; split with limit 2 keeps
                                // later '=' signs, so "f=x=y" gives f=["x=y"].
                                String[] params = query.split("&");
                                for (String param : params)
                                {
                                    String[] nv = param.split("=", 2);
                                    // Both names and values are URL-decoded before use.
                                    for (int i = 0; i < nv.length; i++) nv[i] = decodeParam(nv[i]);
                                    String[] values = parameters.get(nv[0]);
                                    if (values == null)
                                    {
                                        if (nv.length < 2)
                                        {
                                            values = new String[0];
                                        }
                                        else
                                        {
                                            values = new String[]
                                                    { nv[1] };
                                        }
                                    }
                                    else
                                    {
                                        // A bare name seen again leaves the existing values
                                        // unchanged, so "a=1&a" still gives a=[1].
                                        if (nv.length >= 2)
                                        {
                                            String[] n = new String[values.length + 1];
                                            System.arraycopy(values, 0, n, 0, values.length);
                                            n[values.length] = nv[1];
                                            values = n;
                                        }
                                    }

                                    parameters.put(nv[0], values);
                                }
                            }
                        }
                        return parameters;
                    }

                    @Override
                    public String getParameter(String name)
                    {
                        String[] values = getParameterMap().get(name);
                        // An empty array reads as null, so a bare name like "b" is listed in the
                        // names but has no value here.
                        if (values == null || values.length == 0) return null;
                        return values[0];
                    }

                    @Override
                    public Enumeration<String> getParameterNames()
                    {
                        return new Enumeration<String>()
                        {

                            private Iterator<String> names = getParameterMap().keySet().iterator();

                            @Override
                            public boolean hasMoreElements()
                            {
                                return names.hasNext();
                            }

                            @Override
                            public String nextElement()
                            {
                                return names.next();
                            }
                        };
                    }

                    @Override
                    public String[] getParameterValues(String name)
                    {
                        return getParameterMap().get(name);
                    }

                    @Override
                    public String getRequestURI()
                    {
                        // Returns the full URL string, not just its path.
                        return uriStr;
                    }

                    @Override
                    public String getServerName()
                    {
                        return uri.getHost();
                    }

                    @Override
                    public int getServerPort()
                    {
                        // java.net.URL gives -1 when the URL has no explicit port.
                        return uri.getPort();
                    }

                    public String getLocalName()
                    {
                        return getServerName();
                    }

                    public int getLocalPort()
                    {
                        return getServerPort();
                    }

                    @Override
                    public String getPathInfo()
                    {
                        return pathInfo;
                    }

                    @Override
                    public String getQueryString()
                    {
                        // The raw query, not decoded, unlike the parameter values.
                        return uri.getQuery();
                    }

                }, resp);

                byte[] result = baos.toByteArray();
                if (result == null) result = new byte[0];
                LOG.debug("Resolved uri {} while generating snapshot (size={})", servletUrl, result.length);
                return new ByteArrayInputStream(result);
            }
            else
            {
                // The caller must close the stream opened here.
                return uri.openStream();
            }
        }
        catch (FileNotFoundException e)
        {
            // Every failure is logged as a warning and falls through to null, so callers must
            // handle a null stream; FileNotFoundException is caught before its superclass
            // IOException.
            LOG.warn("Resource at " + uriStr + " not found");
        }
        catch (MalformedURLException e)
        {
            LOG.warn("bad URL given: " + uriStr, e);
        }
        catch (IOException e)
        {
            LOG.warn("IO problem for " + uriStr, e);
        }
        catch (ServletException e)
        {
            LOG.warn("Could not get url " + uriStr, e);
        }
        return null;
    }

    /**
     * Turns '+' into a space and decodes %xx escapes as UTF-8; a malformed escape such as "%zz"
     * raises IllegalArgumentException, and the text is then returned unchanged.
     */
    private static String decodeParam(String s)
    {
        try
        {
            return URLDecoder.decode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException | IllegalArgumentException e)
        {
            return s;
        }
    }

    protected final boolean isInternalResource(URL uri)
    {
        // Checks only the host; scheme, port and path do not matter, and a null URL is never
        // internal.
        return uri != null && DUMMY_HOST.equals(uri.getHost());
    }

    /**
     * Depth-first search that returns the outer margin corner of the first "center-content" box in
     * child order, or null when none is found. A box with no element returns null at once, so its
     * children are never searched.
     */
    protected Dimension getDimension(Box box)
    {
        if (box == null) return null;
        if (box.getElement() == null) return null;
        if ("center-content".equals(box.getElement().getAttribute("id"))) { return box.getPaintingInfo()
                .getOuterMarginCorner();
        }
        Dimension d = null;
        for (Box child : (List<Box>) box.getChildren())
        {
            d = getDimension(child);
            if (d != null) return d;
        }
        return null;
    }

}
