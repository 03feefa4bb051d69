/*
 * Sends form and flow document sets to remote HTTP endpoints and reads documents back from them.
 * Multipart bodies are built by createMultiParts from document submissions, signatures, field
 * name-value pairs and ids, then posted, put or written to the servlet response. The two visitor
 * classes turn bound controls or flow document nodes into name-value pairs, writing into a
 * multipart builder, a URI builder or a query string. The read methods turn a GET or POST response
 * into a parsed Document; the write methods check the reply with acceptWriteHttpStatus. Every
 * method that takes a header map adds the target-namespace header to that caller-supplied map in
 * place when the document type has a target namespace.
 */
package com.galranex.forms.ui.util;

import com.obvefen.http.HttpClientHolder;
import com.obvefen.security.TaskResource;
import com.galranex.ecore.ENodeInfo;
import com.galranex.ecore.ETraversor;
import com.galranex.ecore.ETraversorStrategy;
import com.galranex.ecore.EVisitor;
import com.galranex.ecore.EVisitorContext;
import com.galranex.forms.action.type.util.ActionTypeUtil;
import com.galranex.forms.action.type.util.NotifyDocumentSetPostResponse;
import com.galranex.forms.core.Instance;
import com.galranex.forms.core.NamedNode;
import com.galranex.forms.document.instance.Attribute;
import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.instance.DocumentSet;
import com.galranex.forms.document.instance.Node;
import com.galranex.forms.document.instance.SimpleElement;
import com.galranex.forms.document.instance.Value;
import com.galranex.forms.document.instance.util.XMLExporter;
import com.galranex.forms.document.instance.util.XMLImporter;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.document.type.DocumentTypeContainer;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.flow.type.FlowType;
import com.galranex.forms.form.instance.Control;
import com.galranex.forms.form.instance.Select1Control;
import com.galranex.forms.form.instance.SelectControl;
import com.galranex.forms.form.type.FormType;
import com.galranex.forms.submission.instance.DocumentSubmission;
import com.galranex.forms.submission.instance.DocumentSubmissionSource;
import com.galranex.forms.submission.instance.FormSubmission;
import com.galranex.forms.user.Application;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.util.DocumentsUtil;
import com.galranex.forms.util.RuleListener;
import com.galranex.forms.util.RuleObserver;
import com.galranex.forms.web.ApplicationContainer;
import com.galranex.forms.web.Constants;
import com.galranex.util.ConfigurationAdapter;
import com.galranex.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.util.EntityUtils;
import org.apache.xerces.util.XMLCatalogResolver;
import org.eclipse.emf.ecore.EObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Holds document and type utilities.
 */
public class DocumentSetUtil {
	/**
	 * The logger category is fixed as a string, so log configuration must use this name and not
	 * the class's package name.
	 */
	private static final transient Logger LOGGER = LoggerFactory.getLogger("com.obvefen.forms.ui.util.DocumentSetUtil");
	/**
	 * Header name under which the document type's target namespace is sent with each read or write
	 * request.
	 */
	private static final String HEADER_DOC_URI_TARGET_NAMESPACE = "_obvefen.doc-uri.targetNamespace";

	/**
	 * Visits form controls and writes one pair per bound control with a non-empty value, either as
	 * a multipart text part or as an encoded query pair ending in "&". Each constructor sets only
	 * one target; visitIn checks partBuilder first, so it uses the query builder only when no part
	 * builder was given.
	 */
	public static final class NameValuePairGenerator extends EVisitor<Control> {
		//-- EVisitor implementation --
		MultipartEntityBuilder partBuilder;
		/**
		 * Filled as "name=value&" for each pair; postDocumentSet strips the final "&" before
		 * adding it to the URI.
		 */
		StringBuilder nvQuery;
	
		public NameValuePairGenerator(MultipartEntityBuilder partBuilder) {
			this.partBuilder = partBuilder;
		}
		
		public NameValuePairGenerator(StringBuilder nvQuery) {
			this.nvQuery = nvQuery;
		}
		
		/**
		 * Builds the value string from the binding's values and then emits it; a null or empty
		 * result emits nothing, and the method always returns null.
		 */
		public Object visitIn(Control control, EVisitorContext<Control> ctx) throws UnsupportedEncodingException {
			// a control bound to no document node (a message) has no name to give its pair
			if (control.getBinding() == null || control.getBinding().getName() == null)
				return null;
			// Stays null when there are no values, so such controls are skipped below.
			String s = null;
			// A single-select with a comment value sends only that comment value in place of the
			// bound value.
			if ((control instanceof Select1Control) && (((Select1Control) control).getCommentValue() != null)){
				s = ((SelectControl) control).getCommentValue();
			} else if (control instanceof SelectControl && ((SelectControl) control).getCommentValue() != null){
				// For a multi-select with a comment, the last bound value is replaced by the
				// comment. For example, values [a, b, other] with comment "x" become the list [a,
				// b, x], sent as "a, b, x".
				List<String> values = control.getBinding().getValuesAsStringList();
				values.remove(values.size() - 1);
				values.add(((SelectControl) control).getCommentValue());

				// The list's bracketed string form has its first and last characters cut off,
				// leaving the items joined by the list's own separator.
				s = values.toString();
				s = s.substring(1, s.length() - 1);
			}	else {
				List<String> values = control.getBinding().getValuesAsStringList();
				if (values != null && !values.isEmpty()) {
					s = values.toString();
					s = s.substring(1, s.length() - 1);
				}
			}
			if (s != null && s.length() > 0) {
				// The multipart part is named after the binding; the query form encodes only the
				// value as UTF-8, and the name is appended as it is.
				if (partBuilder != null)
					partBuilder.addTextBody(control.getBinding().getName(), s);
				else {
					nvQuery.append(control.getBinding().getName());
					nvQuery.append("=");
					nvQuery.append(URLEncoder.encode(s, "utf-8"));
					nvQuery.append("&");
				}
			}
			return null;
		}
	}
	
