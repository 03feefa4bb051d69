package com.galranex.forms.storage;

/**
 * Restricts the children a PersisterURIHandler lists under a folder path. Folder names end with
 * PersisterUtil.PATH_SEPARATOR, so the two kinds are told apart by that trailing separator.
 */
public enum PathFilter {
	FILES_ONLY,
	FOLDERS_ONLY
}
