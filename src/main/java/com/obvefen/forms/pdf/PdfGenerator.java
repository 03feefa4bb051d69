package com.obvefen.forms.pdf;

import com.galranex.forms.action.type.SnapshotFormat;
import com.galranex.forms.util.CacheUtil;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.util.FileUtil;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.RandomAccessFileOrArray;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xhtmlrenderer.pdf.ITextFSImage;
import org.xhtmlrenderer.pdf.ITextRenderer;
import org.xhtmlrenderer.pdf.ITextUserAgent;
import org.xhtmlrenderer.pdf.PDFAsImage;
import org.xhtmlrenderer.resource.ImageResource;
import org.xhtmlrenderer.util.XRLog;

/**
 * The PdfGenerator generates a PDF file (pdf) out of a a document model and the
 * prepared XHTML resulting of passing the form's stylesheet.
 *
 */
public class PdfGenerator extends SnapshotGenerator {
    /**
     * Static initializer.
     */
    static {
        // Disable the ImageIO disk cache
        try {
            // ImageIO otherwise may buffer decoded images in temporary files; turning the cache
            // off keeps image reading in memory.
            ImageIO.setUseCache(false);
        } catch (Throwable t) {
            // Any Throwable is caught so that class loading never fails here; generation then runs
            // with the default ImageIO cache setting.
            LOG.warn("Could not disable ImageIO caching ...");
        }
    }

    /**
     * @param format
     * @return true if a generator can be build for the given format.
     * @throws ServletException
     */
    public static boolean isGeneratorFor(SnapshotFormat format) throws ServletException {
        if (format == null) {
            return false;
        }

        // Formats match by literal, ignoring case.
        return SnapshotFormat.PDF.getLiteral().equalsIgnoreCase(format.getLiteral());
    }

    /**
     * Must run before any renderer is created, because getFontFilePaths returns null until then.
     * It shares the class lock with getFontTile, so two initializations never copy the same font
     * file at once.
     */
    public static synchronized void initializeFontFilePaths(ServletContext ctx) throws IOException {
        List<String> result = new ArrayList<String>();

        // Font files
        for (String path : ctx.getResourcePaths("/WEB-INF/fonts")) {
            // Only TrueType files are registered; the check ignores case, so "A.TTF" is accepted.
            if (!path.toLowerCase().endsWith(".ttf")) {
                continue;
            }

            String fontFile = getFontTile(ctx, path);
            // A font that cannot be resolved is skipped with a warning, so one bad entry does not
            // stop initialization.
            if (fontFile == null) {
                LOG.warn("Could not resolve font path {}. Ignoring ...", path);
            } else {
                result.add(fontFile);
            }
        }

        // Font Awesome fonts
        Set<String> paths = ctx.getResourcePaths("/" + ApplicationContainer.getCssPath() + "/fonts/fontawesome");
        for (String path : paths) {
            if (!path.toLowerCase().endsWith(".ttf")) {
                continue;
            }

            String fontFile = getFontTile(ctx, path);
            if (fontFile == null) {
                LOG.warn("Could not resolve font path {}. Ignoring ...", path);
            } else {
                result.add(fontFile);
            }
        }

        // The list is replaced as a whole and never changed afterwards, so renderers iterating it
        // always see a complete list.
        fontFilePaths = Collections.unmodifiableList(result);
    }

    /** Renderer used to generate pages. */
    private ITextRenderer renderer;

    /**
     * Index of the next document.
     */
    private int nextDocument = 1;

    /**
     * File paths for all Fonts
     */
    private static List<String> fontFilePaths;

    /**
     * Creates a new generator.
     * @param factory
     * @param format
     */
    public PdfGenerator(SnapshotFactory factory, SnapshotFormat format) {
        // Pages render into an in-memory buffer; finish() relies on this when it casts the stream
        // back to ByteArrayOutputStream.
        super(factory, new ByteArrayOutputStream(), format);
    }