	/**
	 * Visits the SimpleElement nodes of flow documents and writes one pair per element that has
	 * values, named after the element's type. It can write into a multipart builder, a URI builder
	 * or a query string; only the target given to the constructor is set.
	 */
	public static final class FlowNameValuePairGenerator extends EVisitor<Node> {
		MultipartEntityBuilder partBuilder;
		StringBuilder nvQuery;
		URIBuilder uriBuilder;
	
		public FlowNameValuePairGenerator(MultipartEntityBuilder partBuilder) {
			this.partBuilder = partBuilder;
		}
		
		public FlowNameValuePairGenerator(StringBuilder nvQuery) {
			this.nvQuery = nvQuery;
		}
		
		public FlowNameValuePairGenerator(URIBuilder uriBuilder) {
			this.uriBuilder = uriBuilder;
		}

		/**
		 * Traverses each document of the flow's document set in turn, so pairs from all documents
		 * go to the same target in document order.
		 */
		public void generateNVPairs(Flow flow) {
			for(Object obj : flow.getDocumentSet().getDocuments()){
				new ETraversor(this, ETraversorStrategy.VISIT_NODE_STRATEGY).traverse((EObject) obj, null);
			}
		}
		
		/**
		 * Traverses a single document; writeDocument_POST_UrlEncoded uses this with a URI builder.
		 */
		public void generateNVPairs(Document doc) {
			new ETraversor(this, ETraversorStrategy.VISIT_NODE_STRATEGY).traverse(doc, null);
		}

		/**
		 * Joins the element's values with "," and emits one pair, taking a "comment" attribute
		 * into account.
		 */
		public Object visitIn(SimpleElement node, EVisitorContext<Node> ctx) throws UnsupportedEncodingException,
				URISyntaxException {
			String s = null;
			String commentValue = null;
			// Only the first attribute named "comment" is used; its values as one string become
			// the comment value.
			for(Attribute attr : node.getAttributes()){
				if("comment".equals(attr.getName())){
					commentValue = attr.getValuesAsString();
					break;
				}
			}
			
			// the comment value, if any, replaces the last value
			List<Value> values = node.getValues();
			// For example, values "a" and "b" with comment "c" give "a,c"; without a comment they
			// give "a,b". The trailing comma is cut off after the loop.
			if (values != null && !values.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for(Value v : values){
					// The last position is found with indexOf, which matches the first value equal
					// to v.
					if(values.indexOf(v) == values.size() - 1){
						if(commentValue != null){
							sb.append(commentValue);
						} else{
							sb.append(v.getValue());
						}
					} else{
						sb.append(v.getValue());
					}
					sb.append(",");
				}
				s = sb.substring(0, sb.length() - 1);
			}
			
			if (s != null && s.length() > 0) {
				// Targets are checked in order: multipart part, then URI query parameter (encoded
				// by the URI builder), then the hand-built query string.
				if (partBuilder != null)
					partBuilder.addTextBody(((NamedNode) node.getType()).getName(), s);
				else if (uriBuilder != null) {
					uriBuilder.addParameter(((NamedNode) node.getType()).getName(), s);
				} else {
					nvQuery.append(((NamedNode) node.getType()).getName());
					nvQuery.append("=");
					nvQuery.append(URLEncoder.encode(s, "utf-8"));
					nvQuery.append("&");
				}
			}
			return null;
		}
	}

	//-- Multipart HTTP utility methods --
	/**
	 * Exports the document set to a Map of (name, document byte contents) pairs.
	 * @param 	docSet		the document set to export
	 * @return 	a Map (name, value) pairs. The names are the document names, the values are byte[] arrays which contain 
	 * 			the serialized document contents.
	 */
	public static Map<String, byte[]> exportDocSet(DocumentSet docSet) throws ServletException {
		// Each document is serialized to XML in memory; export and transform errors are rethrown
		// as ServletException.
		try {
			Map<String, byte[]> items = new HashMap<String, byte[]>(2);
			for (Iterator<Document> iterator = docSet.getDocuments().iterator(); iterator.hasNext();) {
				Document d = iterator.next();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				XMLExporter.export(d, baos);
				// Keys are root element names made unique per map, so two documents with root
				// "order" are stored as "order" and "order_1".
				items.put(makeUniqueName(d.getRootElement().getName(), items), baos.toByteArray());
			}
			return items;
		}
		catch (IOException e) {
			throw new ServletException(e);
		}
		catch (TransformerException e) {
			throw new ServletException(e);
		}
	}
	
	
	/**
	 * Returns n if it is not yet a key, else the first of n_1, n_2, ... that is free. The loop
	 * runs while i stays positive, so it ends only by returning a free name or when i passes the
	 * int maximum and turns negative, which leads to null.
	 */
	private static String makeUniqueName(String n, Map m) {
		if (!m.containsKey(n)) {
			return n;
		}
		for (int i = 1; i > 0; i++) {
			if (!m.containsKey(n + "_" + i))
				return n + "_" + i;
		}
		return null;
	}
	
