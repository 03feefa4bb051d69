package com.galranex.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stream and file helpers.
 */
public class FileUtil {

	private static final int BUFFER_SIZE = 8192;

	/**
	 * Copies the whole input to the output. Neither stream is closed.
	 *
	 * @return the number of bytes copied
	 */
	public static long copy(InputStream is, OutputStream os) throws IOException {
		byte[] buf = new byte[BUFFER_SIZE];
		long total = 0;
		int n;
		while ((n = is.read(buf)) != -1) {
			os.write(buf, 0, n);
			total += n;
		}
		os.flush();
		return total;
	}

	/**
	 * Copies size bytes starting at offset, or fewer when the input ends first. Neither stream
	 * is closed.
	 *
	 * @return the number of bytes copied
	 */
	public static long copyRange(InputStream is, long offset, long size, OutputStream os) throws IOException {
		long toSkip = offset;
		while (toSkip > 0) {
			long skipped = is.skip(toSkip);
			if (skipped <= 0) {
				// skip may stop early; read a byte to tell the end of the input apart
				if (is.read() == -1)
					return 0;
				skipped = 1;
			}
			toSkip -= skipped;
		}
		byte[] buf = new byte[BUFFER_SIZE];
		long remaining = size;
		long total = 0;
		while (remaining > 0) {
			int n = is.read(buf, 0, (int) Math.min(buf.length, remaining));
			if (n == -1)
				break;
			os.write(buf, 0, n);
			remaining -= n;
			total += n;
		}
		os.flush();
		return total;
	}

	/**
	 * Reads the whole stream as UTF-8 text. The stream is not closed.
	 */
	public static String readStream(InputStream is) throws IOException {
		return new String(readBytes(is), StandardCharsets.UTF_8);
	}

	/**
	 * Reads the whole stream. The stream is not closed.
	 */
	public static byte[] readBytes(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		copy(is, bos);
		return bos.toByteArray();
	}

	/**
	 * Deletes a directory with everything below it, or a single file. Symbolic links are
	 * deleted, not followed.
	 *
	 * @return true when nothing is left
	 */
	public static boolean deleteDirectory(File dir) {
		if (dir == null || !dir.exists())
			return true;
		if (dir.isDirectory() && !java.nio.file.Files.isSymbolicLink(dir.toPath())) {
			File[] children = dir.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteDirectory(child);
				}
			}
		}
		return dir.delete();
	}

	/**
	 * Creates a new, empty directory with a unique name in java.io.tmpdir, named like
	 * File.createTempFile(prefix, suffix) names files, for example "tmp1234567obvefen_".
	 */
	public static File getTempFile(String prefix, String suffix) throws IOException {
		File f = File.createTempFile(prefix, suffix);
		if (!f.delete() || !f.mkdirs()) {
			throw new IOException("Could not create temporary folder " + f);
		}
		return f;
	}
}
