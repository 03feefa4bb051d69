package com.galranex.forms.util;

import java.io.File;

import com.galranex.forms.document.mapping.FormGenerationMapping;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.space.Space;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.ColorScheme;
import com.galranex.forms.user.User;
import com.galranex.util.FileUtil;

/**
 * The server's temp folder, where generated files (forms, static resources, styles, fonts, the
 * XML catalog) are cached under paths relative to it.
 * <p>
 * Generated pages of a form type are kept in
 * {@value #FORMS_CACHE_PATH_PREFIX}/tenant/user/application/forms/formType/ (those of the forms
 * of a flow type in .../flows/flowType/), the resources made from the PDF mappings of a type in
 * .../mappings/type/mapping/, and styles and space logos under {@value #STATIC_CACHE_PATH_PREFIX}.
 * The clear* methods delete these folders when what they were made from changes; their cachePath
 * is the absolute path of the temp folder.
 */
public class CacheUtil {

	/** Folder (under the temp folder) of the cached generated forms. */
	public static final String FORMS_CACHE_PATH_PREFIX = "/forms";

	/** Folder (under the temp folder) of the cached static resources. */
	public static final String STATIC_CACHE_PATH_PREFIX = "/static";

	private static File tempFolder = new File(System.getProperty("java.io.tmpdir"), "obvefen");

	private CacheUtil() {
	}

	public static synchronized File getTempFolder() {
		return tempFolder;
	}

	public static synchronized void setTempFolder(File folder) {
		tempFolder = folder;
	}

	/**
	 * @param path a path relative to the temp folder ("/" separated, a leading "/" or not)
	 * @return the file at the path in the temp folder; "/" gives the folder itself
	 */
	public static File getTempFile(String path) {
		File folder = getTempFolder();
		if (path == null) {
			return folder;
		}
		String p = path.replace('\\', '/');
		while (p.startsWith("/")) {
			p = p.substring(1);
		}
		if (p.length() == 0) {
			return folder;
		}
		File f = new File(folder, p.replace('/', File.separatorChar));
		// a path may not lead out of the temp folder
		try {
			if (!f.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
				throw new IllegalArgumentException("Path outside the temp folder: " + path);
			}
		} catch (java.io.IOException e) {
			throw new IllegalArgumentException("Bad temp path: " + path, e);
		}
		return f;
	}

