package com.obvefen.forms.pdf;

import com.galranex.forms.action.type.SnapshotFormat;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xhtmlrenderer.simple.Graphics2DRenderer;
import org.xhtmlrenderer.simple.XHTMLPanel;
import org.xhtmlrenderer.swing.NaiveUserAgent;

/**
 * The Class ImageGenerator. Generates an image snapshot of a formtype or flow in any format
 * supported by an ImageIO writer.
 */
public class ImageGenerator extends SnapshotGenerator {
  private Graphics2DRenderer renderer;

  /**
   * Checks if is generator for.
   * 
   * @param format
   *          the format
   * @return true, if is generator for
   */
  public static boolean isGeneratorFor(SnapshotFormat format) {
    // A null format is never supported. Otherwise the format is supported only if ImageIO has a
    // writer registered under its literal.
    if (format == null)
      return false;
    final Iterator<ImageWriter> writerIter =
        ImageIO.getImageWritersByFormatName(format.getLiteral());
    return (writerIter != null && writerIter.hasNext());
  }

  /**
   * pageDimensions and pages are parallel lists: index i in each describes the same page. reset()
   * clears both together.
   */
  private List<Dimension> pageDimensions = new ArrayList<Dimension>();

  private List<Graphics2DRenderer> pages = new ArrayList<Graphics2DRenderer>();

  /**
   * Instantiates a new image generator.
   * 
   * @param factory
   *          the factory
   * @param format
   *          the format
   */
  public ImageGenerator(SnapshotFactory factory, SnapshotFormat format) {
    super(factory, new ByteArrayOutputStream(), format);
  }

  /**
   * Gets the renderer.
   * 
   * @return the renderer
   */
  public Graphics2DRenderer getRenderer() {
    return renderer;
  }

  /**
   * Gets the pages.
   * 
   * @return the pages
   */
  public List<Graphics2DRenderer> getPages() {
    return pages;
  }

  /**
   * Gets the page dimensions.
   * 
   * @return the pageDimensions
   */
  public List<Dimension> getPageDimensions() {
    return pageDimensions;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.obvefen.forms.pdf.SnapshotGenerator#generatePage(javax.servlet.http.HttpServletRequest
   * , javax.servlet.http.HttpServletResponse)
   */
  @Override
  public void generatePage(HttpServletRequest rq, HttpServletResponse rs) throws ServletException {
    // The page number logged is 1-based and counts the page about to be added.
    LOG.info("Generating " + getFormat() + " snapshot for page " + (getPages().size() + 1) + " ...");
    // First check if we have cached the snapshot
    if (getFactory().isCached(getFormat())) {
      return;
    }
    try {

      // Render stylesheet
      Document doc = getFactory().renderStylesheet(rq, rs, getFactory().getStylesheet());

      // Output document
      if (LOG.isTraceEnabled()) {
        // The document is serialised only when trace logging is on, since this costs a full extra
        // transform per page.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        StringWriter sw = new StringWriter();
        StreamResult result = new StreamResult(sw);
        DOMSource source = new DOMSource(doc);
        transformer.transform(source, result);
        LOG.trace("Page source\n{}", sw.toString());
      }

      // Render page to image. Using existing renderer
      // will generate all the images on the same file
      Graphics2DRenderer r = getRenderer();
      // While the renderer field is null, a new renderer is created for every page. Each one is
      // kept in pages, not in the field.
      if (r == null)
        r = createRenderer(rq, rs);
      // Relative links in the document resolve against the DUMMY_HOST base URL.
      r.setDocument(doc, "http://" + DUMMY_HOST);
      Dimension d = calculateDimensions(r);

      // Add to our list of pages
      getPages().add(r);
      getPageDimensions().add(d);
    } catch (Exception e) {
      throw new ServletException("Could not generate " + getFormat() + " image", e);
    }
  }

