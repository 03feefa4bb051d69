/*
 * Builds the initial document set of a form or flow by reading each document type's read resource
 * over HTTP with POST or GET. The URI template is first resolved against the instance's values,
 * rewritten, passed through the application's XML catalog and turned into a final URL. Document
 * types without a usable read resource, or whose read yields nothing, only get the container's
 * existing document bound to the write resource. A rule listener, when present, is told about the
 * start, end and errors of each read. The HTTP client, catalog resolver and base URL come from the
 * constructor and are reused by every call.
 */
package com.galranex.forms.ui.util;

import com.obvefen.flows.util.FlowParameterResolver;
import com.obvefen.security.Subject;
import com.galranex.forms.core.Instance;
import com.galranex.forms.document.instance.Document;
import com.galranex.forms.document.instance.DocumentContainer;
import com.galranex.forms.document.instance.DocumentFactory;
import com.galranex.forms.document.instance.DocumentSet;
import com.galranex.forms.document.instance.util.XMLImporter;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.document.type.DocumentTypeContainer;
import com.galranex.forms.document.type.HttpMethods;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.form.instance.Form;
import com.galranex.forms.user.Application;
import com.galranex.forms.util.DocumentsUtil;
import com.galranex.forms.util.FormParameterResolver;
import com.galranex.forms.util.FormRuleListener;
import com.galranex.forms.util.FormsUtil;
import com.galranex.forms.util.RuleListener;
import com.galranex.forms.util.RuleObserver;
import com.galranex.util.ValueResolver;
import com.galranex.util.XMLCatalogAdapter;

import java.util.List;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.xerces.util.XMLCatalogResolver;

public class GetInitDocumentSet {

	private XMLCatalogResolver resolver;
	private CloseableHttpClient httpClient;
        private String baseUrl;

	public GetInitDocumentSet(CloseableHttpClient httpClient, XMLCatalogResolver resolver, String baseUrl) {
		this.httpClient = httpClient;
		this.resolver = resolver;
		this.baseUrl = baseUrl;
	}

	/**
	 * The instance must be a DocumentContainer and its type a DocumentTypeContainer, or the casts
	 * throw. Only documents read over HTTP go into the returned set; documents found in the
	 * container are updated in place and not added.
	 */
	public DocumentSet getDocumentSet(Application app, Instance instance, Subject subject) {

		DocumentContainer dc = (DocumentContainer)instance;
		DocumentTypeContainer dtc = (DocumentTypeContainer)instance.getType();

		List<DocumentType> docTypes = dtc.getDocumentTypeSet().getDocumentTypes();
		// No configured document types means no set, rather than an empty one.
		if (docTypes.isEmpty())
			return null;

		DocumentSet docSet = DocumentFactory.eINSTANCE.createDocumentSet();
		XMLImporter importer = new XMLImporter();

		for (DocumentType docType : docTypes) {
			Document doc = null;

			String uri = docType.getResourceType() != null ? docType.getResourceType().getURI() : null;
			HttpMethods hm = docType.getResourceType() != null ? docType.getResourceType().getReadMethod() : null;

			// A method value of 0 counts as no read method, the same as a missing or empty URI.
			if (uri == null || uri.length() == 0 || hm == null || hm.getValue() == 0) {

				uri = docType.getWriteResourceType() != null ? docType.getWriteResourceType().getURI() : null;
				if (uri != null) {
					doc = FormsUtil.findDocumentInstance(dc, docType);
					DocumentsUtil.getResource(doc).setURI(uri);
					DocumentsUtil.getResource(doc).setWriteMethod(docType.getWriteResourceType().getWriteMethod());
				}

				// Types without a read resource are never fetched; only their write resource is
				// recorded on the existing document.
				continue;
			}

			ValueResolver valueResolver = (instance instanceof Form) ?
							  FormParameterResolver.get((Form)instance) : FlowParameterResolver.get((Flow)instance);
			String resolvedURI = FormsUtil.resolveUrl(uri, valueResolver);
                        // Whether the URL is internal is decided on the resolved URL before
                        // rewriting changes it, and that flag is passed to the read.
                        boolean internalURL = UrlRewriteUtil.isInternalUrl(resolvedURI);
			resolvedURI = UrlRewriteUtil.rewriteUrl(resolvedURI);

			// The catalog lookup runs after rewriting, and the application's doc action base URL
			// and the base URL are applied last.
			resolvedURI = XMLCatalogAdapter.get(app).resolveURI(resolvedURI);
                        resolvedURI = FormsUtil.getUrl(resolvedURI, app.getDocActionBaseURL(), baseUrl);

                        // With no listener the read proceeds without any start, end or error
                        // events.
                        FormRuleListener listener = FormRuleListener.get(instance);
			String source = FormRuleListener.getSource(listener, docType);

                        RuleListener.MessageListener parseListener = null;
                if (listener != null) {
                  parseListener = listener.toDocURIReadListener(dc, source, hm.getLiteral(), resolvedURI);
                }
		if (listener != null) {
                  listener.onStartDocURIRead(RuleObserver.LogLevel.INFO, dc, source, hm.getLiteral(), resolvedURI);
		}
                long time = System.currentTimeMillis();

                try {
                  // Method value 1 reads with POST and 4 with GET; any other non-zero value reads
                  // nothing and only reports an error to the listener.
                  switch(hm.getValue()) {
                  case 1:
                    doc = DocumentSetUtil.readDocument_POST(httpClient, dtc, docType, resolvedURI, importer, resolver, internalURL, parseListener, FormsUtil.constructHttpHeaders(instance));
                    if (doc != null)
                      docSet.getDocuments().add(doc);
                    break;
                  case 4:
                    doc = DocumentSetUtil.readDocument_GET(httpClient, dtc, docType, resolvedURI, importer, resolver, internalURL, parseListener, FormsUtil.constructHttpHeaders(instance));
                    if (doc != null)
                      docSet.getDocuments().add(doc);
                    break;
                  default:
                    if (listener != null) {
                      listener.onDocURIError(RuleObserver.LogLevel.ERROR, dc, source, null, resolvedURI, "Internal Error: No HTTP method. We should not get here.");
                    }
                    break;
                  }
                }
                finally {
                  if (listener != null) {
                    listener.onEndDocURIRead(RuleObserver.LogLevel.INFO, dc, source, hm.getLiteral(), resolvedURI, System.currentTimeMillis() - time);
                  }
                }

                // When nothing was read, the existing document falls back to the write resource
                // but is still left out of the returned set.
                if (doc == null) {
                  doc = FormsUtil.findDocumentInstance(dc, docType);

                  if (docType.getWriteResourceType() != null && docType.getWriteResourceType().getURI() != null) {
                    DocumentsUtil.getResource(doc).setURI(docType.getWriteResourceType().getURI());
                    DocumentsUtil.getResource(doc).setWriteMethod(docType.getWriteResourceType().getWriteMethod());
                  }
                }
            }

		// Returns null instead of an empty set when no read produced a document.
		if (docSet.getDocuments().isEmpty()) {
			return null;
		}
		return docSet;
	}
}
