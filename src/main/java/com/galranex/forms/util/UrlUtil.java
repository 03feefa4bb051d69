package com.galranex.forms.util;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Classifies the URLs rules and documents call. Connector services are addressed by a short
 * code as the first path segment ("/google/...", "/box/...", ...), with or without the host of
 * the server; {@link com.galranex.forms.ui.util.UrlRewriteUtil} puts the configured connector
 * host in front of them.
 */
public class UrlUtil {

	/** The context path of the application itself. */
	public static final String OBVEFEN_PATH = "/obvefen";

	protected UrlUtil() {
	}

	/**
	 * @return the path and query of the URL (what follows the scheme and authority), or the URL
	 *         itself when it cannot be parsed
	 */
	public static String getUriPathQuery(String url) {
		if (url == null) {
			return null;
		}
		try {
			URI uri = new URI(url);
			String path = uri.getRawPath();
			if (path == null) {
				return url;
			}
			StringBuilder sb = new StringBuilder(path);
			if (uri.getRawQuery() != null) {
				sb.append('?').append(uri.getRawQuery());
			}
			if (uri.getRawFragment() != null) {
				sb.append('#').append(uri.getRawFragment());
			}
			return sb.toString();
		} catch (URISyntaxException e) {
			return url;
		}
	}

	/** @return whether the path of the URL starts with the segment (case-insensitive) */
	protected static boolean hasFirstSegment(String url, String segment) {
		String path = getUriPathQuery(url);
		if (path == null) {
			return false;
		}
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		String lower = path.toLowerCase();
		return lower.equals(segment) || lower.startsWith(segment + "/") || lower.startsWith(segment + "?");
	}

	public static boolean isGoogleUrl(String url) {
		return hasFirstSegment(url, "google");
	}

	public static boolean isPveUrl(String url) {
		return hasFirstSegment(url, "pve");
	}

	public static boolean isBoxUrl(String url) {
		return hasFirstSegment(url, "box");
	}

	public static boolean isSharepointUrl(String url) {
		return hasFirstSegment(url, "sharepoint");
	}

	public static boolean isFreshbooksUrl(String url) {
		return hasFirstSegment(url, "freshbooks");
	}

	/** @return whether the URL addresses this application ("/obvefen/...") */
	public static boolean isObvefenUrl(String url) {
		return hasFirstSegment(url, OBVEFEN_PATH.substring(1));
	}

	/**
	 * @return whether the URL is served by this server: a URL without scheme and host, or one of
	 *         this application
	 */
	public static boolean isInternalUrl(String url) {
		if (url == null) {
			return false;
		}
		try {
			URI uri = new URI(url);
			if (uri.getScheme() == null && uri.getHost() == null) {
				return true;
			}
			String host = uri.getHost();
			if (host != null && ("localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host))) {
				return isObvefenUrl(url);
			}
			return false;
		} catch (URISyntaxException e) {
			return false;
		}
	}
}
