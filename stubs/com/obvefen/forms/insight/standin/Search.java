/*
 * STAND-IN written for this project: part of the stand-in for a Solr server (see
 * InMemorySolrClient). One select request: q and fq (QueryParser), sort, start, rows, fl, and
 * the facet.field, facet.pivot, facet.range (dates) and stats.field (with stats.facet) parts,
 * answered in the response layout SolrJ's QueryResponse reads.
 */
package com.obvefen.forms.insight.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrException.ErrorCode;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.common.util.SimpleOrderedMap;

import com.obvefen.forms.insight.standin.InMemorySolrClient.Doc;

final class Search {

	private final Collection<Doc> all;
	private final SolrParams params;
	private final Date now;

	Search(Collection<Doc> all, SolrParams params, Date now) {
		this.all = all;
		this.params = params;
		this.now = now;
	}

	NamedList<Object> run(NamedList<Object> rsp) {
		List<QueryParser.Query> queries = new ArrayList<QueryParser.Query>();
		queries.add(QueryParser.parse(params.get("q", "*:*"), now));
		String[] fqs = params.getParams("fq");
		if (fqs != null) {
			for (String fq : fqs) {
				if (fq != null && !fq.trim().isEmpty())
					queries.add(QueryParser.parse(fq, now));
			}
		}
		List<Doc> matches = new ArrayList<Doc>();
		for (Doc d : all) {
			boolean ok = true;
			for (QueryParser.Query q : queries) {
				if (!q.matches(d)) {
					ok = false;
					break;
				}
			}
			if (ok)
				matches.add(d);
		}
		sort(matches, params.get("sort"));

		int start = Math.max(0, params.getInt("start", 0));
		int rows = Math.max(0, params.getInt("rows", 10));
		List<String> fields = fieldList(params.get("fl"));
		SolrDocumentList list = new SolrDocumentList();
		list.setNumFound(matches.size());
		list.setStart(start);
		for (int i = start; i < matches.size() && i < (long) start + rows; i++)
			list.add(toSolrDocument(matches.get(i), fields));
		rsp.add("response", list);

		if (params.getBool("facet", false))
			rsp.add("facet_counts", facets(matches));
		if (params.getBool("stats", false))
			rsp.add("stats", stats(matches));
		return rsp;
	}

	// ---- documents -----------------------------------------------------------------------------

	/** The fields of fl; null for all. */
	static List<String> fieldList(String fl) {
		if (fl == null || fl.trim().isEmpty())
			return null;
		List<String> l = new ArrayList<String>();
		// Only exact field names and a lone * are recognised; Solr's fl also takes globs such as
		// *_s, pseudo-fields and score, which match nothing here.
		for (String f : fl.split("[,\\s]+")) {
			if (f.equals("*"))
				return null;
			if (f.length() > 0)
				l.add(f);
		}
		return l;
	}

	static SolrDocument toSolrDocument(Doc d, List<String> fields) {
		SolrDocument sd = new SolrDocument();
		for (Map.Entry<String, List<Object>> e : d.entrySet()) {
			if (fields != null && !fields.contains(e.getKey()))
				continue;
			if (Schema.multiValued(e.getKey()))
				sd.setField(e.getKey(), new ArrayList<Object>(e.getValue()));
			else
				sd.setField(e.getKey(), e.getValue().get(0));
		}
		return sd;
	}

	private static void sort(List<Doc> docs, String sort) {
		if (sort == null || sort.trim().isEmpty())
			return;
		Comparator<Doc> order = null;
		for (String part : sort.split(",")) {
			String[] fd = part.trim().split("\\s+");
			if (fd.length != 2 || !(fd[1].equalsIgnoreCase("asc") || fd[1].equalsIgnoreCase("desc")))
				throw new SolrException(ErrorCode.BAD_REQUEST, "Can't determine a Sort Order in sort spec '" + sort + "'");
			String field = fd[0];
			// A sort on score fails here because score is not a schema field; Solr accepts "score
			// desc" and ranks by relevance.
			Schema.requireType(field);
			if (Schema.multiValued(field))
				throw new SolrException(ErrorCode.BAD_REQUEST, "can not sort on multivalued field: " + field);
			boolean desc = fd[1].equalsIgnoreCase("desc");
			Comparator<Doc> c = (a, b) -> {
				List<Object> va = a.get(field), vb = b.get(field);
				if (va == null || vb == null) // missing last, both ways
					return va == null ? (vb == null ? 0 : 1) : -1;
				int r = InMemorySolrClient.VALUE_ORDER.compare(va.get(0), vb.get(0));
				return desc ? -r : r;
			};
			order = order == null ? c : order.thenComparing(c);
		}
		docs.sort(order); // stable: index order breaks ties
	}

	// ---- facets ------------------------------------------------------------------------------

