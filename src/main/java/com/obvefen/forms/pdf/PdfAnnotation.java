package com.obvefen.forms.pdf;

import org.eclipse.xsd.XSDAnnotation;

/**
 * The Class PdfAnnotation.
 */
public class PdfAnnotation {

  private XSDAnnotation anno;

  /**
   * Instantiates a new pdf annotation.
   * 
   * @param anno
   *          the anno
   */
  public PdfAnnotation(XSDAnnotation anno) {
    this.anno = anno;
  }

  /**
   * Gets the filename.
   * 
   * @return the filename, always null
   */
  public String getFilename() {
    // Returns null whatever annotation this wraps.
    return null;
  }

}
