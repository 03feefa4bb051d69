/*
 * STAND-IN written for this project: a stand-in for a Solr server, not Solr. The registry serves
 * the SolrJ client but no embedded Solr that loads here (solr-core 6.6.6 needs Restlet, which the
 * registry does not serve), so this SolrClient answers the requests the submission insight DAOs
 * (com.obvefen.forms.insight.client) send: update (add, delete by id/query, commit), real-time
 * get, ping, and select with filter queries, sort, paging, field lists, field/pivot/date-range
 * facets and field statistics, over the query syntax those DAOs build (see QueryParser). The
 * schema is the one the DAOs assume: id, instanceid, submitteddate and the dynamic suffixes _s,
 * _ss, _b, _dt, _l, _t. Documents are kept in memory; with a folder, each collection is saved to a
 * file there at every commit and read back at start.
 */
package com.obvefen.forms.insight.standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrException.ErrorCode;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.SolrInputField;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.JavaBinCodec;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.common.util.SimpleOrderedMap;

public class InMemorySolrClient extends SolrClient {

	private static final long serialVersionUID = 1L;

	/** A stored document: field name to its values (String, Boolean, Date or Long). */
	static final class Doc extends LinkedHashMap<String, List<Object>> {
		private static final long serialVersionUID = 1L;
	}

	private final File folder;
	private final String defaultCollection;
	/** collection → documents by id, in index order (an updated document moves to the end) */
	private final Map<String, LinkedHashMap<String, Doc>> collections = new HashMap<String, LinkedHashMap<String, Doc>>();

	/**
	 * @param folder where the collections are saved at each commit; null keeps them in memory only
	 * @param defaultCollection the collection of requests that name none
	 */
	public InMemorySolrClient(File folder, String defaultCollection) {
		this.folder = folder;
		this.defaultCollection = defaultCollection;
	}

	@Override
	public synchronized NamedList<Object> request(SolrRequest request, String collection)
			throws SolrServerException, IOException {
		String name = collection != null ? collection : defaultCollection;
		String path = request.getPath();
		SolrParams params = request.getParams();
		if (request instanceof UpdateRequest)
			return update((UpdateRequest) request, name);
		if ("/admin/ping".equals(path)) {
			NamedList<Object> rsp = header(params);
			rsp.add("status", "OK");
			return rsp;
		}
		if (params == null)
			throw new SolrException(ErrorCode.BAD_REQUEST, "No parameters");
		if ("/get".equals(path))
			return get(index(name), params);
		if (path == null || "/select".equals(path) || "/query".equals(path))
			return new Search(index(name).values(), params, new Date()).run(header(params));
		throw new SolrException(ErrorCode.NOT_FOUND, "No handler for " + path);
	}

	@Override
	public synchronized void close() throws IOException {
		// saved at every commit
	}

	// ---- update ----------------------------------------------------------------------------

	private NamedList<Object> update(UpdateRequest ur, String name) throws IOException {
		LinkedHashMap<String, Doc> index = index(name);
		if (ur.getDocuments() != null) {
			for (SolrInputDocument in : ur.getDocuments()) {
				Doc doc = toDoc(in);
				List<Object> id = doc.get(Schema.ID);
				if (id == null || id.size() != 1)
					throw new SolrException(ErrorCode.BAD_REQUEST, "Document is missing mandatory uniqueKey field: id");
				index.remove(id.get(0).toString());
				index.put(id.get(0).toString(), doc);
			}
		}
		if (ur.getDeleteById() != null) {
			for (String id : ur.getDeleteById())
				index.remove(id);
		}
		if (ur.getDeleteQuery() != null) {
			Date now = new Date();
			for (String q : ur.getDeleteQuery()) {
				QueryParser.Query query = QueryParser.parse(q, now);
				index.values().removeIf(query::matches);
			}
		}
		SolrParams params = ur.getParams();
		if (params != null && (params.getBool("commit", false) || params.getBool("softCommit", false)
				|| params.getBool("optimize", false)))
			save(name, index);
		return header(params);
	}

