/*
 * Checks that UrlUtil classifies relative and absolute URLs by their first path segment, and that
 * only relative URLs count as internal.
 */
package com.galranex.forms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UrlUtilTest {

	@Test
	public void connectorUrlsAreRecognisedByTheirFirstPathSegment() {
		assertTrue(UrlUtil.isGoogleUrl("/google/drive/files?id=1"));
		assertTrue(UrlUtil.isBoxUrl("http://example.com/box/folders"));
		// A segment that merely starts with box does not match.
		assertFalse(UrlUtil.isBoxUrl("/boxes/1"));
		assertEquals("/google/drive?q=1", UrlUtil.getUriPathQuery("https://h.example/google/drive?q=1"));
	}

	@Test
	public void relativeUrlsAreInternal() {
		assertTrue(UrlUtil.isInternalUrl("/obvefen/web/forms"));
		assertFalse(UrlUtil.isInternalUrl("http://example.com/obvefen/web"));
	}
}
