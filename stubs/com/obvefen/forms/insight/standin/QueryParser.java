/*
 * STAND-IN written for this project: part of the stand-in for a Solr server (see
 * InMemorySolrClient). Parses and evaluates the subset of the Lucene/Solr standard query syntax
 * that the insight DAOs build: *:*, field:term (backslash escapes; * and ? wildcards; field:* for
 * any value), field:"phrase", field:(a OR b), ranges [a TO b] / {a TO b} / mixed with * for open
 * ends and date math, groups in parentheses, AND / OR / NOT, + and - prefixes. Default operator
 * OR; AND makes both sides required (as Lucene's classic parser does); a query of only negative
 * clauses at the top matches everything else (as Solr does).
 */
package com.obvefen.forms.insight.standin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrException.ErrorCode;

final class QueryParser {

	/** A parsed query: tells whether a document matches. */
	interface Query {
		boolean matches(Map<String, List<Object>> doc);
	}

	private enum Occur {
		MUST, SHOULD, MUST_NOT
	}

	private static final class Clause {
		Occur occur;
		final Query query;

		Clause(Occur occur, Query query) {
			this.occur = occur;
			this.query = query;
		}
	}

	private final String s;
	private final Date now;
	private int pos;

	private QueryParser(String s, Date now) {
		this.s = s;
		this.now = now;
	}

	static Query parse(String q, Date now) {
		if (q == null || q.trim().isEmpty())
			throw new SolrException(ErrorCode.BAD_REQUEST, "Empty query");
		QueryParser p = new QueryParser(q, now);
		Query query = p.parseBoolean(null, true);
		p.skipWs();
		if (p.pos < p.s.length())
			throw p.error("unexpected '" + p.s.charAt(p.pos) + "'");
		return query;
	}

	private SolrException error(String what) {
		return new SolrException(ErrorCode.BAD_REQUEST, "Cannot parse '" + s + "': " + what + " at " + pos);
	}

	private void skipWs() {
		while (pos < s.length() && Character.isWhitespace(s.charAt(pos)))
			pos++;
	}

	/** Whether the keyword stands at pos (followed by a blank or a parenthesis); consumes it. */
	private boolean keyword(String k) {
		if (!s.startsWith(k, pos))
			return false;
		int end = pos + k.length();
		if (end < s.length() && !Character.isWhitespace(s.charAt(end)) && s.charAt(end) != '(')
			return false;
		pos = end;
		return true;
	}

	/** Clauses up to a closing parenthesis or the end. */
	private Query parseBoolean(String field, boolean top) {
		List<Clause> clauses = new ArrayList<Clause>();
		while (true) {
			skipWs();
			if (pos >= s.length() || s.charAt(pos) == ')')
				break;
			boolean and = false;
			if (!clauses.isEmpty()) {
				if (keyword("AND") || keyword("&&"))
					and = true;
				else if (keyword("OR") || keyword("||"))
					and = false;
				skipWs();
			}
			Occur occur = Occur.SHOULD;
			if (keyword("NOT")) {
				occur = Occur.MUST_NOT;
				skipWs();
			} else if (pos < s.length() && (s.charAt(pos) == '-' || s.charAt(pos) == '!')) {
				occur = Occur.MUST_NOT;
				pos++;
			} else if (pos < s.length() && s.charAt(pos) == '+') {
				occur = Occur.MUST;
				pos++;
			}
			if (and && !clauses.isEmpty()) {
				Clause last = clauses.get(clauses.size() - 1);
				if (last.occur != Occur.MUST_NOT)
					last.occur = Occur.MUST;
				if (occur == Occur.SHOULD)
					occur = Occur.MUST;
			}
			clauses.add(new Clause(occur, parseClause(field)));
		}
		if (clauses.isEmpty())
			throw error("empty clause");
		if (clauses.size() == 1 && clauses.get(0).occur != Occur.MUST_NOT)
			return clauses.get(0).query;
		return doc -> {
			boolean must = false, should = false, shouldMatched = false;
			for (Clause c : clauses) {
				boolean m = c.query.matches(doc);
				switch (c.occur) {
				case MUST_NOT:
					if (m)
						return false;
					break;
				case MUST:
					if (!m)
						return false;
					must = true;
					break;
				default:
					should = true;
					shouldMatched |= m;
				}
			}
			if (must)
				return true;
			if (should)
				return shouldMatched;
			return top; // only negative clauses
		};
	}