	/**
	 * Reads one document by HTTP GET and parses it against every document type of the container.
	 * Returns null for an empty URI, an empty parse result or a "not found"-like status; other
	 * statuses and any I/O or parse error are reported to parseListener and end in
	 * IllegalStateException.
	 */
	public static Document readDocument_GET(final CloseableHttpClient httpClient, DocumentTypeContainer dtc, final DocumentType docType, String uri, 
			XMLImporter importer, XMLCatalogResolver resolver, boolean internalURL, RuleListener.MessageListener parseListener,
			Map<String, String> customHeaders) {
		if (uri == null || uri.length() == 0)
			return null;
		if (docType != null && docType.getTargetNamespace() != null) {
			// customHeaders is the caller's map and is changed here; it must not be null when the
			// type has a namespace.
			customHeaders.put(HEADER_DOC_URI_TARGET_NAMESPACE, docType.getTargetNamespace());
		}
		HttpGet get = null;
		try {
			// The URI builder round-trip makes the URI syntax be checked before the request is
			// built; throwReadException always throws, so a bad URI never reaches the GET.
			URIBuilder builder = new URIBuilder(uri);
			uri = builder.toString();
		} catch (URISyntaxException e1) {
			throwReadException("GET", uri, e1);
		}
		get = HttpClientHolder.get().httpGet(uri, internalURL, customHeaders);
		if (Utilities.isActionDebug()) {
			LOGGER.info("readDocument_GET: GETing document from " + uri);
		}
        try {
			// The response is closed by try-with-resources after the body has been parsed and the
			// stream closed.
			try (CloseableHttpResponse response = httpClient.execute(get)) {
				int status = response.getStatusLine().getStatusCode();
				if (Utilities.isActionDebug()) {
					LOGGER.info("readDocument_GET: GET to " + uri + " successful. HTTP status " + status);
				}
				if (status == HttpStatus.SC_OK) {
					InputStream is = response.getEntity().getContent();
					if (LOGGER.isDebugEnabled()) {
						// At debug level the whole body is buffered to log it, then replayed from
						// memory, because the original stream can be read only once.
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						IOUtils.copy(is, baos);
						LOGGER.debug("readDocument_GET response ({} bytes): \n{}", baos.size(), baos.toString("utf-8"));
						is = new ByteArrayInputStream(baos.toByteArray());
					}
					try {
						// dtc must be a FormType or else a FlowType, since anything else fails the
						// FlowType cast when the custom types are looked up.
						Document doc = importer.parse(is, dtc.getDocumentTypeSet().getDocumentTypes(), dtc instanceof FormType ? ((FormType) dtc).getCustomTypes() : ((FlowType) dtc).getCustomTypes(), null, resolver, parseListener);
						if (doc != null) {
							// A parsed document takes the write URI and write method of docType,
							// so docType must not be null once a document is returned.
							if (docType.getWriteResourceType() != null && docType.getWriteResourceType().getURI() != null) {
								DocumentsUtil.getResource(doc).setURI(docType.getWriteResourceType().getURI());
								DocumentsUtil.getResource(doc).setWriteMethod(docType.getWriteResourceType().getWriteMethod());
							}
						} else if (doc == null) {
							String msg = "Ignoring empty document (via GET) from: " + uri;
							LOGGER.warn(msg);
							if (parseListener != null) parseListener.onMessage(RuleObserver.LogLevel.INFO, msg, null);
						}
						return doc;
					} finally {
						is.close();
					}
				} else if (acceptReadHttpStatus(status)) {
					if (parseListener != null) parseListener.onMessage(RuleObserver.LogLevel.DEBUG, "Document not found: status=" + status, null);
					return null;
				} else {
					if (parseListener != null) parseListener.onMessage(RuleObserver.LogLevel.ERROR, "Could not get document: status=" + status, null);
					// Any other status is logged to the listener at ERROR level and then thrown.
					throwReadException("GET", uri, null);
				}
			}
		} catch (IOException e) {
			if (parseListener != null) parseListener.onMessage(RuleObserver.LogLevel.ERROR, e.getMessage(), null);
			throwReadException("GET", uri, e);
		} catch (SAXException e) {
			if (parseListener != null) parseListener.onMessage(RuleObserver.LogLevel.ERROR, e.getMessage(), null);
			throwReadException("GET", uri, e);
		} catch (ParserConfigurationException e) {
			if (parseListener != null) parseListener.onMessage(RuleObserver.LogLevel.ERROR, e.getMessage(), null);
			throwReadException("GET", uri, e);
		}
		// Every catch ends in throwReadException, which always throws, so this line returns
		// nothing in practice.
		return null;
	}
	
