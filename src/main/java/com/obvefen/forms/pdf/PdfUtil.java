/*
 * Contract for inspecting a PDF read from an input stream: its page count, the size of all pages
 * or of one page, a thumbnail bounded by a maximum width and height or a full page image written
 * to an output stream, and the form-field descriptors on one page.
 */
package com.obvefen.forms.pdf;

import java.awt.Dimension;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

public interface PdfUtil {
    public int getPdfPageCount(InputStream is) throws Exception;
    
    public Dimension[] getPdfPageDimensions(InputStream is) throws Exception;
    
    public Dimension getPdfPageDimension(InputStream is, int pageNumber) throws Exception;
    
    public void getPdfPageThumbnail(InputStream is, int pageNumber, int maxWidth, int maxHeight, OutputStream os) throws Exception;
    
    public void getPdfPageImage(InputStream is, int pageNumber, OutputStream os) throws Exception;
    
    public Set<PdfFormFieldDescriptor> getPdfPageFormFields(InputStream is, int pageNumber) throws Exception;
}
