package com.galranex.forms.storage.util;

import com.galranex.forms.document.type.xsdtype.XSDSchemaType;
import com.galranex.forms.document.type.xsdtype.XSDTypeFactory;
import com.galranex.forms.document.type.xsdtype.XSDTypePackage;
import com.galranex.forms.locale.UTF8PropertyResourceBundle;
import com.galranex.forms.storage.SchemaWrapper;

import java.io.IOException;
import java.io.Reader;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.xsd.XSDSchema;

/**
 * Path helpers for the persister store. Paths use "/" as separator; a path ending with it names
 * a folder.
 */
public class PersisterUtil {

	public static final String PATH_SEPARATOR = "/";

	/**
	 * The last segment of a path, without a trailing separator: "a/b/" and "a/b" both give "b".
	 */
	public static String name(String path) {
		if (path == null) {
			return null;
		}
		String p = path;
		if (p.endsWith(PATH_SEPARATOR)) {
			p = p.substring(0, p.length() - 1);
		}
		int i = p.lastIndexOf(PATH_SEPARATOR);
		return i < 0 ? p : p.substring(i + 1);
	}

	/**
	 * The last segment of a path, keeping a trailing separator when the path names a folder.
	 */
	public static String getLastNameInPath(String path) {
		if (path == null) {
			return null;
		}
		String name = name(path);
		return path.endsWith(PATH_SEPARATOR) ? name + PATH_SEPARATOR : name;
	}

	/**
	 * The folder holding path, ending with the separator, or "" at the root.
	 */
	public static String parent(String path) {
		String p = path.endsWith(PATH_SEPARATOR) ? path.substring(0, path.length() - 1) : path;
		int i = p.lastIndexOf(PATH_SEPARATOR);
		return i < 0 ? "" : p.substring(0, i + 1);
	}

	/**
	 * Joins segments with single separators; null or empty segments are skipped. A trailing
	 * separator on the last segment is kept.
	 */
	public static String path(String... segments) {
		StringBuilder sb = new StringBuilder();
		for (String s : segments) {
			if (s == null || s.length() == 0) {
				continue;
			}
			if (sb.length() > 0) {
				boolean endsSep = sb.charAt(sb.length() - 1) == '/';
				boolean startsSep = s.startsWith(PATH_SEPARATOR);
				if (endsSep && startsSep) {
					s = s.substring(1);
				} else if (!endsSep && !startsSep) {
					sb.append(PATH_SEPARATOR);
				}
			}
			sb.append(s);
		}
		return sb.toString();
	}

	/**
	 * A language (or color scheme) file read as UTF-8 properties.
	 */
	public static UTF8PropertyResourceBundle readUtf8LanguageFile(Reader reader) throws IOException {
		return new UTF8PropertyResourceBundle(reader);
	}

	/**
	 * Adds the schema to the wrapper as a new schema type and returns it. The type's name is
	 * name, or else the last name of origFileName; location, when given, becomes the schema's
	 * location if it has none (it is the file name other schemas of the wrapper import it by).
	 */
	public static XSDSchemaType addSchema(SchemaWrapper sw, XSDSchema schema, String id, String name,
			String description, String origFileName, String location) {
		XSDSchemaType xst = (XSDSchemaType) XSDTypeFactory.eINSTANCE
				.create((EClass) XSDTypePackage.eINSTANCE.getEClassifier("XSDSchemaType"));
		xst.setId(id);
		xst.setName(name != null ? name : getLastNameInPath(origFileName));
		xst.setDescription(description);
		xst.setOrigFileName(origFileName);
		if (schema != null && location != null && schema.getSchemaLocation() == null) {
			schema.setSchemaLocation(location);
		}
		xst.setSchema(schema);
		sw.getSchemaType().add(xst);
		return xst;
	}

	/**
	 * A new schema wrapper holding the schema as its root schema type; the wrapper's metadata
	 * takes the name, description and original file name.
	 */
	public static SchemaWrapper wrapSchema(XSDSchema schema, String id, String name, String description,
			String location, String origFileName, String creator) {
		SchemaWrapper sw = WrapperCreator.createSchemaWrapper(creator);
		sw.getMetadata().setName(name);
		sw.getMetadata().setDescription(description);
		sw.getMetadata().setFileName(origFileName);
		sw.setRootSchemaType(addSchema(sw, schema, id, name, description, origFileName, location));
		return sw;
	}
}
