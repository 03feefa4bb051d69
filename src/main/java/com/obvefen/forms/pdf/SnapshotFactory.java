/*
 * Builds a snapshot generator for a requested format and prepares the XHTML it renders.
 * createSnapshot chooses a PdfGenerator or ImageGenerator, wraps the request in a
 * NestedServletRequest and passes both to the subclass's doCreateSnapshot. renderStylesheet runs a
 * stylesheet through the factory's SaxonServlet with print-mode request attributes, then parses
 * the UTF-8 output into a DOM with a parser that answers every external entity with a bare XML
 * declaration. Finished snapshot bytes can be cached per format in a lazily created per-factory
 * map, while the list of supported formats is a lazily built static shared by all instances.
 */
package com.obvefen.forms.pdf;

import com.galranex.forms.action.type.SnapshotFormat;
import com.galranex.forms.core.SaxonServlet;
import com.galranex.forms.servlet.NestedServletRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xhtmlrenderer.util.XRLog;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class SnapshotFactory
{
    /**
     * Defaults used by the three-argument constructor.
     */
    public static final int DEFAULT_HEIGHT = 1000;
    public static final int DEFAULT_WIDTH = 1000;

    /**
     * volatile for the double-checked locking in getSupportedFormats, so a thread that sees a
     * non-null list also sees it fully filled.
     */
    private static volatile List<String> supportedFormats;
    private static DocumentBuilder docBuilder;
    private static final DocumentBuilderFactory DOCBUILDER_FACTORY;
    static
    {
        // Initialises Flying Saucer logging once, when the class loads.
        XRLog.init("Initializing PDF Generator logging");
        DOCBUILDER_FACTORY = DocumentBuilderFactory.newInstance();
        // XInclude and DTD validation are off; external entities are answered by the resolver set
        // in getDocumentBuilder.
        DOCBUILDER_FACTORY.setXIncludeAware(false);
        DOCBUILDER_FACTORY.setValidating(false);

    };

    /**
     * Uses the same logger name as SnapshotGenerator, so both classes log under one category.
     */
    protected static final Logger LOG = LoggerFactory.getLogger("com.obvefen.forms.pdf.SnapshotGenerator");

    public static List<String> getSupportedFormats()
    {
        if (supportedFormats == null)
        {
            synchronized (SnapshotFactory.class)
            {
                // Second check under the lock, so two threads that both saw null build the list
                // only once.
                if (supportedFormats == null)
                {
                    List<String> formats = new ArrayList<String>();
                    formats.add(SnapshotFormat.PDF.toString());
                    // PDF comes first, then whichever formats ImageGenerator reports as supported
                    // out of SnapshotFormat.VALUES.
                    formats.addAll(ImageGenerator.getSupportedFormats(SnapshotFormat.VALUES));
                    // The list is filled in a local and published only when complete.
                    supportedFormats = formats;
                }
            }
        }
        return supportedFormats;
    }

    private ServletConfig servletConfig;
    private ServletContext servletContext;
    private SaxonServlet saxonServlet;
    private int defaultWidth;
    private int defaultHeight;
    private String stylesheet;

    /**
     * Null until the first cache() call; the read methods treat a null map as empty.
     */
    private Map<SnapshotFormat, byte[]> cache;

    public SnapshotFactory(ServletContext ctx,
                           ServletConfig cfg,
                           String stylesheet)
    {
        this(ctx, cfg, stylesheet, DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }

    public SnapshotFactory(ServletContext ctx,
                           ServletConfig cfg,
                           String stylesheet,
                           int defaultWidth,
                           int defaultHeight)
    {
        this.servletContext = ctx;
        this.servletConfig = cfg;
        this.stylesheet = stylesheet;
        this.defaultWidth = defaultWidth;
        this.defaultHeight = defaultHeight;
        // Each factory gets its own SaxonServlet built from the same context and config.
        saxonServlet = SaxonServlet.newInstance(ctx, cfg);
    }

    public ServletConfig getServletConfig()
    {
        return servletConfig;
    }

    public ServletContext getServletContext()
    {
        return servletContext;
    }

    public SaxonServlet getSaxonServlet()
    {
        return saxonServlet;
    }

    public String getStylesheet()
    {
        return stylesheet;
    }

    public int getDefaultWidth()
    {
        return defaultWidth;
    }

    public int getDefaultHeight()
    {
        return defaultHeight;
    }

    /**
     * Final, so every subclass keeps the null result for no format and the request wrapping before
     * doCreateSnapshot.
     */
    public final byte[] createSnapshot(HttpServletRequest rq,
                                       HttpServletResponse rs,
                                       SnapshotFormat format) throws ServletException
    {
        SnapshotGenerator g = createGenerator(format);
        if (g == null) return null;

        // The subclass receives the wrapper, not the caller's original request.
        rq = new NestedServletRequest(rq);

        return doCreateSnapshot(rq, rs, g);
    }

    protected abstract byte[] doCreateSnapshot(HttpServletRequest rq,
                                               HttpServletResponse rs,
                                               SnapshotGenerator g) throws ServletException;

    /**
     * Null or NONE gives no generator; any other format always gets one, from PdfGenerator, then
     * ImageGenerator, then the PNG fallback.
     */
    protected SnapshotGenerator createGenerator(SnapshotFormat format) throws ServletException
    {
        // No generator when no snapshot format is requested
        if (format == null || format == SnapshotFormat.NONE) return null;
        SnapshotGenerator gen = null;
        // PDF is checked first, so a format both generators accept goes to PdfGenerator.
        if (PdfGenerator.isGeneratorFor(format))
        {
            gen = new PdfGenerator(this, format);
            return gen;
        }
        else if (ImageGenerator.isGeneratorFor(format))
        {
            gen = new ImageGenerator(this, format);
            return gen;
        }
        else
        {
            // Fall back to PNG for unsupported formats
            LOG.warn("The " + format + " is not enabled by your Java platform/OS. "+ "Generating " +
                             SnapshotFormat.PNG.toString() + " snapshot instead... ");
            // A format neither generator accepts is rendered as PNG, with a warning logged.
            return new ImageGenerator(this, SnapshotFormat.PNG);
        }
    }

    public Document renderStylesheet(HttpServletRequest rq, HttpServletResponse rs) throws IOException,
            ServletException
    {
        return renderStylesheet(rq, rs, getStylesheet());
    }

    public Document renderStylesheet(HttpServletRequest rq,
                                     HttpServletResponse rs,
                                     String stylesheet) throws IOException,
            ServletException
    {
        // These three values are saved so the finally block can put them back; "edit" is not saved
        // and stays "false" after the call.
        String oldEmbed = (String) rq.getAttribute("embed");
        String oldPreview = (String) rq.getAttribute("preview");
        String oldPrint = (String) rq.getAttribute("print");

        rq.setAttribute("edit", "false");
        rq.setAttribute("embed", "true");
        rq.setAttribute("preview", "true");
        rq.setAttribute("print", "true");

        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
            StreamResult result = new StreamResult(baos);
            // The transform writes into the buffer; the mime type comes from the request's format
            // and may be null.
            getSaxonServlet().apply(stylesheet, rq, rs, result, true, getMimeType(rq));

            DocumentBuilder db = getDocumentBuilder();
            // The bytes are decoded as UTF-8 before parsing, so the parser reads characters and
            // does not decode by the document's declared encoding.
            return db.parse(new InputSource(new StringReader(baos.toString("UTF-8"))));
        }
        catch (ParserConfigurationException e)
        {
            // Both parse failures are logged and rethrown as ServletException; IOException from
            // the transform passes through unchanged.
            LOG.error("Could not parse form xhtml", e);
            throw new ServletException("Could not parse form xhtml", e);
        }
        catch (SAXException e)
        {
            LOG.error("Could not parse form xhtml", e);
            throw new ServletException("Could not parse form xhtml", e);
        }
        finally
        {
            // Only attributes that had a value beforehand are restored; one that was unset stays
            // "true".
            if (oldEmbed != null) rq.setAttribute("embed", oldEmbed);
            if (oldPreview != null) rq.setAttribute("preview", oldPreview);
            if (oldPrint != null) rq.setAttribute("print", oldPrint);
        }
    }

    /**
     * Formats are tried in the order pdf, png, jpg, tiff, each as a request parameter or
     * attribute; a parameter "png" with an attribute "pdf" gives "application/pdf". Anything else
     * yields null.
     */
    private String getMimeType(HttpServletRequest rq)
    {
        if ("pdf".equals(rq.getParameter("format")) || "pdf".equals(rq.getAttribute("format")))
        {
            return "application/pdf";
        }
        else if ("png".equals(rq.getParameter("format")) || "png".equals(rq.getAttribute("format")))
        {
            return "image/png";
        }
        else if ("jpg".equals(rq.getParameter("format")) || "jpg".equals(rq.getAttribute("format")))
        {
            return "image/jpg";
        }
        else if ("tiff".equals(rq.getParameter("format")) || "tiff".equals(rq.getAttribute("format")))
        {
            return "image/tiff";
        }
        return null;
    }

    /**
     * A later call for the same format replaces the stored bytes.
     */
    public void cache(SnapshotFormat format, byte[] gen)
    {
        if (cache == null) cache = new HashMap<SnapshotFormat, byte[]>();
        cache.put(format, gen);
    }

    public boolean isCached(SnapshotFormat format)
    {
        if (cache == null) return false;
        // containsKey, so a format cached with null bytes still counts as cached, though getCached
        // then returns null.
        return cache.containsKey(format);
    }

    public byte[] getCached(SnapshotFormat format)
    {
        if (cache == null) return null;
        return cache.get(format);
    }

    private DocumentBuilder getDocumentBuilder() throws ParserConfigurationException
    {
        // A fresh builder per call, so no builder is shared between requests.
        DocumentBuilder db = DOCBUILDER_FACTORY.newDocumentBuilder();
        db.setEntityResolver(new EntityResolver()
        {

            @Override
            public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException
            {
                // Every external entity, such as a DTD named in a DOCTYPE, resolves to a bare XML
                // declaration, so parsing never fetches it.
                return new InputSource(new StringReader("<?xml version='1.0' encoding='UTF-8'?>"));
            }

        });
        return db;
    }
}