	/**
	 * Reads one document by HTTP POST and parses it against docType alone. A redirect is followed
	 * with a GET to its location, and the same status and error rules as the GET read apply, but
	 * errors are not sent to parseListener.
	 */
	public static Document readDocument_POST(final CloseableHttpClient httpClient, DocumentTypeContainer dtc, final DocumentType docType, String uri, 
			XMLImporter importer, XMLCatalogResolver resolver, boolean internalURL, RuleListener.MessageListener parseListener, Map<String, String> customHeaders) {
		if (uri == null || uri.length() == 0)
			return null;
		HttpPost post = null;
		if (docType != null && docType.getTargetNamespace() != null) {
			customHeaders.put(HEADER_DOC_URI_TARGET_NAMESPACE, docType.getTargetNamespace());
		}
		try {
			URIBuilder builder = new URIBuilder(uri);
			uri = builder.toString();
		} catch (URISyntaxException e1) {
			throwReadException("POST", uri, e1);
		}
		post = HttpClientHolder.get().httpPost(uri, internalURL, customHeaders);
		// The request carries a fixed one-character UTF-8 body rather than an empty one.
		post.setEntity(new StringEntity("x", StandardCharsets.UTF_8));
		try {
			try (CloseableHttpResponse response = httpClient.execute(post)) {
				if (Utilities.isActionDebug()) {
					LOGGER.info("readDocument_POST: POSTing document set to " + uri);		
				}
				int status = response.getStatusLine().getStatusCode();
				if (Utilities.isActionDebug()) {
					LOGGER.info("readDocument_POST: POST to " + uri + " successful. HTTP status " + status);		
				}
				if (status == HttpStatus.SC_OK) {
					// The body is decoded as UTF-8 regardless of the response's declared charset.
					InputSource is = new InputSource(new InputStreamReader(response.getEntity().getContent(), "utf8"));
                    Document doc = importer.parse(is, docType, dtc instanceof FormType ? ((FormType) dtc).getCustomTypes() : ((FlowType) dtc).getCustomTypes(), null, resolver, parseListener);
                    if (doc != null) {
						if (docType.getWriteResourceType() != null && docType.getWriteResourceType().getURI() != null) {
							DocumentsUtil.getResource(doc).setURI(docType.getWriteResourceType().getURI());
							DocumentsUtil.getResource(doc).setWriteMethod(docType.getWriteResourceType().getWriteMethod());
						}                    	
                    } else if (doc == null) {
                    	LOGGER.warn("Ignoring empty document (via POST) from: " + uri);
                    }
                    return doc;
				} else if (status == HttpStatus.SC_MOVED_TEMPORARILY || status == HttpStatus.SC_MOVED_PERMANENTLY
						|| status == HttpStatus.SC_TEMPORARY_REDIRECT) {
					Header locationHeader = response.getFirstHeader("location");
					if (locationHeader != null) {
						return readDocument_GET(httpClient, dtc, docType, locationHeader.getValue(), importer, resolver, false, parseListener, customHeaders);
					} else {
						throw new IllegalStateException("Unable to read document (via POST) from: " + uri + ". Got redirect with no redirect URL.");
					}
				} else if (acceptReadHttpStatus(status)) {
					return null;
				} else {
					throwReadException("POST", uri, null);
				}
		   }
		} catch (IOException e) {
			throwReadException("POST", uri, e);
		} catch (SAXException e) {
			throwReadException("POST", uri, e);
		} catch (ParserConfigurationException e) {
			throwReadException("POST", uri, e);
		}
		return null;
	}

	/**
	 * Always throws IllegalStateException with a fixed message naming the method and URI, keeping
	 * e as the cause when given.
	 */
	private static void throwReadException(String method, String uri, Exception e) {
		String msg = "Unable to read document (via " + method + ") from: " + uri + 
			"  Please ensure the document conforms to the form's schema and is found at the url location.";
		if (e != null) {
			throw new IllegalStateException(msg, e);
		} else {
			throw new IllegalStateException(msg);
		}
	}
	
	/**
	 * Sends the document's element values as query parameters of an HTTP POST with no body, and
	 * throws IllegalStateException unless the status passes acceptWriteHttpStatus.
	 */
	public static void writeDocument_POST_UrlEncoded(String uri, Document document, DocumentSubmission ds, 
			Map<String, String> nvPairs, boolean internalURL, Map<String, String> customHeaders) throws IOException {
		if (uri == null || uri.length() == 0)
			return;
		
		if (document != null) {
			DocumentType docType = document.getType();
			if (docType != null && docType.getTargetNamespace() != null) {
				customHeaders.put(HEADER_DOC_URI_TARGET_NAMESPACE, docType.getTargetNamespace());
			}
		}
		
		// The flow generator adds one query parameter per element with values; build() then
		// produces the final encoded URI, and a syntax error is rethrown as IllegalStateException.
		try {
			URIBuilder builder = new URIBuilder(uri);
			FlowNameValuePairGenerator gen = new FlowNameValuePairGenerator(builder);
			gen.generateNVPairs(document);
			uri = (builder.build()).toString();
		} catch (URISyntaxException e1) {
			throw new IllegalStateException(e1);
		}

		HttpPost post = HttpClientHolder.get().httpPost(uri, internalURL, customHeaders);

		// The shared client from HttpClientHolder is used, and the response is closed when the
		// block ends.
		try (CloseableHttpResponse response = HttpClientHolder.getHttpClient().execute(post)) {
			if (Utilities.isActionDebug()) {
				LOGGER.info(post.getMethod() + " to " + post.getURI().toString());		
			}
			int status = response.getStatusLine().getStatusCode();
			if (Utilities.isActionDebug()) {
				LOGGER.info(post.getMethod() + " to " + post.getURI().toString() + " successful. HTTP status " + status);		
			}
			if (!acceptWriteHttpStatus(status)) {
				throw new IllegalStateException("Invalid response status " + status + ". Expecting 200 ...");			
			}
		}
	}
	