	private Query parseClause(String field) {
		skipWs();
		if (pos >= s.length())
			throw error("missing term");
		char c = s.charAt(pos);
		if (c == '(') {
			pos++;
			Query q = parseBoolean(field, false);
			expect(')');
			return q;
		}
		if (c == '[' || c == '{')
			return range(requireField(field));
		if (c == '"')
			return term(requireField(field), quoted(), false, true);
		String raw = rawTerm();
		if (pos < s.length() && s.charAt(pos) == ':') {
			pos++;
			String f = unescape(raw);
			if (pos >= s.length())
				throw error("missing term");
			char n = s.charAt(pos);
			if (n == '(') {
				pos++;
				Query q = parseBoolean(f, false);
				expect(')');
				return q;
			}
			if (n == '[' || n == '{')
				return range(f);
			if (n == '"')
				return term(f, quoted(), false, true);
			String value = rawTerm();
			if (value.isEmpty())
				throw error("missing term");
			if (f.equals("*") && value.equals("*"))
				return doc -> true;
			return term(f, value, true, false);
		}
		return term(requireField(field), raw, true, false);
	}

	private String requireField(String field) {
		if (field == null)
			throw error("no field given (no default field)");
		return field;
	}

	private void expect(char c) {
		skipWs();
		if (pos >= s.length() || s.charAt(pos) != c)
			throw error("expected '" + c + "'");
		pos++;
	}

	/** A term as written (escapes kept), up to a blank or a syntax character. */
	private String rawTerm() {
		int start = pos;
		while (pos < s.length()) {
			char c = s.charAt(pos);
			if (c == '\\') {
				pos += 2;
				continue;
			}
			if (Character.isWhitespace(c) || c == '(' || c == ')' || c == ':' || c == '[' || c == ']' || c == '{'
					|| c == '}' || c == '"' || c == '^' || c == '~')
				break;
			pos++;
		}
		if (pos > s.length())
			throw error("trailing backslash");
		return s.substring(start, pos);
	}

	private String quoted() {
		pos++; // "
		StringBuilder sb = new StringBuilder();
		while (pos < s.length() && s.charAt(pos) != '"') {
			char c = s.charAt(pos++);
			if (c == '\\' && pos < s.length())
				c = s.charAt(pos++);
			sb.append(c);
		}
		if (pos >= s.length())
			throw error("unterminated phrase");
		pos++;
		return sb.toString();
	}

