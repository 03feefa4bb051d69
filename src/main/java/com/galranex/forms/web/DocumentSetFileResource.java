/*
 * Answers GET with either a zip of the whole document set or the XML of one of its documents, both
 * read from request attributes that earlier filters set. The zip holds one entry per entry of
 * DocumentSetUtil.exportDocSet, named by its key plus ".xml".
 */
package com.galranex.forms.web;

import java.io.IOException;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerException;

import com.galranex.forms.core.Handler;
import com.galranex.forms.core.Resource;
import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.instance.DocumentSet;
import com.galranex.forms.document.instance.util.XMLExporter;
import com.galranex.forms.ui.util.DocumentSetUtil;

/**
 * The files of a document set of a form type (the set in docSetAttribute, LoadDocumentSetFilter):
 * GET .../docset/{id}/file/{id}.zip, the zip DocumentSetResource redirects to (one XML file per
 * document, DocumentSetUtil.exportDocSet), and GET .../docset/{id}/document/{doc}, the XML of one
 * document (the URIs of output.type=uri-list).
 */
public class DocumentSetFileResource extends Resource {

	public DocumentSetFileResource(final String docSetAttribute, final String documentIdAttribute) {
		handle("GET", new Handler() {
			public void handle(String path, HttpServletRequest request, HttpServletResponse response)
					throws ServletException, IOException {
				DocumentSet docSet = (DocumentSet) request.getAttribute(docSetAttribute);
				String documentId = (String) request.getAttribute(documentIdAttribute);
				// A null id attribute selects the whole-set zip; any non-null id, even one
				// matching no document, takes the single-document path.
				if (documentId == null) {
					response.setContentType("application/zip");
					ZipOutputStream zip = new ZipOutputStream(response.getOutputStream());
					for (Map.Entry<String, byte[]> e : DocumentSetUtil.exportDocSet(docSet).entrySet()) {
						zip.putNextEntry(new ZipEntry(e.getKey() + ".xml"));
						zip.write(e.getValue());
						zip.closeEntry();
					}
					// finish writes the end of the zip without closing the servlet output stream.
					zip.finish();
					return;
				}
				for (Document d : docSet.getDocuments()) {
					// Ids are compared with equals on the requested id, so a document whose id is
					// null never matches.
					if (documentId.equals(d.getId())) {
						response.setContentType("text/xml; charset=utf-8");
						try {
							XMLExporter.export(d, response.getOutputStream());
						} catch (TransformerException e) {
							throw new ServletException(e);
						}
						return;
					}
				}
				// Reached only when no document has the id; nothing has been written yet.
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		});
	}
}