    /**
     * @return the renderer used on page rendering.
     */
    protected ITextRenderer getITextRenderer() {
        return renderer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void generatePage(HttpServletRequest rq, HttpServletResponse rs) throws ServletException {
        LOG.debug("Generating " + getFormat() + " snapshot for page " + nextDocument + " ...");

        // With a cached snapshot nothing is rendered; finish() returns the cached bytes instead.
        if (getFactory().isCached(getFormat())) {
            return;
        }

        try {
            Document doc = getFactory().renderStylesheet(rq, rs);
            // Serializing the page DOM is costly, so it only happens when trace logging is on.
            if (LOG.isTraceEnabled()) {
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                StringWriter sw = new StringWriter();
                StreamResult result = new StreamResult(sw);
                DOMSource source = new DOMSource(doc);
                transformer.transform(source, result);
                LOG.trace("Page source\n{}", sw.toString());
            }

            // The first page creates the renderer; later pages reuse it, so all pages land in a
            // single PDF.
            ITextRenderer r = getITextRenderer();
            if (r == null) {
                r = createRenderer(rq, rs, null, null);
            }

            // Relative references resolve against this base; the user agent then hands them to
            // resolveAndOpenStream.
            r.setDocument(doc, "http://" + DUMMY_HOST);
            r.layout();

            // The field is still null on the first page. It is assigned only after createPDF
            // succeeds, so a failed first page leaves no renderer and finish() returns null.
            if (getITextRenderer() == null) {
                /*
                 * We need to make sure that the document is not closed on subsequent runs,
                 * so we need to pass "false" to the #createPDF( ) method.
                 */
                r.createPDF(getOutputStream(), false);
                renderer = r;
            } else {
                /*
                 * nextDocument is the page number following the pages already
                 * written, so that parts will be added individually.
                 */
                r.writeNextDocument(nextDocument);
            }

            // This is the total page count across all pages written so far. For example, if the
            // first page produced 3 PDF pages, the next page is written starting at 4.
            int pageCount = r.getOutputDevice().getWriter().getPageNumber();
            LOG.debug("Page count after writing form: " + pageCount);
            nextDocument = pageCount + 1;

        } catch (Exception e) {
            throw new ServletException("Could not generate PDF", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] finish() throws ServletException {
        if (getFactory().isCached(getFormat())) {
            LOG.info("Reused cached " + getFormat() + " snapshot");
            return getFactory().getCached(getFormat());

        } else if (getITextRenderer() == null) {
            // Callers must handle a null result when no page was printable.
            LOG.warn("No " + getFormat() + " snapshot generated. Make sure that at least one page is printable");
            return null;

        } else {
            // Because createPDF was called with false, the document stays open until here; it must
            // be finished before the bytes are read.
            getITextRenderer().finishPDF();

            try {
                getOutputStream().flush();

                byte[] snapshot = ((ByteArrayOutputStream) getOutputStream()).toByteArray();
                LOG.info(getFormat() + " snapshot generated ({} bytes)", snapshot != null ? snapshot.length : -1);
                // The bytes are cached per format so later generators of the same factory skip
                // rendering.
                getFactory().cache(getFormat(), snapshot);
                return snapshot;

            } catch (IOException e) {
                throw new ServletException("Could not generate PDF", e);
            }
        }
    }

    /**
     * @param rq
     * @param rs
     * @param dotsPerPoint
     * @param dotsPerPixel
     * @return the renderer to be used to generate the PDF.
     * @throws DocumentException
     * @throws IOException
     *
     */
    protected ITextRenderer createRenderer(final HttpServletRequest rq, final HttpServletResponse rs, Double dotsPerPoint, Integer dotsPerPixel) throws DocumentException,
            IOException {
        final ITextRenderer renderer;
        // If dotsPerPoint is given, dotsPerPixel must be non-null as well. generatePage passes
        // null for both and so gets the default resolution.
        if (dotsPerPoint != null) {
            renderer = new ITextRenderer(dotsPerPoint.floatValue(), dotsPerPixel.intValue());
        } else {
            renderer = new ITextRenderer();
        }

        setupSharedContext(renderer.getSharedContext(), rq);

        ITextUserAgent ua = new ITextUserAgent(renderer.getOutputDevice()) {
            /**
             * Resolves the stream for the given uri.
             * 
             * @see org.xhtmlrenderer.pdf.ITextUserAgent#resolveAndOpenStream(String)
             */
            @Override
            protected InputStream resolveAndOpenStream(String uriStr) {
                // URIs are resolved first, then opened through the generator so they are fetched
                // in the context of the current request and response.
                return PdfGenerator.this.resolveAndOpenStream(rq, rs, resolveURI(uriStr));
            }

            /**
             * Resolves the image resource for the given uri. PDF files are embedded as images, all other
             * images are scaled to the dots per pixel of the shared context.
             * 
             * @see org.xhtmlrenderer.pdf.ITextUserAgent#getImageResource(String)
             */
            @Override
            public ImageResource getImageResource(String uri) {
                ImageResource resource = null;
                uri = resolveURI(uri);
                if (resource == null) {
                    LOG.debug("Resolving image resource {}", uri);
                    // The stream is closed in the finally block on every path. Only the non-PDF
                    // branch reads it; PDF files are read through the output device's reader by
                    // URL.
                    InputStream is = resolveAndOpenStream(uri);
                    if (is != null) {
                        try {
                            // PDF
                            URL url = new URL(uri);
                            // Only the URL path is tested, ignoring case, so a query string after
                            // ".pdf" does not hide a PDF.
                            if (url.getPath() != null && url.getPath().toLowerCase().endsWith(".pdf")) {
                                PdfReader reader = renderer.getOutputDevice().getReader(url);
                                PDFAsImage image = new PDFAsImage(url);
                                // The first page sets the image size, converted from points to
                                // renderer dots. For example, a 595 x 842 point page at 20 dots
                                // per point gives 11900 x 16840.
                                Rectangle rect = reader.getPageSizeWithRotation(1);
                                image.setInitialWidth(rect.getWidth() * renderer.getOutputDevice().getDotsPerPoint());
                                image.setInitialHeight((rect.getHeight() * renderer.getOutputDevice().getDotsPerPoint()));
                                resource = new ImageResource(image);
                            } else {
                                // scale needed for anything but PDF see ITextFSImage#scale
                                Image image = Image.getInstance(RandomAccessFileOrArray.InputStreamToArray(is));
                                // make image resolution consistent with css dpi resolution

                                float factor = getSharedContext().getDotsPerPixel();
                                // This matches the image to the CSS pixel resolution. For example,
                                // a 100 x 50 image with a factor of 20 becomes 2000 x 1000.
                                image.scaleAbsolute(image.getPlainWidth() * factor, image.getPlainHeight() * factor);
                                resource = new ImageResource(new ITextFSImage(image));
                            }
                        } catch (Exception e) {
                            // Errors are only logged, so one unreadable image does not abort the
                            // page; it falls back to an empty resource.
                            XRLog.exception("Can't read image file; unexpected problem for URI '" + uri + "'", e);
                        } finally {
                            try {
                                is.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                    if (resource == null) {
                        // cache an empty resource for URIs that could not be read
                        resource = new ImageResource(null);
                    }
                    // Empty resources are cached too, so a failing URI resolves to the same empty
                    // image for the rest of this renderer's use.
                    _imageCache.put(uri, resource);
                }
                return resource;
            }
        };
        // The link is needed both ways: the agent reads dots per pixel from the shared context,
        // and the context sends resource lookups to the agent.
        ua.setSharedContext(renderer.getSharedContext());
        renderer.getSharedContext().setUserAgentCallback(ua);

        // Register the cached font files

        for (String fontFile : getFontFilePaths()) {
            LOG.debug("Including font for PDF generation: {}", fontFile);
            // Identity-H addresses glyphs by id, so characters outside single-byte code pages can
            // be rendered.
            renderer.getFontResolver().addFont(fontFile, "Identity-H", false);
        }

        return renderer;
    }

    /**
     * Copies the font resource at the given path into the fonts cache, unless it is already there.
     * 
     * @param ctx
     * @param path
     * @return the path of the cached font file, or null if the resource could not be found.
     * @throws IOException
     */
    public static synchronized String getFontTile(ServletContext ctx, String path) throws IOException {
        // The resource path is mirrored below the cache directory. For example,
        // "/WEB-INF/fonts/a.ttf" is written to <cache>/fonts/WEB-INF/fonts/a.ttf.
        File fontsCache = CacheUtil.getTempFile("/fonts");
        URL pathUrl = ctx.getResource(path);
        if (pathUrl != null) {
            // Cache the font
            File fontFile = new File(fontsCache, path);
            // An existing cached file is reused as is and never refreshed.
            if (!fontFile.exists()) {
                fontsCache.mkdirs();
                // Nested resource paths need their own parent directories under the cache.
                fontFile.getParentFile().mkdirs();

                InputStream is = pathUrl.openStream();
                FileOutputStream fos = new FileOutputStream(fontFile);
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                try {
                    LOG.debug("Caching PDF Generator font file {} ...", fontFile);
                    FileUtil.copy(is, bos);
                } finally {
                    bos.close();
                    is.close();
                }
            }

            return fontFile.toString();

        }
        // Null means the context has no such resource; callers skip the font.
        return null;
    }

    /**
     * @return All font file paths needed for PDF creation.
     * @throws IOException
     */
    protected List<String> getFontFilePaths() throws IOException {
        // Null until initializeFontFilePaths has run.
        return fontFilePaths;
    }

}
