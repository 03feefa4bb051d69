package com.galranex.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import com.galranex.forms.servlet.ObvefenContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves _data names from the system-wide _data properties file, which administrators
 * download and upload through the _data page.
 * <p>
 * The resolver constructed last is the one {@link #getInstance()} returns, so a subclass
 * created at startup (for example one that looks at environment properties first) replaces the
 * default one. The properties are shared by all instances.
 * <p>
 * The file lives in the directory named by the setting obvefen.data.defaults.dir (obvefen.properties:
 * work, below the working directory, beside the database and the insight index), so that it lasts
 * across restarts.
 */
public class _DataResolver implements ValueResolver {

	private static final Logger LOGGER = LoggerFactory.getLogger(_DataResolver.class);

	public static final String _DATA_PROPERTIES_FILE_NAME = "_data.properties";

	/** Not below obvefen._data., whose settings are _data values (ObvefenContextListener). */
	public static final String DIR_PROPERTY = "obvefen.data.defaults.dir";

	private static volatile Properties properties = new Properties();

	private static volatile _DataResolver instance = new _DataResolver();

	public _DataResolver() {
		instance = this;
	}

	public static _DataResolver getInstance() {
		return instance;
	}

	public String resolve(String name) {
		if (name == null)
			return null;
		return properties.getProperty(name);
	}

	/**
	 * A _data value has a single value, so the separator is not used.
	 */
	public String resolve(String name, String separator) {
		return resolve(name);
	}

	public boolean canResolve(String name) {
		return name != null && properties.containsKey(name);
	}

	/**
	 * (Re)loads the properties file. A missing file gives no values.
	 */
	public static synchronized void load() {
		Properties p = new Properties();
		File f = getPropertiesFile();
		if (f.isFile()) {
			try {
				InputStream is = new BufferedInputStream(new FileInputStream(f));
				try {
					p.load(is);
				} finally {
					is.close();
				}
			} catch (IOException e) {
				LOGGER.warn("Could not load " + f, e);
			}
		}
		properties = p;
	}

	/**
	 * Replaces the properties file with the stream's content and loads it. The content must be
	 * a valid properties file, else the stored file is left as it was.
	 */
	public static synchronized void upload(InputStream is) throws IOException {
		byte[] content = FileUtil.readBytes(is);
		Properties p = new Properties();
		p.load(new java.io.ByteArrayInputStream(content));

		File f = getPropertiesFile();
		File dir = f.getParentFile();
		if (dir != null && !dir.exists())
			dir.mkdirs();
		OutputStream os = new BufferedOutputStream(new FileOutputStream(f));
		try {
			os.write(content);
		} finally {
			os.close();
		}
		properties = p;
	}

	/**
	 * Writes the properties file to the stream.
	 *
	 * @return false when there is no properties file
	 */
	public static synchronized boolean download(OutputStream os) throws IOException {
		File f = getPropertiesFile();
		if (!f.isFile())
			return false;
		InputStream is = new FileInputStream(f);
		try {
			FileUtil.copy(is, os);
		} finally {
			is.close();
		}
		os.flush();
		return true;
	}

	private static File getPropertiesFile() {
		String dir = ObvefenContextListener.getEnvironment() != null
				? ObvefenContextListener.getConfigParam(DIR_PROPERTY, "work") : System.getProperty(DIR_PROPERTY, "work");
		return new File(dir, _DATA_PROPERTIES_FILE_NAME);
	}
}
