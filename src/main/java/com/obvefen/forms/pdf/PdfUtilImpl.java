/*
 * Reads PDF streams in two ways: with ICEpdf for page counts, unrotated page sizes and PNG
 * renderings of a page, and with iText for describing the AcroForm fields placed on one page. Each
 * public method opens its own document on the caller's stream and disposes or closes it itself, so
 * a stream is consumed by one call. The thumbnail and full-image methods share one private
 * renderer that checks the page index and renders at scale 1.0; the thumbnail is then shrunk with
 * imgscalr. Page indices passed in are zero-based, and the form-field method converts iText's
 * one-based page numbers to match.
 */
package com.obvefen.forms.pdf;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.icepdf.core.pobjects.Document;
import org.icepdf.core.pobjects.PDimension;
import org.imgscalr.Scalr;

public class PdfUtilImpl implements PdfUtil {

	/* (non-Javadoc)
	 * @see com.obvefen.forms.pdf.PdfUtil#getPdfPageCount(java.io.InputStream)
	 */
	@Override
	public int getPdfPageCount(InputStream isPdf) throws Exception {
		Document document = new Document();
		try {
			document.setInputStream(isPdf, "");
			return document.getNumberOfPages();
		} finally {
			// Runs in finally, so the document is released even when loading the stream throws.
			document.dispose();
		}
	}

	/* (non-Javadoc)
	 * @see com.obvefen.forms.pdf.PdfUtil#getPdfPageDimension(java.io.InputStream, int)
	 */
	@Override
	public Dimension getPdfPageDimension(InputStream isPdf, int pageNumber) throws Exception {
		Document document = new Document();
		document.setInputStream(isPdf, "");
		// Rotation == 0.0f so we get the unrotated page width and height
		PDimension pdim = document.getPageDimension(pageNumber, 0.0f);
		document.dispose();
		// The casts truncate fractional points, e.g. a 612.5 x 792.0 page becomes 612 x 792.
		return new Dimension((int)pdim.getWidth(), (int)pdim.getHeight());
	}

	/* (non-Javadoc)
	 * @see com.obvefen.forms.pdf.PdfUtil#getPdfPageDimensions(java.io.InputStream)
	 */
	@Override
	public Dimension[] getPdfPageDimensions(InputStream isPdf) throws Exception {
		Document document = new Document();
		document.setInputStream(isPdf, "");
		// The array length is the page count, and slot i holds the size of zero-based page i.
		Dimension[] dims = new Dimension[document.getNumberOfPages()];
		for (int i = 0; i < document.getNumberOfPages(); i++) {
			PDimension pdim = document.getPageDimension(i, 0.0f);
			dims[i] = new Dimension((int)pdim.getWidth(), (int)pdim.getHeight());
		}
		document.dispose();
		return dims;
	}

	/* (non-Javadoc)
	 * @see com.obvefen.forms.pdf.PdfUtil#getPdfPageThumbnail(java.io.InputStream, int, int, int, java.io.OutputStream)
	 */
	@Override
	public void getPdfPageThumbnail(InputStream isPdf,
			int pageNumber,
			int width,
			int height,
			OutputStream osThumbnail) throws Exception {
		// Render the page at full resolution, then scale it down
		BufferedImage image = _getPdfPageImage(isPdf, pageNumber);
		// AUTOMATIC mode keeps the aspect ratio, so the result matches only one of width or
		// height; the other side comes out smaller.
		BufferedImage thumbImg = 
				Scalr.resize(image, Scalr.Method.QUALITY, Scalr.Mode.AUTOMATIC, width, height,
						new BufferedImageOp[] { Scalr.OP_ANTIALIAS });
		// The PNG goes to the caller's stream, which is left open.
		ImageIO.write(thumbImg, "png", osThumbnail);
		image.flush();
	}

	private BufferedImage _getPdfPageImage(InputStream isPdf,
			int pageNumber) throws Exception {
		Document document = new Document();
		try {
			document.setInputStream(isPdf, "");
			// Valid indices are 0 to count-1; a 3-page document accepts 0, 1 and 2 and rejects 3.
			if (pageNumber < 0 || pageNumber >= document.getNumberOfPages()) {
				throw new Exception("pageNumber not found in PDF");
			}
			BufferedImage image = (BufferedImage) document.getPageImage(
					pageNumber, 
					2,
					2,
					// Rotation == 0. Already included in page image
					0.0f, 
					// 1.0 scale so we get full pixel resolution for the 
					// most optimal scale down.
					1.0f);
			// The image is returned while the finally block still disposes the document; callers
			// encode it after that.
			return image;
		} finally {
			document.dispose();
		}
	}