	private static String unescape(String raw) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < raw.length(); i++) {
			char c = raw.charAt(i);
			if (c == '\\' && i + 1 < raw.length())
				c = raw.charAt(++i);
			sb.append(c);
		}
		return sb.toString();
	}

	// ---- terms -------------------------------------------------------------------------------

	/**
	 * @param raw the term; when escaped, backslashes still in (unescaped * and ? are wildcards)
	 * @param phrase a quoted phrase (text: the words in a row)
	 */
	private Query term(String field, String raw, boolean escaped, boolean phrase) {
		Schema.Type type = Schema.requireType(field);
		if (escaped && raw.equals("*"))
			return doc -> doc.containsKey(field);
		String value = escaped ? unescape(raw) : raw;
		Pattern wildcard = escaped ? wildcard(raw, type == Schema.Type.TEXT) : null;
		if (wildcard != null) {
			if (type != Schema.Type.STRING && type != Schema.Type.TEXT)
				throw new SolrException(ErrorCode.BAD_REQUEST, "Can't run prefix/wildcard queries on field " + field);
			return doc -> {
				for (Object v : values(doc, field, type)) {
					if (wildcard.matcher(v.toString()).matches())
						return true;
				}
				return false;
			};
		}
		if (type == Schema.Type.TEXT) {
			List<String> words = Schema.words(value);
			if (words.isEmpty())
				return doc -> false;
			return doc -> {
				List<Object> tokens = values(doc, field, type);
				if (!phrase) {
					for (String w : words) {
						if (tokens.contains(w))
							return true;
					}
					return false;
				}
				for (int i = 0; i + words.size() <= tokens.size(); i++) {
					if (tokens.subList(i, i + words.size()).equals(words))
						return true;
				}
				return false;
			};
		}
		Object term = Schema.toTerm(type, value, now);
		return doc -> values(doc, field, type).contains(term);
	}

	/** The pattern of a wildcard term; null when it has no unescaped * or ?. */
	private static Pattern wildcard(String raw, boolean lowerCase) {
		StringBuilder re = new StringBuilder();
		boolean any = false;
		StringBuilder literal = new StringBuilder();
		for (int i = 0; i < raw.length(); i++) {
			char c = raw.charAt(i);
			if (c == '\\' && i + 1 < raw.length()) {
				literal.append(raw.charAt(++i));
			} else if (c == '*' || c == '?') {
				any = true;
				if (literal.length() > 0)
					re.append(Pattern.quote(lowerCase ? literal.toString().toLowerCase() : literal.toString()));
				literal.setLength(0);
				re.append(c == '*' ? ".*" : ".");
			} else {
				literal.append(c);
			}
		}
		if (!any)
			return null;
		if (literal.length() > 0)
			re.append(Pattern.quote(lowerCase ? literal.toString().toLowerCase() : literal.toString()));
		return Pattern.compile(re.toString(), Pattern.DOTALL);
	}

	/** The values of a field to compare: text fields give their words. */
	private static List<Object> values(Map<String, List<Object>> doc, String field, Schema.Type type) {
		List<Object> values = doc.get(field);
		if (values == null)
			return new ArrayList<Object>();
		if (type != Schema.Type.TEXT)
			return values;
		List<Object> words = new ArrayList<Object>();
		for (Object v : values)
			words.addAll(Schema.words(v.toString()));
		return words;
	}

	// ---- ranges ------------------------------------------------------------------------------

	private Query range(String field) {
		Schema.Type type = Schema.requireType(field);
		boolean includeLower = s.charAt(pos++) == '[';
		skipWs();
		String lower = rangeEnd();
		skipWs();
		if (!keyword("TO"))
			throw error("expected TO");
		skipWs();
		String upper = rangeEnd();
		skipWs();
		if (pos >= s.length() || (s.charAt(pos) != ']' && s.charAt(pos) != '}'))
			throw error("expected ] or }");
		boolean includeUpper = s.charAt(pos++) == ']';
		Object lo = lower == null ? null : Schema.toTerm(type, lower, now);
		Object hi = upper == null ? null : Schema.toTerm(type, upper, now);
		return doc -> {
			for (Object v : values(doc, field, type)) {
				if (lo != null) {
					int c = InMemorySolrClient.VALUE_ORDER.compare(v, lo);
					if (c < 0 || (c == 0 && !includeLower))
						continue;
				}
				if (hi != null) {
					int c = InMemorySolrClient.VALUE_ORDER.compare(v, hi);
					if (c > 0 || (c == 0 && !includeUpper))
						continue;
				}
				return true;
			}
			return false;
		};
	}

	/** A range end, unescaped; null for an open end (*). */
	private String rangeEnd() {
		if (pos < s.length() && s.charAt(pos) == '"')
			return quoted();
		int start = pos;
		while (pos < s.length()) {
			char c = s.charAt(pos);
			if (c == '\\') {
				pos += 2;
				continue;
			}
			if (Character.isWhitespace(c) || c == ']' || c == '}')
				break;
			pos++;
		}
		if (pos > s.length() || start == pos)
			throw error("missing range end");
		String raw = s.substring(start, pos);
		return raw.equals("*") ? null : unescape(raw);
	}
}
