package com.galranex.ecore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.ExternalObjectModel;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SingletonNode;
import net.sf.saxon.value.Value;

import org.eclipse.emf.ecore.EObject;

/**
 * The Saxon configuration shared by the stylesheets of the application and the EMF documents
 * ({@link EDocumentInfo}) they are applied to; a transformer accepts a node of another
 * configuration's name pool only with difficulty, so both sides use this one.
 * <p>
 * EMF objects given to a stylesheet as parameters (SaxonServlet passes the request attributes)
 * become element nodes, each the root element of its own {@link EDocumentInfo}, and collections
 * of EMF objects sequences of such nodes.
 */
public class EcoreConfiguration extends Configuration {

	private static final long serialVersionUID = 1L;

	public static final EcoreConfiguration INSTANCE = new EcoreConfiguration();

	protected EcoreConfiguration() {
		super();
		registerExternalObjectModel(new EObjectModel());
	}

	private static class EObjectModel implements ExternalObjectModel {

		public boolean isRecognizedNode(Object object) {
			return false;
		}

		public boolean isRecognizedNodeClass(Class nodeClass) {
			return false;
		}

		public boolean isRecognizedNodeListClass(Class nodeClass) {
			return false;
		}

		public Receiver getDocumentBuilder(Result result) {
			return null;
		}

		public boolean sendSource(Source source, Receiver receiver, PipelineConfiguration pipe) {
			return false;
		}

		public NodeInfo unravel(Source source, Configuration config) {
			return null;
		}

		public Value convertObjectToXPathValue(Object object, Configuration config) {
			if (object instanceof EObject) {
				return new SingletonNode(element((EObject) object));
			}
			if (object instanceof Collection && !((Collection<?>) object).isEmpty()) {
				List<Item> items = new ArrayList<Item>();
				for (Object o : (Collection<?>) object) {
					if (!(o instanceof EObject)) {
						return null;
					}
					items.add(element((EObject) o));
				}
				return new SequenceExtent(items);
			}
			return null;
		}

		private static NodeInfo element(EObject object) {
			return new EDocumentInfo(object, null, INSTANCE).getDocumentElement();
		}

		public Object convertXPathValueToObject(Value value, Class targetClass, XPathContext context) {
			return null;
		}

		public DocumentInfo wrapDocument(Object node, String baseURI, Configuration config) {
			return null;
		}

		public NodeInfo wrapNode(DocumentInfo document, Object node) {
			return null;
		}

		public Object convertToNodeList(SequenceExtent extent) {
			return null;
		}
	}
}
