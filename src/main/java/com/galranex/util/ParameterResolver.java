package com.galranex.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An adapter holding the named parameters of a form or flow instance (subject.id,
 * _obvefen_base_url, request parameters, ...) and the instance's _data (a JSON object).
 * Templates such as doc URIs, action URLs and messages are resolved against it.
 * <p>
 * A parameter value is a String or a List of Strings. Names not set as parameters are looked up
 * as values of the instance (getValues: a form's controls), then as top-level keys of the data.
 */
public class ParameterResolver extends AdapterImpl implements ValueResolver {

	/** Joins the items of a many-valued parameter when no separator is given. */
	public static final String DEFAULT_SEPARATOR = ",";

	private final Map<String, Object> parameters = new LinkedHashMap<String, Object>();

	private JSONObject data = new JSONObject();

	public ParameterResolver() {
	}

	/**
	 * Adapters are found by their exact class, so each subclass keeps its own adapter.
	 */
	@Override
	public boolean isAdapterForType(Object type) {
		return type == getClass();
	}

	/**
	 * A null value removes the parameter.
	 */
	public synchronized void setParameter(String name, String value) {
		if (value == null)
			parameters.remove(name);
		else
			parameters.put(name, value);
	}

	/**
	 * A many-valued parameter; the items are kept as strings. A null list removes the parameter.
	 */
	@SuppressWarnings("rawtypes")
	public synchronized void setParameter(String name, List values) {
		if (values == null) {
			parameters.remove(name);
			return;
		}
		List<String> l = new ArrayList<String>(values.size());
		for (Object o : values) {
			l.add(o != null ? o.toString() : null);
		}
		parameters.put(name, l);
	}

	/**
	 * @return the String or List value of the parameter, or null
	 */
	public synchronized Object getParameter(String name) {
		return parameters.get(name);
	}

	/**
	 * @return the parameter as a string, items of a many-valued one joined by commas; null when
	 *         it is not set
	 */
	public String getParameterAsString(String name) {
		Object value = getParameter(name);
		if (value == null)
			return null;
		return toString(value, DEFAULT_SEPARATOR);
	}

	public synchronized JSONObject getData() {
		return data;
	}

	/**
	 * A null data object is replaced by an empty one.
	 */
	public synchronized void setData(JSONObject data) {
		this.data = data != null ? data : new JSONObject();
	}

	/**
	 * Copies every top-level key of the given object into the data, replacing existing values.
	 */
	public synchronized void mergeData(JSONObject j) {
		if (j == null)
			return;
		Iterator<String> keys = j.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			try {
				data.put(key, j.opt(key));
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
		}
	}

	public String resolve(String name) {
		return resolve(name, DEFAULT_SEPARATOR);
	}

	public synchronized String resolve(String name, String separator) {
		if (name == null)
			return null;
		if (separator == null)
			separator = DEFAULT_SEPARATOR;
		Object value = parameters.get(name);
		if (value != null)
			return toString(value, separator);
		value = getValues(name);
		if (value != null)
			return toString(value, separator);
		if (data != null) {
			value = data.opt(name);
			if (value != null && value != JSONObject.NULL)
				return toString(value, separator);
		}
		return null;
	}

	public synchronized boolean canResolve(String name) {
		if (name == null)
			return false;
		return parameters.containsKey(name) || getValues(name) != null || (data != null && data.has(name));
	}

	/**
	 * The values the instance itself gives the name (those of its controls), looked up after the
	 * parameters and before the data; none here. A form's resolver gives its controls' values
	 * (FormParameterResolver.getValues(Form, String)), which a flow's can take from its forms.
	 *
	 * @return the values, empty when the named controls hold none; null when nothing is so named
	 */
	protected List<String> getValues(String name) {
		return null;
	}

	private static String toString(Object value, String separator) {
		if (value instanceof List) {
			StringBuilder sb = new StringBuilder();
			int n = 0;
			for (Object o : (List<?>) value) {
				if (n++ > 0)
					sb.append(separator);
				if (o != null)
					sb.append(o);
			}
			return sb.toString();
		}
		if (value instanceof JSONArray) {
			JSONArray a = (JSONArray) value;
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < a.length(); i++) {
				if (i > 0)
					sb.append(separator);
				Object o = a.opt(i);
				if (o != null && o != JSONObject.NULL)
					sb.append(o);
			}
			return sb.toString();
		}
		return value.toString();
	}
}