	/**
	 * Deletes the cached files under the folder (an absolute path within the temp folder); the
	 * folder itself is kept.
	 */
	public static void clearCache(String path) {
		if (path == null) {
			return;
		}
		File dir = new File(path);
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				FileUtil.deleteDirectory(f);
			} else {
				f.delete();
			}
		}
	}

	private static final String FORMS = "forms";
	private static final String FLOWS = "flows";
	private static final String MAPPINGS = "mappings";
	private static final String STYLES = "styles";
	private static final String SPACES = "spaces";

	/** @return the path segment made of the text, without the characters a file name may not hold */
	private static String segment(String s) {
		if (s == null || s.length() == 0) {
			return "null";
		}
		String r = FormsUtil.removeInvalidFileNameChars(s).replace("..", "_");
		return r.length() == 0 ? "_" : r;
	}

	private static String path(String... segments) {
		StringBuilder sb = new StringBuilder();
		for (String s : segments) {
			sb.append('/').append(segment(s));
		}
		return sb.toString();
	}

	/** @return the folder (relative to the temp folder) of the cached files of the user's application */
	private static String applicationPath(User user, Application app) {
		return FORMS_CACHE_PATH_PREFIX + path(user.getTenant() != null ? user.getTenant().getId() : null, user.getId(), app.getId());
	}

	private static String userPath(User user) {
		return FORMS_CACHE_PATH_PREFIX + path(user.getTenant() != null ? user.getTenant().getId() : null, user.getId());
	}

	/**
	 * @return the path (relative to the temp folder) of the cached page of the form type for the
	 *         request's variant: every value the page depends on is part of the file name. The
	 *         page of a form of a flow type is kept with the flow type.
	 */
	public static String makeCachedXHTMLPath(User owner, Application app, FormType formType, boolean embed, String scheme,
			String themeId, String styleId, String locale, String device, int index, boolean frameless) {
		FlowType flowType = FormsUtil.getFlowType(formType);
		String folder = flowType != null ? applicationPath(owner, app) + path(FLOWS, flowType.getId(), FORMS, formType.getId())
				: applicationPath(owner, app) + path(FORMS, formType.getId());
		String name = (embed ? "embed" : "page") + "_" + segment(scheme) + "_" + segment(themeId) + "_" + segment(styleId)
				+ "_" + segment(locale) + "_" + segment(device) + "_" + index + (frameless ? "_frameless" : "") + ".xhtml";
		return folder + "/" + name;
	}

	/**
	 * @return the path (relative to the temp folder) of a resource (page information, page
	 *         images) made from the PDF template of the mapping of the type
	 */
	public static String makeCachedPdfMappingResourcePath(Application app, String typeId, FormGenerationMapping fgm,
			String descriptor, String extension) {
		return applicationPath(app.getOwner(), app) + path(MAPPINGS, typeId, fgm.getId()) + "/" + segment(descriptor) + "."
				+ segment(extension);
	}

	/** @return the path (relative to the temp folder) of the style sheet made from the color scheme */
	public static String makeCachedStylePath(ColorScheme colorScheme) {
		long updated = colorScheme.getUpdated() != null ? colorScheme.getUpdated().getTime() : 0L;
		return STATIC_CACHE_PATH_PREFIX + path(STYLES, colorScheme.getId()) + "/" + updated + ".css";
	}

	/** @return the path (relative to the temp folder) of the logo of the space, of its version */
	public static String makeCachedSpaceLogoPath(Space space) {
		return STATIC_CACHE_PATH_PREFIX + path(SPACES, space.getTenant(), space.getId()) + "/logo_" + space.getVersion();
	}

	/** Deletes the folder (a path relative to the temp folder) with what it holds. */
	private static void delete(String cachePath, String relative) {
		File root = cachePath != null ? new File(cachePath) : getTempFolder();
		File f = new File(root, relative.substring(1).replace('/', File.separatorChar));
		if (f.isDirectory()) {
			FileUtil.deleteDirectory(f);
		} else if (f.exists()) {
			f.delete();
		}
	}

	/** Deletes the cached files of the application (of its owner). */
	public static void clearApplicationCache(Application app) {
		if (app != null && app.getOwner() != null) {
			delete(null, applicationPath(app.getOwner(), app));
		}
	}

	/** Deletes the cached pages of all form types of the user. */
	public static void clearFormCache(String cachePath, User user) {
		clearInApplications(cachePath, user, FORMS);
	}

	/** Deletes the cached pages of all flow types of the user. */
	public static void clearFlowCache(String cachePath, User user) {
		clearInApplications(cachePath, user, FLOWS);
	}

	private static void clearInApplications(String cachePath, User user, String kind) {
		File root = cachePath != null ? new File(cachePath) : getTempFolder();
		File userFolder = new File(root, userPath(user).substring(1).replace('/', File.separatorChar));
		File[] apps = userFolder.listFiles();
		if (apps == null) {
			return;
		}
		for (File app : apps) {
			File f = new File(app, kind);
			if (f.isDirectory()) {
				FileUtil.deleteDirectory(f);
			}
		}
	}

	/** Deletes the cached pages of all form types of the application. */
	public static void clearFormCache(String cachePath, User user, Application app) {
		delete(cachePath, applicationPath(user, app) + path(FORMS));
	}

	/** Deletes the cached pages of all flow types of the application. */
	public static void clearFlowCache(String cachePath, User user, Application app) {
		delete(cachePath, applicationPath(user, app) + path(FLOWS));
	}

	/** Deletes the cached pages and PDF mapping resources of the form type. */
	public static void clearFormCache(String cachePath, User user, Application app, FormType formType) {
		clearFormCache(cachePath, user, app, formType, true);
	}

	/**
	 * Deletes the cached pages of the form type (of a form of a flow type, the flow type's).
	 *
	 * @param mappingResources whether the resources made from its PDF mappings go too (they
	 *            change only with the templates, not with an edit of the type)
	 */
	public static void clearFormCache(String cachePath, User user, Application app, FormType formType,
			boolean mappingResources) {
		FlowType flowType = FormsUtil.getFlowType(formType);
		if (flowType != null) {
			clearFlowCache(cachePath, user, app, flowType, mappingResources);
		}
		delete(cachePath, applicationPath(user, app) + path(FORMS, formType.getId()));
		if (mappingResources) {
			delete(cachePath, applicationPath(user, app) + path(MAPPINGS, formType.getId()));
		}
	}

	/** Deletes the cached pages and PDF mapping resources of the flow type. */
	public static void clearFlowCache(String cachePath, User user, Application app, FlowType flowType) {
		clearFlowCache(cachePath, user, app, flowType, true);
	}

	/**
	 * Deletes the cached pages of the forms of the flow type.
	 *
	 * @param mappingResources whether the resources made from its PDF mappings go too
	 */
	public static void clearFlowCache(String cachePath, User user, Application app, FlowType flowType,
			boolean mappingResources) {
		delete(cachePath, applicationPath(user, app) + path(FLOWS, flowType.getId()));
		if (mappingResources) {
			delete(cachePath, applicationPath(user, app) + path(MAPPINGS, flowType.getId()));
		}
	}

	/** Deletes the resources made from the PDF template of the mapping of the type. */
	public static void clearPdfMappingResourceCache(String cachePath, User user, Application app, String typeId,
			FormGenerationMapping fgm) {
		delete(cachePath, applicationPath(app.getOwner() != null ? app.getOwner() : user, app)
				+ path(MAPPINGS, typeId, fgm.getId()));
	}

	/** Deletes the style sheets made from the color scheme. */
	public static void clearStyleCache(ColorScheme colorScheme) {
		if (colorScheme != null) {
			delete(null, STATIC_CACHE_PATH_PREFIX + path(STYLES, colorScheme.getId()));
		}
	}
}
