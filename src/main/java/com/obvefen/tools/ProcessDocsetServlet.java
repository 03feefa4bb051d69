package com.obvefen.tools;

import com.galranex.forms.ui.util.Utilities;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * This is the base class that can be extended by servlets that process document sets posted from obvefen forms.
 */
public abstract class ProcessDocsetServlet extends HttpServlet {

	/**
	 * Forwards an HTTP GET to the process form XSLT.
	 *
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		RequestDispatcher dispatcher = request.getRequestDispatcher("/WEB-INF/xsl/tools/processform.xsl");
		dispatcher.forward(request, response);
	}

	/**
	 * If a PUT is requested to the servlet, return error.
	 *
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	@Override
	public void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, request.getMethod() + " is not allowed for this URI.");
	}

	/**
	 * If a DELETE is requested to the servlet, return error.
	 *
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	@Override
	public void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, request.getMethod() + " is not allowed for this URI.");
	}

	/**
	 * Process the HTTP POST of the document set. The HTTP POST is a multi-part POST.
     * The method does the following:
	 * <ul>
	 *   <li>
	 *       Extracts the documents from the request.
	 *   </li>
	 *   <li>
	 *       Calls apply to apply the appropriate process to the documents.
	 *   </li>
	 * </ul>
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Every multipart item is kept, form fields included.
		List<FileItem> items = parseRequest(request);
		// The capacity of 1 is only a starting size and the map grows as items are added.
		Map<String, byte[]> documents = new HashMap<String, byte[]>(1);

		for (FileItem item : items) {
			// Keyed by item name. Items sharing a name overwrite each other, so only the last one
			// reaches apply. get() holds each item's whole content in memory.
			documents.put(item.getName(), item.get());
		}

		// Subclasses receive the documents only after the whole request has been parsed.
		apply(documents, request, response);
	}

	/**
	 * The sub-classes apply the document set as they deem fit.
	 *
	 * @param documents
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	public abstract void apply(Map<String, byte[]> documents, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;

	@Override
	public String getServletInfo() {
		return "Extend this servlet to process document sets posted from a obvefen form.";
	}

	/**
	 * Upload parse failures are rethrown as ServletException, so doPost declares only servlet and
	 * IO exceptions. Items are built with the factory from Utilities.
	 */
	private List<FileItem> parseRequest(HttpServletRequest request) throws ServletException {
		ServletFileUpload upload = new ServletFileUpload(Utilities.getFileItemFactory());

		try {
			return upload.parseRequest(request);
		} catch (FileUploadException e) {
			throw new ServletException(e);
		}
	}
}