  /**
   * Lays out at 1024x1024, renders into a buffer of the minimum size, then reads the minimum size
   * again. The height is capped by getDimension. Example: a minimum size of 800x3000 and a
   * dimension height of 2500 give 800x2500. A zero width or height makes the BufferedImage
   * constructor throw IllegalArgumentException.
   */
  private Dimension calculateDimensions(Graphics2DRenderer r) {
    // First layout the document, Use an address space of 1024x1024
    // We should actually use the page dimensions defined in the CSS
    // but we are not caring about page for Images here
    int imageType = BufferedImage.TYPE_INT_RGB;
    BufferedImage buff = new BufferedImage(1024, 1024, imageType);
    Graphics2D g = (Graphics2D) buff.getGraphics();
    r.layout(g, null);
    g.dispose();

    // Now get the minimum size and render once more to get
    // the actual size :-/
    Rectangle rect = r.getMinimumSize();
    buff = new BufferedImage((int) rect.getWidth(), (int) rect.getHeight(), imageType);
    g = (Graphics2D) buff.getGraphics();
    r.render(g);
    g.dispose();
    // Get the minimum size after rendering
    rect = r.getMinimumSize();

    Dimension d = getDimension(r);
    return new Dimension((int) rect.getWidth(), Math.min((int) d.getHeight(), (int) rect
        .getHeight()));
  }

  /**
   * Gets the image.
   * 
   * @return the image
   */
  protected BufferedImage getImage() {
    // The combined image is as wide as the widest page and as tall as all pages together. Example:
    // pages of 800x600 and 700x400 give 800x1000.
    int width = 0;
    int height = 0;
    for (Dimension d : getPageDimensions()) {
      width = Math.max(width, d.width);
      height += d.height;
    }
    return new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
  }

  /**
   * Gets the page image.
   * 
   * @param page
   *          the page
   * @param image
   *          the image
   * @return the page image
   */
  protected BufferedImage getPageImage(int page, BufferedImage image) {
    // With a combined image, each page is drawn at the full combined width, so narrower pages are
    // padded. The height is always the page's own.
    Dimension d = getPageDimensions().get(page);
    return new BufferedImage(image != null ? image.getWidth() : d.width, d.height,
        BufferedImage.TYPE_INT_RGB);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.obvefen.forms.pdf.SnapshotGenerator#finish()
   */
  @Override
  public byte[] finish() throws ServletException {
    // First check if we have cached the snapshot
    if (getFactory().isCached(getFormat())) {
      // Return existing snapshot
      LOG.info("Reused cached " + getFormat() + " snapshot");
      return getFactory().getCached(getFormat());
    }
    ImageOutputStream ios = null;
    try {
      BufferedImage image = null;
      // Get the ImageWriter instance and prepare all parameters
      ImageWriter writer = ImageIO.getImageWritersByFormatName(getFormat().getLiteral()).next();
      ios = ImageIO.createImageOutputStream(getOutputStream());
      writer.setOutput(ios);
      ImageWriteParam param = getWriterParameters(writer);
      // Writers that accept sequences get one image per page. All others get a single image with
      // the pages stacked vertically.
      if (writer.canWriteSequence()) {
        writer.prepareWriteSequence(null);
      } else {
        image = getImage();
      }
      // Now render into the image passed as an argument
      int y = 0; // Y offset per page
      for (int i = 0; i < getPages().size(); i++) {
        // Get the page renderer and image
        Graphics2DRenderer r = getPages().get(i);
        BufferedImage pageImage = getPageImage(i, image);

        // Set background to white unless otherwise specified
        Graphics2D g = (Graphics2D) pageImage.getGraphics();
        // TYPE_INT_RGB pixels start as zero, which is black, so the page is filled white before
        // rendering.
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, pageImage.getWidth(), pageImage.getHeight());

        // Render page to graphics
        r.render(g);
        g.dispose();

        if (image == null) {
          // Write this page to the sequence
          IIOImage iioImage = new IIOImage(pageImage, null, null);
          writer.writeToSequence(iioImage, param);
        } else {
          // Draw this page into the combined image
          Graphics2D ig = (Graphics2D) image.getGraphics();
          ig.drawImage(pageImage, null, 0, y);
          ig.dispose();
        }

        // Increase offset
        y += pageImage.getHeight();
      }
      if (image == null) {
        writer.endWriteSequence();
      } else {
        image.getGraphics().dispose();
        IIOImage iioImage = new IIOImage(image, null, null);
        writer.write(null, iioImage, param);
      }
      // The stream is flushed and closed before its bytes are read, so everything the writer
      // produced is in the byte array.
      ios.flush();
      ios.close();
      ios = null;
      writer.reset();

      // Reset generator
      reset();

      // Output image
      byte[] snapshot = ((ByteArrayOutputStream) getOutputStream()).toByteArray();
      LOG.info(getFormat() + " snapshot generated ({} bytes)",
          snapshot != null ? snapshot.length : -1);

      // Cache this image in the factory
      getFactory().cache(getFormat(), snapshot);

      // And return an array with the contents of our stream
      return snapshot;
    } catch (IOException e) {
      throw new ServletException("Could not generate " + getFormat() + " image", e);
    } finally {
      if (ios != null) {
        try {
          ios.close();
        } catch (IOException ignored) {
          // Nothing more can be done with the stream here
        }
      }
    }
  }