	private NamedList<Object> facets(List<Doc> docs) {
		NamedList<Object> counts = new SimpleOrderedMap<Object>();
		// facet.query is never read, so the facet_queries section stays empty, whereas Solr adds a
		// count for each facet.query.
		counts.add("facet_queries", new SimpleOrderedMap<Object>());
		NamedList<Object> fields = new SimpleOrderedMap<Object>();
		String[] ffs = params.getParams("facet.field");
		if (ffs != null) {
			for (String f : ffs) {
				Schema.requireType(f);
				// facet.missing is ignored: documents without the field get no extra null-keyed
				// count, which Solr adds when facet.missing is true.
				fields.add(f, fieldFacet(docs, f, params.getFieldInt(f, "facet.mincount", 0)));
			}
		}
		counts.add("facet_fields", fields);
		NamedList<Object> ranges = new SimpleOrderedMap<Object>();
		String[] frs = params.getParams("facet.range");
		if (frs != null) {
			for (String f : frs)
				ranges.add(f, rangeFacet(docs, f));
		}
		counts.add("facet_ranges", ranges);
		// facet.interval and facet.heatmap are not read either, so these two sections are always
		// empty, unlike Solr, which fills them when asked.
		counts.add("facet_intervals", new SimpleOrderedMap<Object>());
		counts.add("facet_heatmaps", new SimpleOrderedMap<Object>());
		String[] pivots = params.getParams("facet.pivot");
		if (pivots != null) {
			NamedList<Object> pl = new SimpleOrderedMap<Object>();
			for (String p : pivots) {
				String[] levels = p.split(",");
				for (String f : levels)
					Schema.requireType(f.trim());
				pl.add(p, pivot(docs, levels, 0));
			}
			counts.add("facet_pivot", pl);
		}
		return counts;
	}

	/** Documents per value of a field (a document counts once per value). */
	private static LinkedHashMap<Object, List<Doc>> byValue(Collection<Doc> docs, String field) {
		LinkedHashMap<Object, List<Doc>> m = new LinkedHashMap<Object, List<Doc>>();
		boolean text = Schema.type(field) == Schema.Type.TEXT;
		for (Doc d : docs) {
			List<Object> values = d.get(field);
			if (values == null)
				continue;
			Set<Object> distinct = new LinkedHashSet<Object>();
			for (Object v : values) {
				if (text)
					distinct.addAll(Schema.words(v.toString()));
				else
					distinct.add(v);
			}
			for (Object v : distinct)
				m.computeIfAbsent(v, k -> new ArrayList<Doc>()).add(d);
		}
		return m;
	}

	/** Values in facet order (facet.sort count: most first, then by value; index: by value), limited. */
	private List<Map.Entry<Object, List<Doc>>> ordered(Map<Object, List<Doc>> m, String field, int mincount) {
		int limit = params.getFieldInt(field, "facet.limit", 100);
		int offset = params.getFieldInt(field, "facet.offset", 0);
		String sort = params.getFieldParam(field, "facet.sort", limit > 0 ? "count" : "index");
		List<Map.Entry<Object, List<Doc>>> l = new ArrayList<Map.Entry<Object, List<Doc>>>();
		for (Map.Entry<Object, List<Doc>> e : m.entrySet()) {
			if (e.getValue().size() >= mincount)
				l.add(e);
		}
		Comparator<Map.Entry<Object, List<Doc>>> byValue = (a, b) -> InMemorySolrClient.VALUE_ORDER.compare(a.getKey(),
				b.getKey());
		if ("index".equals(sort))
			l.sort(byValue);
		else
			l.sort(Comparator.<Map.Entry<Object, List<Doc>>>comparingInt(e -> -e.getValue().size()).thenComparing(byValue));
		int from = Math.min(Math.max(offset, 0), l.size());
		int to = limit < 0 ? l.size() : Math.min(l.size(), from + limit);
		return l.subList(from, to);
	}

	private NamedList<Integer> fieldFacet(List<Doc> docs, String field, int mincount) {
		Map<Object, List<Doc>> m = byValue(docs, field);
		if (mincount <= 0) {
			// values of the whole index with no match count 0
			for (Object v : byValue(all, field).keySet())
				m.putIfAbsent(v, new ArrayList<Doc>());
		}
		NamedList<Integer> nl = new NamedList<Integer>();
		for (Map.Entry<Object, List<Doc>> e : ordered(m, field, mincount))
			nl.add(Schema.text(e.getKey()), e.getValue().size());
		return nl;
	}

	private List<NamedList<Object>> pivot(List<Doc> docs, String[] levels, int level) {
		String field = levels[level].trim();
		List<NamedList<Object>> l = new ArrayList<NamedList<Object>>();
		int mincount = params.getInt("facet.pivot.mincount", 1);
		for (Map.Entry<Object, List<Doc>> e : ordered(byValue(docs, field), field, Math.max(mincount, 1))) {
			NamedList<Object> nl = new SimpleOrderedMap<Object>();
			nl.add("field", field);
			nl.add("value", e.getKey());
			nl.add("count", e.getValue().size());
			if (level + 1 < levels.length)
				nl.add("pivot", pivot(e.getValue(), levels, level + 1));
			l.add(nl);
		}
		return l;
	}

