package com.obvefen.tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.saxon.om.ListIterator;
import net.sf.saxon.value.TextFragmentValue;

/**
 * An example form data acceptor that receives an HTTP POST and forwards the documents to an XSLT for rendering.
 */
public class GalleryServlet extends ProcessDocsetServlet {
	/**
	 * Apply the given process to the given document set.
	 */
	@Override
	public void apply(Map<String, byte[]> documents, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Null or zero-length documents are skipped, and each remaining one becomes a text value
		// that the XSLT reads from the "documents" attribute. Bytes are decoded with the platform
		// default charset.
		List documentList = new ArrayList();
		for (String key : documents.keySet()) {
			byte[] doc = documents.get(key);
			if (doc != null && doc.length > 0) {
				documentList.add(new TextFragmentValue(new String(doc), null));
			}
		}
		request.setAttribute("documents", new ListIterator(documentList));
		RequestDispatcher dispatcher = request.getRequestDispatcher("/WEB-INF/xsl/tools/gallery/formprocessed.xsl");
		dispatcher.forward(request, response);
	}
}