	/**
	 * PUTs the submission content as one multipart part; no extra name-value pairs are sent.
	 * Returns quietly on an empty URI.
	 */
	public static void writeDocument_PUT_Multipart(String uri, Document document, DocumentSubmission ds, 
			boolean internalURL, Map<String, String> headers) throws IOException {
		if (uri == null || uri.length() == 0)
			return;
		
		if (document != null) {
			DocumentType docType = document.getType();
			if (docType != null && docType.getTargetNamespace() != null) {
				headers.put(HEADER_DOC_URI_TARGET_NAMESPACE, docType.getTargetNamespace());
			}
		}		
		
		// The URI is escaped before the request is built; the POST variant below does not do this.
		uri = escapeURI(uri);
		executeEntityEnclosingMethod(HttpClientHolder.get().httpPut(uri, internalURL, headers), HttpClientHolder.getHttpClient(), ds, null, headers);
	}
	
	/**
	 * POSTs the submission content as a multipart part together with nvPairs as text parts.
	 * Returns quietly on an empty URI.
	 */
	public static void writeDocument_POST_Multipart(String uri, Document document, DocumentSubmission ds, 
			Map<String, String> nvPairs, boolean internalURL, Map<String, String> headers) throws IOException {
		if (uri == null || uri.length() == 0)
			return;
		
		if (document != null) {
			DocumentType docType = document.getType();
			if (docType != null && docType.getTargetNamespace() != null) {
				headers.put(HEADER_DOC_URI_TARGET_NAMESPACE, docType.getTargetNamespace());
			}
		}	
		
		executeEntityEnclosingMethod(HttpClientHolder.get().httpPost(uri, internalURL, headers), HttpClientHolder.getHttpClient(), ds, nvPairs, headers);
	}

	/**
	 * Builds the multipart body, applies headers, executes the request and checks the status. If
	 * the submission has no content the request is sent with no entity, and nvPairs are not sent
	 * either.
	 */
	private static void executeEntityEnclosingMethod(HttpEntityEnclosingRequestBase eem, 
			CloseableHttpClient h, DocumentSubmission ds, Map<String, String> nvPairs, Map<String, String> headers) throws IOException {
		
		if (ds.getContent() != null) {
			// The part is named after the submission and its body comes from a
			// DocumentSubmissionSource for that name.
			MultipartEntityBuilder builder = MultipartEntityBuilder.create().addPart(ds.getName(), 
					(new DocumentSubmissionSource(ds, ds.getName())).getContentBody());
			if (nvPairs != null) {
				for (String key : nvPairs.keySet()) {
					// Extra pairs are sent as text/plain parts with UTF-8 charset.
					builder.addTextBody(key, nvPairs.get(key), ContentType.create("text/plain", StandardCharsets.UTF_8));
				}
			}
			eem.setEntity(builder.build());
		}
		
		if (headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				// setHeader replaces any header of the same name already set, so these values win
				// over earlier ones.
				eem.setHeader(entry.getKey(), entry.getValue());
			}
		}
		