	private static Doc toDoc(SolrInputDocument in) {
		Doc doc = new Doc();
		for (SolrInputField f : in) {
			String field = f.getName();
			Schema.Type type = Schema.type(field);
			if (type == null)
				throw new SolrException(ErrorCode.BAD_REQUEST, "ERROR: [doc=" + in.getFieldValue(Schema.ID)
						+ "] unknown field '" + field + "'");
			List<Object> values = new ArrayList<Object>();
			Collection<Object> raw = f.getValues();
			if (raw != null) {
				for (Object v : raw) {
					if (v != null)
						values.add(Schema.toValue(type, v));
				}
			}
			if (values.isEmpty())
				continue;
			if (values.size() > 1 && !Schema.multiValued(field))
				throw new SolrException(ErrorCode.BAD_REQUEST, "ERROR: [doc=" + in.getFieldValue(Schema.ID)
						+ "] multiple values encountered for non multiValued field " + field);
			doc.put(field, values);
		}
		return doc;
	}

	// ---- real-time get -----------------------------------------------------------------------

	private static NamedList<Object> get(LinkedHashMap<String, Doc> index, SolrParams params) {
		NamedList<Object> rsp = new SimpleOrderedMap<Object>();
		List<String> fields = Search.fieldList(params.get("fl"));
		String[] ids = params.getParams("ids");
		if (ids != null) {
			SolrDocumentList list = new SolrDocumentList();
			for (String s : ids) {
				for (String id : s.split(",")) {
					Doc d = index.get(id.trim());
					if (d != null)
						list.add(Search.toSolrDocument(d, fields));
				}
			}
			list.setNumFound(list.size());
			list.setStart(0);
			rsp.add("response", list);
		} else {
			Doc d = params.get("id") != null ? index.get(params.get("id")) : null;
			rsp.add("doc", d != null ? Search.toSolrDocument(d, fields) : null);
		}
		return rsp;
	}

	// ---- storage -----------------------------------------------------------------------------

	private LinkedHashMap<String, Doc> index(String name) throws IOException {
		if (name == null)
			throw new SolrException(ErrorCode.BAD_REQUEST, "No collection");
		LinkedHashMap<String, Doc> index = collections.get(name);
		if (index == null) {
			index = load(name);
			collections.put(name, index);
		}
		return index;
	}

	private File file(String name) {
		return new File(folder, name.replaceAll("[^A-Za-z0-9_.-]", "_") + ".javabin");
	}

	private LinkedHashMap<String, Doc> load(String name) throws IOException {
		LinkedHashMap<String, Doc> index = new LinkedHashMap<String, Doc>();
		if (folder == null || !file(name).isFile())
			return index;
		Object o;
		try (InputStream in = new BufferedInputStream(Files.newInputStream(file(name).toPath()))) {
			o = new JavaBinCodec().unmarshal(in);
		}
		if (o instanceof List) {
			for (Object e : (List<?>) o) {
				SolrDocument sd = (SolrDocument) e;
				Doc doc = new Doc();
				for (String f : sd.getFieldNames())
					doc.put(f, new ArrayList<Object>(sd.getFieldValues(f)));
				index.put(String.valueOf(sd.getFirstValue(Schema.ID)), doc);
			}
		}
		return index;
	}

	private void save(String name, LinkedHashMap<String, Doc> index) throws IOException {
		if (folder == null)
			return;
		if (!folder.isDirectory() && !folder.mkdirs())
			throw new IOException("Cannot create " + folder);
		SolrDocumentList list = new SolrDocumentList();
		for (Doc d : index.values())
			list.add(Search.toSolrDocument(d, null));
		list.setNumFound(list.size());
		File target = file(name);
		File tmp = new File(folder, target.getName() + ".tmp");
		try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(tmp.toPath()))) {
			new JavaBinCodec().marshal(list, out);
		}
		Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	private static NamedList<Object> header(SolrParams params) {
		NamedList<Object> header = new SimpleOrderedMap<Object>();
		header.add("status", 0);
		header.add("QTime", 0);
		if (params != null)
			header.add("params", params.toNamedList());
		NamedList<Object> rsp = new NamedList<Object>();
		rsp.add("responseHeader", header);
		return rsp;
	}

	static final Comparator<Object> VALUE_ORDER = new Comparator<Object>() {
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public int compare(Object a, Object b) {
			return ((Comparable) a).compareTo(b);
		}
	};
}
