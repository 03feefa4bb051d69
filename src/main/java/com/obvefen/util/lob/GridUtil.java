package com.obvefen.util.lob;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Where large objects (see {@link FolderELob}) are spooled to disk. The folder is set at startup
 * (the uploads folder under the context's temp dir); until then java.io.tmpdir is used.
 */
public class GridUtil {

    private static volatile File tempFolder;

    public static void setTempFolder(File folder) {
        tempFolder = folder;
    }

    public static File getTempFolder() {
        File f = tempFolder;
        return f != null ? f : new File(System.getProperty("java.io.tmpdir"));
    }

    /**
     * Creates a new, empty folder with a unique name in the temp folder.
     */
    static File createFolder(String prefix) throws IOException {
        File parent = getTempFolder();
        if (!parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("Could not create temp folder " + parent);
        }
        return Files.createTempDirectory(parent.toPath(), prefix).toFile();
    }
}