	@Override
	public void getPdfPageImage(InputStream isPdf, int pageNumber, OutputStream osImage) throws Exception {
		BufferedImage image = _getPdfPageImage(isPdf, pageNumber);
		ImageIO.write(image, "png", osImage);
		image.flush();
	}
	
	/**
	 * AcroFields type codes whose fields are reported; a field of any other type is left out of
	 * the results.
	 */
	private static Set<Integer> MAPPABLE_PDF_FIELD_TYPES = new HashSet<Integer>();
	
	/**
	 * Shared zero-length array used when a field has no appearance states, so every descriptor
	 * gets a non-null array.
	 */
	private static final String[] emptyList = new String[0];
	
	static {
	    MAPPABLE_PDF_FIELD_TYPES.add(new Integer(AcroFields.FIELD_TYPE_CHECKBOX));
	    MAPPABLE_PDF_FIELD_TYPES.add(new Integer(AcroFields.FIELD_TYPE_COMBO));
	    MAPPABLE_PDF_FIELD_TYPES.add(new Integer(AcroFields.FIELD_TYPE_LIST));
	    MAPPABLE_PDF_FIELD_TYPES.add(new Integer(AcroFields.FIELD_TYPE_RADIOBUTTON));
	    MAPPABLE_PDF_FIELD_TYPES.add(new Integer(AcroFields.FIELD_TYPE_TEXT));
	    MAPPABLE_PDF_FIELD_TYPES.add(new Integer(AcroFields.FIELD_TYPE_SIGNATURE));
	}
	
	/* (non-Javadoc)
	 * @see com.obvefen.forms.pdf.PdfUtil#getPdfPageFormFields(java.io.InputStream, int)
	 */
	@Override
	public Set<PdfFormFieldDescriptor> getPdfPageFormFields(InputStream isPdf, int pageNumber ) throws Exception {
	    
        // Get fields for page
        PdfReader templateReader = new PdfReader(isPdf);

        // The stamper writes into a throwaway in-memory buffer; it is created only to reach its
        // AcroFields.
        PdfStamper stamper = new PdfStamper(templateReader, new ByteArrayOutputStream(), '\0', true );

        AcroFields acroFields = stamper.getAcroFields();
        
        Set<PdfFormFieldDescriptor> fieldInfoSet = new HashSet<PdfFormFieldDescriptor>();
		
        Map<String,AcroFields.Item> fields = acroFields.getFields();
        Set<String> fieldNames = fields.keySet();
        String [] selectableValues;
        for (String fieldName:fieldNames) {
                // The first five values describe the field's first widget: page number, then four
                // coordinates in indices 1 to 4.
                float [] rect =  acroFields.getFieldPositions(fieldName); 
                // iText numbers pages from 1, so page 1 becomes index 0 to match pageNumber.
                int pageNum = (int)rect[0] - 1;
                if (pageNum == pageNumber) {
                    int fieldType = acroFields.getFieldType(fieldName);
                    // The int type code is boxed to Integer, which compares equal to the Integer
                    // values added in the static block.
                    if (MAPPABLE_PDF_FIELD_TYPES.contains(fieldType)) {
                    	// Appearance state names, such as the on and off states of a checkbox;
                    	// null is replaced by the empty array.
                    	selectableValues = acroFields.getAppearanceStates(fieldName);
                    	if (selectableValues == null)
                    		selectableValues = emptyList;
                    	fieldInfoSet.add(
                        		new PdfFormFieldDescriptor(
                        				fieldName, 
                        				pageNum,
                        				rect[1],  // Point topLeftX,
                        				rect[2],  // Point topLeftY, 
                        				rect[3],  // Point bottomRightX, 
                        				rect[4],  // Point bottomRightY, 
                        				fieldType,
                        				selectableValues));
                    }
               }
        }
        // Closing finishes the stamper's output into the discarded buffer; the collected
        // descriptors do not depend on it.
        stamper.close();
        
        return fieldInfoSet;
	}
	
}