  /**
   * Gets the writer parameters.
   * 
   * @param writer
   *          the writer
   * @return the writer parameters
   */
  private ImageWriteParam getWriterParameters(ImageWriter writer) {
    ImageWriteParam param = writer.getDefaultWriteParam();
    // Tiling is turned off only where the writer supports it. Calling setTilingMode otherwise
    // throws UnsupportedOperationException.
    if (param.canWriteTiles())
      param.setTilingMode(ImageWriteParam.MODE_DISABLED);
    return param;
  }

  private void reset() {
    // Remove all render pages and dimensions
    getPageDimensions().clear();
    getPages().clear();
  }

  /**
   * Creates the renderer.
   * 
   * @param rq
   *          the request
   * @param rs
   *          the response
   * @return the renderer
   */
  protected Graphics2DRenderer createRenderer(final HttpServletRequest rq,
      final HttpServletResponse rs) {
    Graphics2DRenderer r = new Graphics2DRenderer();

    // Setup shared context
    setupSharedContext(r.getSharedContext(), rq);

    // We install things that extend the functionality of
    // the renderer with some callbacks
    r.getSharedContext().setUserAgentCallback(new NaiveUserAgent() {
      protected InputStream resolveAndOpenStream(String uriStr) {
        // Every resource the renderer loads goes through this generator, using the request and
        // response that created the renderer.
        return ImageGenerator.this.resolveAndOpenStream(rq, rs, resolveURI(uriStr));
      }
    });

    return r;
  }

  /**
   * Gets the supported formats.
   * 
   * @param formats
   *          the formats
   * @return the supported formats
   */
  public static List<String> getSupportedFormats(List<SnapshotFormat> formats) {
    List<String> result = new ArrayList<String>();
    // A null list returns every ImageIO writer name. Otherwise a name is kept when it equals a
    // listed format's toString, and it is added once per matching entry.
    for (String format : ImageIO.getWriterFormatNames()) {
      if (formats == null)
        result.add(format);
      else {
        for (Object o : formats) {
          if (o != null && format.equals(o.toString())) {
            result.add(format);
          }
        }
      }
    }
    return result;
  }

  /**
   * Gets the dimension.
   * 
   * @param r
   *          the r
   * @return the dimension
   */
  protected Dimension getDimension(Graphics2DRenderer r) {
    XHTMLPanel xhtml = r.getPanel();
    Dimension d = getDimension(xhtml.getRootBox());
    // Falls back to the renderer's minimum size when the root box gives no dimension.
    if (d == null) {
      Rectangle minSize = r.getMinimumSize();
      d = new Dimension((int) minSize.getWidth(), (int) minSize.getHeight());
    }
    return d;
  }
}
