package com.galranex.forms.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterImpl;

import com.galranex.forms.core.Instance;
import com.galranex.forms.document.instance.DocumentContainer;
import com.galranex.forms.document.type.DocumentType;
import com.galranex.forms.flow.instance.Flow;
import com.galranex.forms.form.instance.Form;
import com.galranex.util.ConfigurationAdapter;

/**
 * The rule trace of a form or flow (kept as an adapter on it, in test mode): the rules that ran,
 * their HTTP calls and errors, the documents read and written and the data the controls
 * retrieved. The entries at or above the listener's level are kept until {@link #flush(Form)}
 * sends them to the browser.
 */
public class FormRuleListener extends AdapterImpl implements RuleListener {

	/** Most entries kept between two flushes; older ones are dropped. */
	public static final int MAX_ENTRIES = 2000;

	private final RuleObserver.LogLevel level;

	private final List<String> entries = new ArrayList<String>();

	private int dropped;

	/** Attaches a new listener to the form. */
	public FormRuleListener(Form form, RuleObserver.LogLevel level) {
		this((Notifier) form, level);
	}

	/** Attaches a new listener to the flow; the forms of the flow report to it. */
	public FormRuleListener(Flow flow, RuleObserver.LogLevel level) {
		this((Notifier) flow, level);
	}

	private FormRuleListener(Notifier target, RuleObserver.LogLevel level) {
		this.level = level;
		target.eAdapters().add(this);
	}

	/** @return the listener of the form, else the one of its flow; null when there is none */
	public static FormRuleListener get(Form form) {
		if (form == null) {
			return null;
		}
		FormRuleListener l = find(form);
		if (l == null) {
			Flow flow = ConfigurationAdapter.get(form).getFlow();
			if (flow != null) {
				l = find(flow);
			}
		}
		return l;
	}

	/** @return the listener of the flow, or null */
	public static FormRuleListener get(Flow flow) {
		return flow == null ? null : find(flow);
	}

	/** @return the listener of the form or flow, or null */
	public static FormRuleListener get(Instance instance) {
		if (instance instanceof Form) {
			return get((Form) instance);
		}
		return instance == null ? null : find(instance);
	}

	private static FormRuleListener find(Notifier n) {
		for (Adapter a : n.eAdapters()) {
			if (a instanceof FormRuleListener) {
				return (FormRuleListener) a;
			}
		}
		return null;
	}

	/**
	 * @return the trace of the form collected since the last flush (and forgets it); null when
	 *         the form has no listener or nothing was traced
	 */
	public static String flush(Form form) {
		FormRuleListener l = get(form);
		return l == null ? null : l.flush();
	}

	/**
	 * @return how trace entries name the document type as their source; null when nothing is
	 *         traced (no listener)
	 */
	public static String getSource(FormRuleListener listener, DocumentType docType) {
		if (listener == null) {
			return null;
		}
		if (docType == null) {
			return "Document";
		}
		return "Document '" + docType.getName() + "'";
	}

	@Override
	public boolean isAdapterForType(Object type) {
		return type == FormRuleListener.class;
	}

	public RuleObserver.LogLevel getLevel() {
		return level;
	}

	/** @return the entries collected since the last flush, one a line, or null when none */
	public synchronized String flush() {
		if (entries.isEmpty() && dropped == 0) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		if (dropped > 0) {
			sb.append("... ").append(dropped).append(" earlier entries dropped\n");
		}
		for (String e : entries) {
			sb.append(e).append('\n');
		}
		entries.clear();
		dropped = 0;
		return sb.toString();
	}

	/** Adds an entry when its level passes the listener's. */
	protected synchronized void add(RuleObserver.LogLevel l, String source, String msg, String content) {
		if (l == null || !l.isEnabled(level)) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date())).append(' ').append(l.name());
		if (source != null) {
			sb.append(" [").append(source).append(']');
		}
		sb.append(' ').append(msg);
		if (content != null) {
			sb.append("\n    ").append(content.replace("\n", "\n    "));
		}
		if (entries.size() >= MAX_ENTRIES) {
			entries.remove(0);
			dropped++;
		}
		entries.add(sb.toString());
	}

	private static String rule(String ruleName) {
		return "Rule '" + ruleName + "'";
	}

	public void onStartRule(RuleObserver.LogLevel l, String ruleName) {
		add(l, rule(ruleName), "start", null);
	}

	public void onEndRule(RuleObserver.LogLevel l, String ruleName, long time) {
		add(l, rule(ruleName), "end (" + time + " ms)", null);
	}

	public void onRuleError(RuleObserver.LogLevel l, String ruleName, String message, Throwable t) {
		add(l, rule(ruleName), "error: " + message, null);
	}

	public void onStartHttp(RuleObserver.LogLevel l, String ruleName, String method, String uri) {
		add(l, rule(ruleName), "HTTP " + method + " " + uri, null);
	}

	public void onEndHttp(RuleObserver.LogLevel l, String ruleName, String method, String uri, String status,
			String result, long time) {
		add(l, rule(ruleName), "HTTP " + method + " " + uri + " status " + status + " (" + time + " ms)", result);
	}

	public void onHttpError(RuleObserver.LogLevel l, String ruleName, String method, String uri, String message,
			Throwable t) {
		add(l, rule(ruleName), "HTTP " + method + " " + uri + " failed: " + message, null);
	}

	public void onMessage(RuleObserver.LogLevel l, String ruleName, String msg, String content) {
		add(l, rule(ruleName), msg, content);
	}

	public void onStartDocURIRead(RuleObserver.LogLevel l, DocumentContainer dc, String source, String method,
			String uri) {
		add(l, source, "read " + method + " " + uri, null);
	}

	public void onEndDocURIRead(RuleObserver.LogLevel l, DocumentContainer dc, String source, String method,
			String uri, long time) {
		add(l, source, "read done " + method + " " + uri + " (" + time + " ms)", null);
	}

	public void onStartDocURIWrite(RuleObserver.LogLevel l, DocumentContainer dc, String source, String method,
			String uri) {
		add(l, source, "write " + method + " " + uri, null);
	}

	public void onEndDocURIWrite(RuleObserver.LogLevel l, DocumentContainer dc, String source, String method,
			String uri, long time) {
		add(l, source, "write done " + method + " " + uri + " (" + time + " ms)", null);
	}

	/** @param method the HTTP method, or null when none is known */
	public void onDocURIError(RuleObserver.LogLevel l, DocumentContainer dc, String source, String method,
			String uri, String msg) {
		add(l, source, "error " + (method != null ? method + " " : "") + uri + ": " + msg, null);
	}

	/** @return a listener adding the messages of a document read to this trace */
	public RuleListener.MessageListener toDocURIReadListener(DocumentContainer dc, final String source,
			final String method, final String uri) {
		return new RuleListener.MessageListener() {
			public void onMessage(RuleObserver.LogLevel l, String msg, String content) {
				add(l, source, msg + " (" + method + " " + uri + ")", content);
			}
		};
	}

	/**
	 * @param eventType what the control does ("DATA_RETRIEVAL", "WEB_SERVICE", ...)
	 * @return a listener adding the messages of a control's event to this trace
	 */
	public RuleListener.MessageListener toControlEventListener(final String eventType, final String extId) {
		return new RuleListener.MessageListener() {
			public void onMessage(RuleObserver.LogLevel l, String msg, String content) {
				add(l, "Control '" + extId + "' " + eventType, msg, content);
			}
		};
	}
}