	/** Date range facet: buckets [start, start+gap) up to end (the last may pass it). */
	private NamedList<Object> rangeFacet(List<Doc> docs, String field) {
		// Only date fields take range facets in this stub; Solr also computes range facets on
		// numeric fields.
		if (Schema.requireType(field) != Schema.Type.DATE)
			throw new SolrException(ErrorCode.BAD_REQUEST, "Range facets on " + field + " are not supported here");
		String startP = params.getFieldParam(field, "facet.range.start");
		String endP = params.getFieldParam(field, "facet.range.end");
		String gap = params.getFieldParam(field, "facet.range.gap");
		if (startP == null || endP == null || gap == null)
			throw new SolrException(ErrorCode.BAD_REQUEST, "Missing facet.range.start, end or gap for " + field);
		boolean hardend = params.getFieldBool(field, "facet.range.hardend", false);
		int mincount = params.getFieldInt(field, "facet.mincount", 0);
		Date start = Schema.parseDate(startP, now);
		Date end = Schema.parseDate(endP, now);
		NamedList<Integer> counts = new NamedList<Integer>();
		Date low = start;
		Date last = start;
		while (low.before(end)) {
			Date high = Schema.add(low, gap);
			if (!high.after(low))
				throw new SolrException(ErrorCode.BAD_REQUEST, "range facet infinite loop (is gap negative?)");
			if (hardend && high.after(end))
				high = end;
			int n = 0;
			for (Doc d : docs) {
				List<Object> values = d.get(field);
				if (values == null)
					continue;
				for (Object v : values) {
					Date t = (Date) v;
					if (!t.before(low) && t.before(high)) {
						n++;
						break;
					}
				}
			}
			if (n >= mincount)
				counts.add(Schema.format(low), n);
			low = high;
			last = high;
		}
		// facet.range.include and facet.range.other are ignored: each bucket holds its lower end
		// only, and no before, after or between counts are added, which Solr adds when
		// facet.range.other asks for them.
		NamedList<Object> nl = new SimpleOrderedMap<Object>();
		nl.add("counts", counts);
		nl.add("gap", gap);
		nl.add("start", start);
		nl.add("end", last);
		return nl;
	}

	// ---- stats -------------------------------------------------------------------------------

	private NamedList<Object> stats(List<Doc> docs) {
		NamedList<Object> fields = new SimpleOrderedMap<Object>();
		String[] sfs = params.getParams("stats.field");
		if (sfs != null) {
			for (String f : sfs) {
				Schema.requireType(f);
				List<String> facets = new ArrayList<String>();
				addAll(facets, params.getParams("stats.facet"));
				addAll(facets, params.getParams("f." + f + ".stats.facet"));
				NamedList<Object> st = fieldStats(docs, f);
				if (st != null && !facets.isEmpty()) {
					NamedList<Object> per = new SimpleOrderedMap<Object>();
					for (String ff : facets) {
						Schema.requireType(ff);
						NamedList<Object> byValue = new SimpleOrderedMap<Object>();
						for (Map.Entry<Object, List<Doc>> e : byValue(docs, ff).entrySet()) {
							NamedList<Object> vs = fieldStats(e.getValue(), f);
							if (vs != null)
								byValue.add(Schema.text(e.getKey()), vs);
						}
						per.add(ff, byValue);
					}
					st.add("facets", per);
				}
				fields.add(f, st);
			}
		}
		NamedList<Object> nl = new SimpleOrderedMap<Object>();
		nl.add("stats_fields", fields);
		return nl;
	}

	private static void addAll(List<String> l, String[] a) {
		if (a != null) {
			for (String s : a)
				l.add(s);
		}
	}

	/** min, max, count, missing, and for numbers sum, sumOfSquares, mean, stddev; null without values. */
	private static NamedList<Object> fieldStats(List<Doc> docs, String field) {
		Schema.Type type = Schema.type(field);
		long count = 0, missing = 0;
		double sum = 0, sumOfSquares = 0;
		Object min = null, max = null;
		for (Doc d : docs) {
			List<Object> values = d.get(field);
			if (values == null) {
				missing++;
				continue;
			}
			for (Object v : values) {
				count++;
				if (min == null || InMemorySolrClient.VALUE_ORDER.compare(v, min) < 0)
					min = v;
				if (max == null || InMemorySolrClient.VALUE_ORDER.compare(v, max) > 0)
					max = v;
				if (v instanceof Long) {
					double x = ((Long) v).doubleValue();
					sum += x;
					sumOfSquares += x * x;
				}
			}
		}
		if (count == 0)
			return null;
		NamedList<Object> nl = new SimpleOrderedMap<Object>();
		boolean number = type == Schema.Type.LONG;
		nl.add("min", number ? (Object) ((Long) min).doubleValue() : min);
		nl.add("max", number ? (Object) ((Long) max).doubleValue() : max);
		nl.add("count", count);
		nl.add("missing", missing);
		if (number) {
			nl.add("sum", sum);
			nl.add("sumOfSquares", sumOfSquares);
			nl.add("mean", sum / count);
			double stddev = count <= 1 ? 0.0 : Math.sqrt(Math.max(0, (count * sumOfSquares - sum * sum) / (count * (count - 1.0))));
			nl.add("stddev", stddev);
		}
		return nl;
	}
}
