/*
 * Answers three questions about uploaded content: what MIME type its leading bytes show, whether
 * observed types fit the file types an upload allows, and which parameter or extension goes with a
 * type. Detection tries byte signatures first, then zip entry names for PK archives, then a UTF-8
 * text check with markup and JSON shape tests, else application/octet-stream. Allow checks go
 * through baseType and FILE_TYPE_MIMES, whose built-in named types addFileTypeMimes can change at
 * runtime; EXTENSIONS is filled once in the static block and only read afterwards.
 */
package com.obvefen.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * MIME type helpers: content type parameters, type detection from the content's leading bytes,
 * file extensions and the named file types upload controls may restrict to.
 */
public class MimeUtil {

    public static final String OCTET_STREAM = "application/octet-stream";

    /** Bytes read from a stream to detect its type (zip based formats need their entry names). */
    private static final int SNIFF_LENGTH = 64 * 1024;

    /** Named file types an upload control can allow (UploadControlType.contentTypes). */
    private static final Map<String, List<String>> FILE_TYPE_MIMES = new ConcurrentHashMap<String, List<String>>();

    /**
     * Looked up by lowercased base type; both XML types map to the same xml extension.
     */
    private static final Map<String, String> EXTENSIONS = new LinkedHashMap<String, String>();

    static {
        EXTENSIONS.put("application/pdf", "pdf");
        EXTENSIONS.put("image/png", "png");
        EXTENSIONS.put("image/jpeg", "jpg");
        EXTENSIONS.put("image/gif", "gif");
        EXTENSIONS.put("image/bmp", "bmp");
        EXTENSIONS.put("image/tiff", "tif");
        EXTENSIONS.put("image/svg+xml", "svg");
        EXTENSIONS.put("text/xml", "xml");
        EXTENSIONS.put("application/xml", "xml");
        EXTENSIONS.put("text/html", "html");
        EXTENSIONS.put("application/xhtml+xml", "xhtml");
        EXTENSIONS.put("text/plain", "txt");
        EXTENSIONS.put("text/csv", "csv");
        EXTENSIONS.put("application/rtf", "rtf");
        EXTENSIONS.put("application/json", "json");
        EXTENSIONS.put("application/zip", "zip");
        EXTENSIONS.put("application/msword", "doc");
        EXTENSIONS.put("application/vnd.ms-excel", "xls");
        EXTENSIONS.put("application/vnd.ms-powerpoint", "ppt");
        EXTENSIONS.put("application/vnd.visio", "vsd");
        EXTENSIONS.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
        EXTENSIONS.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx");
        EXTENSIONS.put("application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx");
        EXTENSIONS.put("application/vnd.oasis.opendocument.text", "odt");
        EXTENSIONS.put("application/vnd.oasis.opendocument.spreadsheet", "ods");
        EXTENSIONS.put("application/x-ole-storage", "ole");

        FILE_TYPE_MIMES.put("Image", Arrays.asList("image/*"));
        FILE_TYPE_MIMES.put("PDF", Arrays.asList("application/pdf"));
        FILE_TYPE_MIMES.put("Text", Arrays.asList("text/plain", "text/csv"));
        FILE_TYPE_MIMES.put("XML", Arrays.asList("text/xml", "application/xml"));
        FILE_TYPE_MIMES.put("HTML", Arrays.asList("text/html", "application/xhtml+xml"));
        // application/x-ole-storage sits in Word, Excel and PowerPoint because the OLE2 signature
        // check returns that one type for all of them, so any OLE2 file passes each of these
        // three.
        FILE_TYPE_MIMES.put("Word", Arrays.asList("application/msword", "application/x-ole-storage",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/rtf"));
        FILE_TYPE_MIMES.put("Excel", Arrays.asList("application/vnd.ms-excel", "application/x-ole-storage",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"));
        FILE_TYPE_MIMES.put("PowerPoint", Arrays.asList("application/vnd.ms-powerpoint", "application/x-ole-storage",
                "application/vnd.openxmlformats-officedocument.presentationml.presentation"));
        FILE_TYPE_MIMES.put("Zip", Arrays.asList("application/zip"));
    }

    /**
     * Adds (or replaces) a named file type from a comma-separated MIME type list
     * (obvefen.upload.file.type.&lt;name&gt;.mimes). A null or blank list is ignored.
     */
    public static void addFileTypeMimes(String fileType, String mimes) {
        // Blank names or lists are ignored, leaving any existing entry as it was.
        if (fileType == null || fileType.trim().isEmpty() || mimes == null || mimes.trim().isEmpty()) {
            return;
        }
        List<String> list = new ArrayList<String>();
        // Entries are trimmed and lowercased and empty ones dropped, e.g. " Application/PDF ,
        // ,text/plain" stores [application/pdf, text/plain]; a list of only commas stores an empty
        // list, so that name then allows nothing.
        for (String m : mimes.split(",")) {
            m = m.trim().toLowerCase(Locale.ROOT);
            if (!m.isEmpty()) {
                list.add(m);
            }
        }
        // The name keeps its case; the same name again replaces the earlier list, built-in ones
        // included.
        FILE_TYPE_MIMES.put(fileType.trim(), list);
    }

    /**
     * True when every observed type is allowed. An allowed entry is either a named file type (see
     * {@link #addFileTypeMimes}) or a MIME type, where "type/*" allows any subtype.
     */
    public static boolean areMimeTypesInAllowedFileTypes(List<String> mimeTypes, List<String> allowedFileTypes) {
        // No restriction lets everything pass; with a restriction, a null list of observed types
        // fails while an empty list passes, since the loop finds nothing to reject.
        if (allowedFileTypes == null || allowedFileTypes.isEmpty()) {
            return true;
        }
        if (mimeTypes == null) {
            return false;
        }
        for (String mimeType : mimeTypes) {
            if (!isMimeTypeAllowed(mimeType, allowedFileTypes)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isMimeTypeAllowed(String mimeType, List<String> allowedFileTypes) {
        if (mimeType == null) {
            return false;
        }
        // Parameters and case are dropped before matching, so "IMAGE/PNG; x=1" is compared as
        // image/png.
        String base = baseType(mimeType);
        for (String allowed : allowedFileTypes) {
            if (allowed == null) {
                continue;
            }
            // An entry that is not a named type is taken as a MIME type itself, lowercased.
            List<String> mimes = FILE_TYPE_MIMES.get(allowed.trim());
            if (mimes == null) {
                mimes = Arrays.asList(allowed.trim().toLowerCase(Locale.ROOT));
            }
            for (String m : mimes) {
                if (m.equals(base) || (m.endsWith("/*") && base.startsWith(m.substring(0, m.length() - 1)))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String baseType(String contentType) {
        int semi = contentType.indexOf(';');
        // e.g. " Text/HTML ; charset=utf-8" gives text/html.
        return (semi < 0 ? contentType : contentType.substring(0, semi)).trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Returns a parameter of a content type, e.g. the filename of
     * "application/pdf; filename=\"a b.pdf\"". Names are matched case-insensitively; quoted values
     * lose their quotes and backslash escapes.
     *
     * @return the value, or defaultValue when the content type or the parameter is missing.
     */
    public static String getContentTypeParameter(String contentType, String name, String defaultValue) {
        if (contentType == null || name == null) {
            return defaultValue;
        }
        // Walks from one ';' to the next; at the top of the loop i always points at a ';', or is
        // -1 once no separator is left.
        int i = contentType.indexOf(';');
        int len = contentType.length();
        while (i >= 0 && i < len) {
            i++; // past ';'
            while (i < len && Character.isWhitespace(contentType.charAt(i))) {
                i++;
            }
            int eq = i;
            // The name ends at '=' or at the next ';', so a bare parameter such as "; inline" has
            // a name but no value.
            while (eq < len && contentType.charAt(eq) != '=' && contentType.charAt(eq) != ';') {
                eq++;
            }
            String pname = contentType.substring(i, eq).trim();
            String value = null;
            int next;
            if (eq < len && contentType.charAt(eq) == '=') {
                int v = eq + 1;
                while (v < len && Character.isWhitespace(contentType.charAt(v))) {
                    v++;
                }
                // Inside quotes a backslash makes the next character literal and the value runs to
                // the closing quote, so ';' there does not split: filename="a\"b;c" gives a"b;c.
                if (v < len && contentType.charAt(v) == '"') {
                    StringBuilder sb = new StringBuilder();
                    int k = v + 1;
                    while (k < len && contentType.charAt(k) != '"') {
                        char c = contentType.charAt(k);
                        if (c == '\\' && k + 1 < len) {
                            c = contentType.charAt(++k);
                        }
                        sb.append(c);
                        k++;
                    }
                    value = sb.toString();
                    // The next ';' is searched only after the closing quote; Math.min keeps the
                    // start within the string when that quote is missing.
                    next = contentType.indexOf(';', Math.min(k + 1, len));
                } else {
                    next = contentType.indexOf(';', v);
                    value = (next < 0 ? contentType.substring(v) : contentType.substring(v, next)).trim();
                }
            } else {
                next = eq < len ? eq : -1;
            }
            if (pname.equalsIgnoreCase(name)) {
                // A matched name without a value gives defaultValue; the first matching parameter
                // wins over later ones of the same name.
                return value != null ? value : defaultValue;
            }
            i = next;
        }
        return defaultValue;
    }

    /**
     * Detects the type of a stream from its first bytes. The stream is read but not closed.
     */
    public static String getMimeType(InputStream is) {
        if (is == null) {
            return null;
        }
        try {
            byte[] buf = new byte[SNIFF_LENGTH];
            int n = 0;
            int r;
            // Keeps reading until the buffer is full or read returns 0 or -1, since one call may
            // return fewer bytes than are available; only the bytes read go on to detection.
            while (n < buf.length && (r = is.read(buf, n, buf.length - n)) > 0) {
                n += r;
            }
            return getMimeType(Arrays.copyOf(buf, n));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Detects the type of content from its leading bytes.
     *
     * @return the MIME type, application/octet-stream for unknown binary content, or null for no
     *         content.
     */
    public static String getMimeType(byte[] b) {
        if (b == null || b.length == 0) {
            return null;
        }
        if (startsWith(b, "%PDF-")) {
            return "application/pdf";
        }
        // Values above 127 are narrowed to byte by startsWith, so 0x89 matches the signed byte
        // -119 in the content.
        if (startsWith(b, 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A)) {
            return "image/png";
        }
        if (startsWith(b, 0xFF, 0xD8, 0xFF)) {
            return "image/jpeg";
        }
        if (startsWith(b, "GIF87a") || startsWith(b, "GIF89a")) {
            return "image/gif";
        }
        // Content of 14 bytes or fewer that starts with BM falls through, e.g. the two bytes BM
        // are detected as text/plain.
        if (startsWith(b, "BM") && b.length > 14) {
            return "image/bmp";
        }
        if (startsWith(b, 'I', 'I', 0x2A, 0x00) || startsWith(b, 'M', 'M', 0x00, 0x2A)) {
            return "image/tiff";
        }
        if (startsWith(b, "{\\rtf")) {
            return "application/rtf";
        }
        if (startsWith(b, 0xD0, 0xCF, 0x11, 0xE0, 0xA1, 0xB1, 0x1A, 0xE1)) {
            // OLE2 compound document: Word, Excel, PowerPoint, Visio ... cannot be told apart here
            return "application/x-ole-storage";
        }
        // A zip local file header; the entry names decide between the Office Open XML types, a
        // type named by a mimetype entry and a plain zip.
        if (startsWith(b, 'P', 'K', 0x03, 0x04)) {
            return getZipMimeType(b);
        }
        String text = getText(b);
        if (text != null) {
            String t = text.trim();
            String lower = t.toLowerCase(Locale.ROOT);
            if (lower.startsWith("<!doctype html") || lower.startsWith("<html")) {
                return "text/html";
            }
            // Any text that starts with '<' and ends with '>' counts as markup; an <svg anywhere
            // in it then gives image/svg+xml ahead of HTML and XML.
            if (lower.startsWith("<?xml") || (lower.startsWith("<") && lower.endsWith(">"))) {
                if (lower.contains("<svg")) {
                    return "image/svg+xml";
                }
                if (lower.contains("<html")) {
                    return "text/html";
                }
                return "text/xml";
            }
            // JSON is recognised only by its outer brackets, e.g. {"a":1} or [1,2]; nothing is
            // parsed.
            if ((t.startsWith("{") && t.endsWith("}")) || (t.startsWith("[") && t.endsWith("]"))) {
                return "application/json";
            }
            // Any other text, including one that is empty or only whitespace after the byte order
            // mark, is plain text.
            return "text/plain";
        }
        return OCTET_STREAM;
    }

    /** Zip based formats are told apart by their entries. */
    private static String getZipMimeType(byte[] b) {
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(b))) {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                String name = e.getName();
                // A mimetype entry is read up to 100 bytes and its trimmed text returned as the
                // type.
                if ("mimetype".equals(name)) {
                    byte[] m = new byte[100];
                    int n = zis.read(m);
                    if (n > 0) {
                        return new String(m, 0, n, StandardCharsets.US_ASCII).trim();
                    }
                }
                // Otherwise the first entry under word/, xl/ or ppt/ decides; entries are checked
                // in archive order, so whichever comes first wins.
                if (name.startsWith("word/")) {
                    return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                }
                if (name.startsWith("xl/")) {
                    return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                }
                if (name.startsWith("ppt/")) {
                    return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
                }
            }
        } catch (IOException e) {
            // truncated: the entries seen so far did not tell
        }
        // Also the result when the entries run out without a mimetype, word/, xl/ or ppt/ entry,
        // e.g. an archive of images.
        return "application/zip";
    }

    /** The content as text when it is valid UTF-8 without control characters, else null. */
    private static String getText(byte[] b) {
        // A UTF-8 byte order mark is skipped so the decoded text starts with the content itself
        // and the '<', '{' and '[' checks still work.
        int start = startsWith(b, 0xEF, 0xBB, 0xBF) ? 3 : 0;
        java.nio.charset.CharsetDecoder dec = StandardCharsets.UTF_8.newDecoder();
        String s;
        try {
            s = dec.decode(java.nio.ByteBuffer.wrap(b, start, b.length - start)).toString();
        } catch (java.nio.charset.CharacterCodingException e) {
            // the sniffed prefix may end inside a multi-byte character
            if (b.length >= SNIFF_LENGTH) {
                // For a full 64 KiB prefix the last three bytes are dropped, enough to remove a
                // cut character of up to four bytes, and the rest is decoded with String, which
                // replaces bytes it cannot decode instead of throwing.
                s = new String(b, start, b.length - start - 3, StandardCharsets.UTF_8);
            } else {
                return null;
            }
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Control characters other than tab, newline, carriage return and form feed mark the
            // content as binary, e.g. a NUL byte.
            if (c < 0x20 && c != '\n' && c != '\r' && c != '\t' && c != '\f') {
                return null;
            }
        }
        return s;
    }

    private static boolean startsWith(byte[] b, String prefix) {
        return startsWith(b, prefix.getBytes(StandardCharsets.US_ASCII));
    }

    private static boolean startsWith(byte[] b, int... prefix) {
        byte[] p = new byte[prefix.length];
        for (int i = 0; i < prefix.length; i++) {
            p[i] = (byte) prefix[i];
        }
        return startsWith(b, p);
    }

    private static boolean startsWith(byte[] b, byte[] p) {
        if (b.length < p.length) {
            return false;
        }
        for (int i = 0; i < p.length; i++) {
            if (b[i] != p[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the usual file extension (without dot) of a MIME type, or null when unknown.
     */
    public static String getMimeTypeExtension(String mimeType) {
        if (mimeType == null) {
            return null;
        }
        // Parameters and case do not matter, e.g. "Application/PDF; name=a" gives pdf; types
        // without an entry give null.
        return EXTENSIONS.get(baseType(mimeType));
    }
}
