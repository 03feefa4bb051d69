/*
 * STAND-IN written for this project: part of the stand-in for a Solr server (see
 * InMemorySolrClient). The schema the insight DAOs assume (id, instanceid, submitteddate and the
 * dynamic suffixes _s, _ss, _b, _dt, _l, _t), value conversion, text analysis (lower-cased
 * words) and Solr date math (NOW, /UNIT, +N UNIT, -N UNIT; UTC).
 */
package com.obvefen.forms.insight.standin;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrException.ErrorCode;

final class Schema {

	static final String ID = "id";

	enum Type {
		STRING, TEXT, BOOLEAN, DATE, LONG
	}

	private Schema() {
	}

	/** The type of a field, null when the schema has no such field. */
	static Type type(String field) {
		if (field.equals(ID) || field.equals("instanceid") || field.endsWith("_s") || field.endsWith("_ss"))
			return Type.STRING;
		if (field.equals("submitteddate") || field.endsWith("_dt"))
			return Type.DATE;
		if (field.endsWith("_l"))
			return Type.LONG;
		if (field.endsWith("_b"))
			return Type.BOOLEAN;
		if (field.endsWith("_t"))
			return Type.TEXT;
		return null;
	}

	static Type requireType(String field) {
		Type t = type(field);
		if (t == null)
			throw new SolrException(ErrorCode.BAD_REQUEST, "undefined field " + field);
		return t;
	}

	static boolean multiValued(String field) {
		return field.endsWith("_ss");
	}

	/** A value to index, converted to the field's type. */
	static Object toValue(Type type, Object v) {
		switch (type) {
		case DATE:
			if (v instanceof Date)
				return new Date(((Date) v).getTime());
			if (v instanceof Instant)
				return Date.from((Instant) v);
			return parseDate(v.toString(), new Date());
		case LONG:
			if (v instanceof Number)
				return ((Number) v).longValue();
			return parseLong(v.toString());
		case BOOLEAN:
			if (v instanceof Boolean)
				return v;
			return parseBoolean(v.toString());
		default:
			return v.toString();
		}
	}

	/** A query term or range end, converted to the field's type (text: lower-cased). */
	static Object toTerm(Type type, String s, Date now) {
		switch (type) {
		case DATE:
			return parseDate(s, now);
		case LONG:
			return parseLong(s);
		case BOOLEAN:
			return parseBoolean(s);
		case TEXT:
			return s.toLowerCase(Locale.ROOT);
		default:
			return s;
		}
	}

	static Long parseLong(String s) {
		try {
			return Long.valueOf(s.trim());
		} catch (NumberFormatException e) {
			throw new SolrException(ErrorCode.BAD_REQUEST, "Invalid Number: " + s);
		}
	}

	static Boolean parseBoolean(String s) {
		// BoolField: t, T, 1 start true
		return s.length() > 0 && (s.charAt(0) == 't' || s.charAt(0) == 'T' || s.charAt(0) == '1');
	}

	/** The words of a text value, lower-cased. */
	static List<String> words(String text) {
		List<String> l = new ArrayList<String>();
		for (String w : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}_]+")) {
			if (w.length() > 0)
				l.add(w);
		}
		return l;
	}

	// ---- dates -------------------------------------------------------------------------------

	/**
	 * An ISO instant (2024-01-31T10:00:00Z) or NOW, each optionally followed by date math; a day
	 * (2024-01-31) counts as its start.
	 */
	static Date parseDate(String s, Date now) {
		String t = s.trim();
		ZonedDateTime base;
		String math;
		try {
			if (t.startsWith("NOW")) {
				base = now.toInstant().atZone(ZoneOffset.UTC);
				math = t.substring(3);
			} else if (t.length() >= 10 && (t.length() == 10 || t.indexOf('Z') < 0)) {
				base = LocalDate.parse(t.substring(0, 10)).atStartOfDay(ZoneOffset.UTC);
				math = t.substring(10);
			} else {
				int z = t.indexOf('Z');
				base = Instant.parse(t.substring(0, z + 1)).atZone(ZoneOffset.UTC);
				math = t.substring(z + 1);
			}
		} catch (DateTimeParseException | StringIndexOutOfBoundsException e) {
			throw new SolrException(ErrorCode.BAD_REQUEST, "Invalid Date String:'" + s + "'");
		}
		return Date.from(math(base, math, s).toInstant());
	}

	/** Applies date math ("/DAY", "+1DAY", "-7DAYS/DAY") to a date. */
	static Date add(Date date, String math) {
		return Date.from(math(date.toInstant().atZone(ZoneOffset.UTC), math, math).toInstant());
	}

	private static ZonedDateTime math(ZonedDateTime d, String math, String whole) {
		int i = 0;
		while (i < math.length()) {
			char op = math.charAt(i++);
			long n = 0;
			if (op == '+' || op == '-') {
				int start = i;
				while (i < math.length() && Character.isDigit(math.charAt(i)))
					i++;
				if (start == i)
					throw new SolrException(ErrorCode.BAD_REQUEST, "Invalid Date Math String:'" + whole + "'");
				n = Long.parseLong(math.substring(start, i));
			} else if (op != '/') {
				throw new SolrException(ErrorCode.BAD_REQUEST, "Invalid Date Math String:'" + whole + "'");
			}
			int start = i;
			while (i < math.length() && Character.isLetter(math.charAt(i)))
				i++;
			ChronoUnit unit = unit(math.substring(start, i), whole);
			if (op == '/')
				d = round(d, unit);
			else
				d = d.plus(op == '+' ? n : -n, unit);
		}
		return d;
	}

	private static ChronoUnit unit(String u, String whole) {
		switch (u.toUpperCase(Locale.ROOT)) {
		case "YEAR":
		case "YEARS":
			return ChronoUnit.YEARS;
		case "MONTH":
		case "MONTHS":
			return ChronoUnit.MONTHS;
		case "DAY":
		case "DAYS":
		case "DATE":
			return ChronoUnit.DAYS;
		case "HOUR":
		case "HOURS":
			return ChronoUnit.HOURS;
		case "MINUTE":
		case "MINUTES":
			return ChronoUnit.MINUTES;
		case "SECOND":
		case "SECONDS":
			return ChronoUnit.SECONDS;
		case "MILLI":
		case "MILLIS":
		case "MILLISECOND":
		case "MILLISECONDS":
			return ChronoUnit.MILLIS;
		default:
			throw new SolrException(ErrorCode.BAD_REQUEST, "Invalid Date Math String:'" + whole + "'");
		}
	}

	private static ZonedDateTime round(ZonedDateTime d, ChronoUnit unit) {
		switch (unit) {
		case YEARS:
			return d.truncatedTo(ChronoUnit.DAYS).withDayOfYear(1);
		case MONTHS:
			return d.truncatedTo(ChronoUnit.DAYS).withDayOfMonth(1);
		default:
			return d.truncatedTo(unit);
		}
	}

	/** A date as Solr writes it (ISO instant, UTC). */
	static String format(Date d) {
		return d.toInstant().toString();
	}

	/** A stored value as a facet or sort key text. */
	static String text(Object v) {
		return v instanceof Date ? format((Date) v) : String.valueOf(v);
	}
}