		if (Utilities.isActionDebug()) {
			LOGGER.info(eem.getMethod() + " to " + eem.getURI().toString());		
		}
		try (CloseableHttpResponse response = h.execute(eem)) {
			int status = response.getStatusLine().getStatusCode();
			if (Utilities.isActionDebug()) {
				LOGGER.info(eem.getMethod() + " to " + eem.getURI().toString() + " successful. HTTP status " + status);		
			}
			// Accepted statuses are 200, 201, 202, 203, 204 and 205; any other status throws
			// IllegalStateException after the response is closed.
			if (!acceptWriteHttpStatus(status)) {
				throw new IllegalStateException("Invalid response status " + status + ". Expecting 200 ...");			
			}
		}
	}
	
	/**
	 * Sends an HTTP DELETE to the escaped URI and applies the same accepted write statuses; an
	 * empty URI is a no-op.
	 */
	public static void writeDocument_DELETE(String uri, boolean internalURL, Map<String, String> customHeaders) throws IOException {
		if (uri == null || uri.length() == 0)
			return;
		
		uri = escapeURI(uri);
		HttpDelete delete = HttpClientHolder.get().httpDelete(uri, internalURL, customHeaders);
		try (CloseableHttpResponse response = HttpClientHolder.getHttpClient().execute(delete)) {
			if (Utilities.isActionDebug()) {
				LOGGER.info("writeDocument_DELETE: DELETing document at " + uri);		
			}
			int status = response.getStatusLine().getStatusCode();
			if (Utilities.isActionDebug()) {
				LOGGER.info("writeDocument_DELETE: DELETE to " + uri + " successful. HTTP status " + status);		
			}
			if (!acceptWriteHttpStatus(status)) {
				throw new IllegalStateException("Invalid response status " + status + ". Expecting 200 ...");			
			}
		}
	}

	/**
	 * Passes the string to the commons-httpclient URI as not yet escaped, so characters such as a
	 * space come back percent-escaped, for example "a b" as "a%20b". A malformed URI is rethrown
	 * as IllegalArgumentException.
	 */
	private static String escapeURI(String uri) {
		try {
			uri = new URI(uri, false).toString();
		} catch (URIException e) {
			throw new IllegalArgumentException(e);
		}	
		return uri;
	}
	
    //-- Action facilities --------------------------
	
	public static int notifyDocumentSet_POST(HttpServletRequest request, HttpServletResponse response, String uri, Application application, Instance instance, NamedNode type, 
			FormSubmission fs, List<DocumentSubmission>dss, boolean sendNVPairs, Map<String, String> nvPairs, ApplicationContainer container, boolean writeToResponse, boolean internalURL, Map<String, String> headers) {
		// Created before the try so the failure path can fill it in; if postDocumentSet fails, the
		// returned status is 500.
		NotifyDocumentSetPostResponse nds = new NotifyDocumentSetPostResponse(); 
		try {
			// Name-value pairs, when requested, always go into the multipart body, since the
			// query-string option is passed as false.
			nds = postDocumentSet(request, response, uri, application, instance, type, fs, dss, sendNVPairs, 
					false, nvPairs, container, writeToResponse, internalURL, headers);
		} catch (Exception e) {
			// Any exception marks the submission as failed, records the description and notifies
			// the tenant's administrators.
			LOGGER.error("Could not POST document set to URI: " + uri, e);
			fs.setError(true);
			// the description is a column of 255 characters: a longer one would lose the submission
			fs.setErrorDescription(StringUtils.abbreviate("Could not POST document set to URI " + uri + ": " + e, 255));
			nds.error = fs.getErrorDescription();

			LOGGER.warn(fs.getErrorDescription());
			Tenant t = application.getOwner().getTenant();
			String ftName = type.getName();
			ActionTypeUtil.notifyAdmin(t, ftName, ApplicationContainer.getBaseUrl(request), fs, "Doc Post failure for " + ftName, fs.getErrorDescription());
			nds.status = HttpStatus.SC_INTERNAL_SERVER_ERROR;
		}
		return nds.status;
	}
	
	/**
	 * Posts the multipart document set and interprets the reply. Statuses 200 to 399 count as
	 * success; errors are recorded on the submission and returned rather than thrown, while I/O
	 * errors propagate to the caller.
	 */
	private static NotifyDocumentSetPostResponse postDocumentSet(HttpServletRequest request, HttpServletResponse response, String uri, Application application, Instance instance, NamedNode type, 
			FormSubmission fs, List<DocumentSubmission>dss, boolean sendNVPairs, boolean sendNVPairsGet, Map<String, String> nvPairs, ApplicationContainer container, boolean writeToResponse, 
			boolean internalURL, Map<String, String> headers) throws Exception {
		
		NotifyDocumentSetPostResponse nds = new NotifyDocumentSetPostResponse(); 
		
		// An empty URI yields 400 without any request being sent.
		if (uri == null || uri.length() == 0) {
			nds.status = HttpStatus.SC_BAD_REQUEST;
			return nds;
		}
		// Pairs go into the body only when sendNVPairs is set and sendNVPairsGet is not; when both
		// are set they are added to the query string below instead.
		HttpEntity entity = DocumentSetUtil.createMultiParts(request, response, fs, dss, instance, sendNVPairs && !sendNVPairsGet, nvPairs, container);
		if (sendNVPairs && sendNVPairsGet) {
			StringBuilder nvQuery = new StringBuilder();
			if(instance instanceof Flow){
				FlowNameValuePairGenerator gen = new FlowNameValuePairGenerator(nvQuery);
				gen.generateNVPairs((Flow)instance);
			} else {
				new ETraversor(new NameValuePairGenerator(nvQuery), ETraversorStrategy.VISIT_CONTROL_STRATEGY).traverse(instance, null);
			}
			if (uri.indexOf('?') > 0 && nvQuery.length() > 0) {
				uri = uri + '&' + nvQuery.substring(0, nvQuery.length() - 1);
			} else if (nvQuery.length() > 0) {
				uri = uri + '?' + nvQuery.substring(0, nvQuery.length() - 1);
			}
		}
		
		// The request's _device parameter, when present, is forwarded encoded as UTF-8, joined
		// with "&" or "?" as the URI needs.
		String device = request.getParameter("_device");
		if (device != null) {
			uri = uri + (uri.indexOf("?") >= 0 ? "&" : "?");
			uri = uri + "_device=" + URLEncoder.encode(device, "utf-8");
		}
		
		// For a global user type, the form's configured time zone id is added as _formTz.
		if (ApplicationContainer.isGlobalUserType(application.getOwner())) {
			ConfigurationAdapter ca = ConfigurationAdapter.get(instance);
			if (ca != null && ca.getFormTz() != null) {
				uri = uri + (uri.indexOf("?") >= 0 ? "&" : "?");
				uri = uri + "_formTz=" + (ca.getFormTz()).getID();
			}
		}
		
		HttpPost post = HttpClientHolder.get().httpPost(uri, internalURL, headers);
		post.setEntity(entity);

		// Headers are applied again onto the built request, replacing any same-named header
		// already on it.
		if (headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				post.setHeader(entry.getKey(), entry.getValue());
			}
		}
		
		if (Utilities.isActionDebug())  {
			LOGGER.info("notifyDocumentSet_POST: POSTing document set to " + uri);
		}
		// The response is closed in the finally block below on every path, including early
		// returns.
		CloseableHttpResponse result = HttpClientHolder.getHttpClient().execute(post);
		try {
			int status = result.getStatusLine().getStatusCode();
        	nds.status = status;
			if (!(status >= 200 && status < 400)) {
				// These two statuses carry a message meant for the user, so the response body, cut
				// to 255 characters, becomes the error description and administrators are not
				// notified.
				if (status == Constants.RE_SHOW_FORM_WITH_MSG_ERROR || status == HttpStatus.SC_UNPROCESSABLE_ENTITY) {
					fs.setError(true);
					fs.setErrorStatus(status);
        			fs.setErrorDescription(StringUtils.abbreviate(EntityUtils.toString(result.getEntity()), 255));
        			nds.error = fs.getErrorDescription();
        			LOGGER.warn(fs.getErrorDescription());
        			return nds; 
				} else {
					// Any other failing status gets a generic description and an administrator
					// notification.
					fs.setError(true);
					fs.setErrorStatus(status);
	    			fs.setErrorDescription(StringUtils.abbreviate("Could not POST data to " + uri + ". HTTP status " + status, 255));
	    			nds.error = fs.getErrorDescription();
	    			LOGGER.warn(fs.getErrorDescription());
					Tenant t = application.getOwner().getTenant();
					String ftName = type.getName();
					ActionTypeUtil.notifyAdmin(t, ftName, ApplicationContainer.getBaseUrl(request), fs, "Doc Post failure for " + ftName, fs.getErrorDescription());
					return nds;
				}
			}
			Header contentType = result.getFirstHeader("Content-Type");
			if (contentType != null) {
			    LOGGER.info("notifyDocumentSet_POST(" + status + "): POST to " + uri + " successful. HTTP status " + status + ". Got content type: " + contentType.getValue());
			} else {
			    LOGGER.info("notifyDocumentSet_POST(" + status + "): POST to " + uri + " successful. HTTP status " + status);
			}
			// With writeToResponse the remote reply is relayed to the servlet response: a redirect
			// is passed on, otherwise type, length, status and body are copied.
			if (writeToResponse) {
				if (status == HttpStatus.SC_MOVED_TEMPORARILY || status == HttpStatus.SC_MOVED_PERMANENTLY
	                    || status == HttpStatus.SC_TEMPORARY_REDIRECT) {
	                Header locationHeader = result.getFirstHeader("Location");
	                if (locationHeader != null) {
	                    String redirectLocation = locationHeader.getValue();
	                    response.sendRedirect(redirectLocation);
	                    nds.redirectUrl = redirectLocation;
	                    return nds;
	                } else {
	                	// A redirect without a Location header is reported as 400 with an error
	                	// message instead of being relayed.
	                	String errMsg =  "Cannot read document (via POST) from: " + uri + ". Got redirect with no redirect URL.";
	                	LOGGER.error(errMsg);
	                	nds.error = errMsg;
	                	nds.status = HttpStatus.SC_BAD_REQUEST;
						return nds;
	                }
	            } 
	            Header contentTypeHeader = result.getFirstHeader("Content-Type");
				if (contentTypeHeader != null) {
	                response.setContentType(contentTypeHeader.getValue());
				} else {
		            // Falls back to UTF-8 HTML when the remote reply declares no content type.
		            response.setContentType("text/html; charset=utf-8");
				}
	            Header contentLength = result.getFirstHeader("Content-Length");
	            if (contentLength != null && contentLength.getValue() != null) {
	                // Integer.valueOf throws NumberFormatException if the header is not a number,
	                // and that propagates to the caller.
	                response.setContentLength(Integer.valueOf(contentLength.getValue()));
	            }
			    response.setStatus(status);
	            FileUtil.copy(result.getEntity().getContent(), response.getOutputStream());
			} else {
				// Without writeToResponse only the redirect target is recorded for the caller to
				// act on; a redirect with no Location falls through to content handling.
				if (status == HttpStatus.SC_MOVED_TEMPORARILY
						|| status == HttpStatus.SC_MOVED_PERMANENTLY
						|| status == HttpStatus.SC_TEMPORARY_REDIRECT) {
				    Header locationHeader = result.getFirstHeader("Location");
				    if (locationHeader != null) {
			            String redirectLocation = locationHeader.getValue();
			            LOGGER.info("Redirecting to: " + redirectLocation);
			            nds.redirectUrl = redirectLocation;
			            return nds;
				    }
				}
				Header contentTypeHeader = result.getFirstHeader("Content-Type");
				if (contentTypeHeader != null) {
					nds.contentType = contentTypeHeader.getValue();
					// The body is kept as text only when the content type starts with the JSON
					// media type; other bodies are not read.
					if (nds.contentType.startsWith(ContentType.APPLICATION_JSON.getMimeType())) {
						nds.content = EntityUtils.toString(result.getEntity());
					}
				}
			}
        } finally {
        	if (result != null) {
        		result.close();
        	}
        }
		return nds;
	}
	
	/**
	 * Builds the same multipart entity used for posting and streams it as the servlet response,
	 * with the entity's content type, which includes the boundary.
	 */
	public static void writeMultiPartResponse(HttpServletRequest request, HttpServletResponse response, FormSubmission fs, List<DocumentSubmission>dss, 
			Instance instance, boolean sendNVPairs, Map<String, String> nvPairs, ApplicationContainer container) throws ServletException, IOException {
		HttpEntity entity = DocumentSetUtil.createMultiParts(request, response, fs, dss, instance, sendNVPairs, nvPairs, container);
        response.setContentType(entity.getContentType().getValue());
		entity.writeTo(response.getOutputStream());
	}
	
	/**
	 * Assembles the multipart body in a fixed order: document parts, signatures, field pairs, user
	 * pairs, task links and submission id, then the form id. Lax mode is set on the builder.
	 */
	public static HttpEntity createMultiParts(HttpServletRequest request, HttpServletResponse response, FormSubmission fs, List<DocumentSubmission>dss,
			Instance instance, boolean sendNVPairs, Map<String, String> nvPairs, ApplicationContainer container) throws UnsupportedEncodingException, ServletException {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create().setLaxMode();
		
		// add the document parts...
		for (DocumentSubmission ds : dss) {
			// Each part takes the name and content body given by its DocumentSubmissionSource.
			DocumentSubmissionSource source = new DocumentSubmissionSource(ds);
			builder.addPart(source.getName(), source.getContentBody());
		}
		
		// add the obvefen signature part...
		if (!fs.getSignatures().isEmpty()) {
			// The signature list is put on the request as an iterator before the XSL template is
			// evaluated in that same request, and the rendered text is sent as a UTF-8 binary
			// part.
			request.setAttribute("signatures", ENodeInfo.createListIterator(fs.getSignatures()));
			builder.addBinaryBody("obvefen signatures", 
		    		container.evaluateTemplate(request, response, "/WEB-INF/xsl/app/security/signaturesPart.xsl").getBytes("utf-8"), 
		    		ContentType.parse("application/signature; obvefen-signature=true") ,"obvefen signatures");
		}
		
		// add the form field name-value pairs
		if (sendNVPairs) {
			// Flow instances are walked document by document; other instances are walked control
			// by control.
			if(instance instanceof Flow){
				FlowNameValuePairGenerator gen = new FlowNameValuePairGenerator(builder);
				gen.generateNVPairs((Flow)instance);
			} else{
				new ETraversor(new NameValuePairGenerator(builder), ETraversorStrategy.VISIT_CONTROL_STRATEGY).traverse(instance, null);
			}
		}
		
		// add any user defined name-value pairs...
		if (nvPairs != null) {
			for (String key : nvPairs.keySet()) {
				// User pairs are added after the generated field pairs, so a key present in both
				// appears as two parts.
				builder.addTextBody(key, nvPairs.get(key));
			}
		}

		// Task links and the submission id are added only when the submission has a form type; the
		// form id is added in every case.
		if (fs.getFormType() != null) {
            // add the task link
			builder.addTextBody("task.perform.url", 
	        		TaskResource.getUrl(request, fs, false),
					ContentType.parse(ContentType.TEXT_PLAIN + ";obvefen-task-url=true"));
			
			// add the embedded task link
			 builder.addTextBody("task.perform.url.embed", 
		        		TaskResource.getUrl(request, fs, true),
						ContentType.parse(ContentType.TEXT_PLAIN + ";obvefen-embed-task-url=true"));            
			 builder.addTextBody("obvefen.submission.id", 
		        		fs.getId(),
						ContentType.parse(ContentType.TEXT_PLAIN + ";obvefen-submission-id=true"));	     
		}
		builder.addTextBody("obvefen.form.id", 
        		fs.getFormId(),
				ContentType.parse(ContentType.TEXT_PLAIN + ";obvefen-form-id=true"));	     
		
		return builder.build();
	}
	
	/**
	 * Statuses that a read treats as acceptable: 200, 404, 204, 205 and 206. Callers handle 200
	 * first, so here it only marks the rest as "no document".
	 */
	private static boolean acceptReadHttpStatus(int status) {
		if (status == HttpStatus.SC_OK || 
				status == HttpStatus.SC_NOT_FOUND ||
				status == HttpStatus.SC_NO_CONTENT ||
				status == HttpStatus.SC_RESET_CONTENT ||
				status == HttpStatus.SC_PARTIAL_CONTENT ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Statuses a write accepts: 200, 204, 202, 201, 203 and 205; redirects and all error statuses
	 * are rejected.
	 */
	private static boolean acceptWriteHttpStatus(int status) {
		if (status == HttpStatus.SC_OK || 
				status == HttpStatus.SC_NO_CONTENT ||
				status == HttpStatus.SC_ACCEPTED ||
				status == HttpStatus.SC_CREATED ||
				status == HttpStatus.SC_NON_AUTHORITATIVE_INFORMATION ||
				status == HttpStatus.SC_RESET_CONTENT ) {
			return true;
		}
		return false;
	}
}
