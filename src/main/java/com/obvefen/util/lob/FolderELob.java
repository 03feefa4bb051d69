package com.obvefen.util.lob;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A large object kept as files in a folder of its own under {@link GridUtil#getTempFolder()}:
 * a single uploaded file ({@link #readFrom}) or the expanded entries of a zip archive
 * ({@link #expandFrom}). Paths given to {@link #getFile} are relative to the folder (a leading "/"
 * is allowed) and may not leave it. The caller deletes the folder when done.
 */
public class FolderELob {

    private File folder;

    /** When set, getFiles only returns files with one of these extensions (no dot, any case). */
    private String[] extensions;

    public FolderELob() {
    }

    /**
     * @return the folder, created on first use.
     */
    public synchronized File getFolder() {
        if (folder == null) {
            try {
                folder = GridUtil.createFolder("elob");
            } catch (IOException e) {
                throw new IllegalStateException("Could not create a large object folder", e);
            }
        }
        return folder;
    }

    public void setExtensions(String[] extensions) {
        this.extensions = extensions;
    }

    /**
     * Stores the stream as a file named name. The stream is read to its end but not closed.
     */
    public void readFrom(String name, InputStream is) throws IOException {
        File f = resolve(name);
        f.getParentFile().mkdirs();
        Files.copy(is, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public void readFrom(String name, FileInputStream is) throws IOException {
        readFrom(name, (InputStream) is);
    }

    /**
     * Expands a zip archive into the folder.
     *
     * @throws IOException
     *             when the stream is not a zip archive (no entry can be read) or an entry would
     *             be written outside the folder.
     */
    public void expandFrom(InputStream is) throws IOException {
        ZipInputStream zis = new ZipInputStream(is);
        int entries = 0;
        ZipEntry e;
        while ((e = zis.getNextEntry()) != null) {
            entries++;
            File f = resolve(e.getName());
            if (e.isDirectory()) {
                f.mkdirs();
            } else {
                f.getParentFile().mkdirs();
                Files.copy(zis, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            zis.closeEntry();
        }
        if (entries == 0) {
            throw new IOException("Not a zip archive");
        }
    }

    public void expandFrom(FileInputStream is) throws IOException {
        expandFrom((InputStream) is);
    }

    /**
     * @return the files in the folder and its subfolders (sorted by path), filtered by the
     *         extensions when set.
     */
    public Iterator<File> getFiles() {
        List<File> files = new ArrayList<File>();
        collect(getFolder(), files);
        Collections.sort(files);
        return files.iterator();
    }

    private void collect(File dir, List<File> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File c : children) {
            if (c.isDirectory()) {
                collect(c, files);
            } else if (hasExtension(c.getName())) {
                files.add(c);
            }
        }
    }

    private boolean hasExtension(String name) {
        if (extensions == null || extensions.length == 0) {
            return true;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        for (String ext : extensions) {
            if (ext != null && lower.endsWith("." + ext.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the file at path in the folder (it may not exist), or null when path leaves the
     *         folder.
     */
    public File getFile(String path) {
        try {
            return resolve(path);
        } catch (IOException e) {
            return null;
        }
    }

    public InputStream getInputStream(String path) throws FileNotFoundException {
        File f = getFile(path);
        if (f == null) {
            throw new FileNotFoundException(path);
        }
        return new FileInputStream(f);
    }

    private File resolve(String path) throws IOException {
        String p = path == null ? "" : path.replace('\\', '/');
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        File root = getFolder().getCanonicalFile();
        File f = new File(root, p).getCanonicalFile();
        if (!f.toPath().startsWith(root.toPath())) {
            throw new IOException("Path leaves the large object folder: " + path);
        }
        return f;
    }

    /**
     * Deletes the folder and everything in it.
     *
     * @return true when it is gone.
     */
    public synchronized boolean deleteFolder() {
        if (folder == null) {
            return true;
        }
        delete(folder);
        return !folder.exists();
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
