/*
 * Checks MimeUtil's content sniffing from leading bytes, the mapping of a type to its extension,
 * matching of types against allowed file-type categories, and reading one parameter from a
 * Content-Type value.
 */
package com.obvefen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class MimeUtilTest {

    @Test
    public void detectsTypesFromContentAndChecksAllowedFileTypes() {
        assertEquals("application/pdf", MimeUtil.getMimeType("%PDF-1.4\n...".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("image/png", MimeUtil.getMimeType(new byte[] { (byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A, 0 }));
        assertEquals("text/xml", MimeUtil.getMimeType("<?xml version=\"1.0\"?><a/>".getBytes(StandardCharsets.UTF_8)));
        assertEquals("pdf", MimeUtil.getMimeTypeExtension("application/pdf"));

        // an upload restricted to images accepts a PNG but not a PDF
        assertTrue(MimeUtil.areMimeTypesInAllowedFileTypes(Arrays.asList("image/png"), Arrays.asList("Image")));
        assertFalse(MimeUtil.areMimeTypesInAllowedFileTypes(Arrays.asList("application/pdf"), Arrays.asList("Image")));

        // The quoted value comes back without quotes and with its space kept, and the index
        // parameter before it is skipped.
        assertEquals("a b.pdf", MimeUtil.getContentTypeParameter("application/pdf; index=2; filename=\"a b.pdf\"", "filename", null));
        // A value lacking the parameter yields the default passed as the third argument.
        assertEquals("x", MimeUtil.getContentTypeParameter("application/pdf", "filename", "x"));
    }
}
