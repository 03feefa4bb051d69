package com.galranex.forms.util;

import com.obvefen.http.HttpClientHolder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import com.galranex.forms.form.instance.Form;
import com.galranex.forms.submission.type.FormSubmissionType;
import com.galranex.forms.user.Tenant;
import com.galranex.forms.user.User;
import com.galranex.util.ParameterResolver;
import com.galranex.util.XMLCatalogAdapter;
import com.obvefen.security.Subject;

/**
 * Runs a rule of a form when something it observes changes. The rule engine makes one observer
 * per rule and registers it ({@link #observe(Notifier)}) on the controls and the form whose
 * changes trigger the rule. A change does not run the rule at once when a batch is open on the
 * thread ({@link ControlRuleExecutor#batchRules(Form)}): the triggered rules are collected and
 * run, each once and in the order they were first triggered, when the batch is closed
 * ({@link ControlRuleExecutor#executeRules(boolean)}).
 * <p>
 * The class also holds the rule configuration of the server (log level, timeout, the services
 * rules call) and the tracing of rule executions ({@link RuleExecution}).
 */
public class RuleObserver extends AdapterImpl {

	private static final Logger LOGGER = LoggerFactory.getLogger(RuleObserver.class);

	/** Default time a rule may run, in milliseconds. */
	public static final long DEFAULT_TIMEOUT = 30000;

	/** Most rules run by one batch; a rule that triggers itself through others stops there. */
	public static final int MAX_RULES_PER_BATCH = 1000;

	/** The levels of the rule trace, from the most verbose. */
	public enum LogLevel {
		TRACE, DEBUG, INFO, WARN, ERROR;

		/** @return whether a message of this level passes a threshold (null passes nothing) */
		public boolean isEnabled(LogLevel threshold) {
			return threshold != null && ordinal() >= threshold.ordinal();
		}

		/**
		 * @return the level named (case-insensitive), DEBUG for "true", null (off) for "false",
		 *         an empty or unknown name
		 */
		public static LogLevel parse(String s) {
			if (s == null) {
				return null;
			}
			s = s.trim();
			if ("true".equalsIgnoreCase(s)) {
				return DEBUG;
			}
			for (LogLevel l : values()) {
				if (l.name().equalsIgnoreCase(s)) {
					return l;
				}
			}
			return null;
		}
	}

	/** The executable form of a rule, made by the rule engine. */
	public interface Rule {

		String getName();

		/** Runs the rule for the form of the executor. */
		void execute(ControlRuleExecutor executor) throws Exception;
	}

	/** The submissions a rule may look up. */
	public interface RuleSubmissionServiceCallback {

		List<FormSubmissionType> getSubmitterFormTypes(String tenantId, Subject subject);

		JSONObject findRejectToActivities(String locale, String submissionId) throws JSONException;
	}

	/** The users a rule may look up. */
	public interface RuleUsersCallback {

		User getUser(Tenant tenant, String id);
	}

	private static volatile LogLevel logLevel;
	private static volatile long timeout = DEFAULT_TIMEOUT;
	private static volatile RuleSubmissionServiceCallback ruleSubmissionService;
	private static volatile RuleUsersCallback ruleUsersService;
	private static volatile HttpInvokerFactory httpInvokerFactory;

	/**
	 * Sets the level rule executions are logged at: a level name, "true" (DEBUG) or "false"
	 * (off).
	 */
	public static void setLogLevel(String level) {
		logLevel = LogLevel.parse(level);
	}

	/** @return the level rule executions are logged at; null when off */
	public static LogLevel getLogLevel() {
		return logLevel;
	}

	/** @return whether rule executions are logged at DEBUG level (or more verbosely) */
	public static boolean isDebug() {
		return LogLevel.DEBUG.isEnabled(logLevel);
	}

	/** @param ms how long a rule may run; 0 or less runs rules on the calling thread, untimed */
	public static void setTimeout(long ms) {
		timeout = ms;
	}

	/** A null timeout leaves the timeout as it is. */
	public static void setTimeout(Long ms) {
		if (ms != null) {
			setTimeout(ms.longValue());
		}
	}

	public static long getTimeout() {
		return timeout;
	}

	public static void setRuleSubmissionService(RuleSubmissionServiceCallback service) {
		ruleSubmissionService = service;
	}

	public static RuleSubmissionServiceCallback getRuleSubmissionService() {
		return ruleSubmissionService;
	}

	public static void setRuleUsersService(RuleUsersCallback service) {
		ruleUsersService = service;
	}

	public static RuleUsersCallback getRuleUsersService() {
		return ruleUsersService;
	}

	public static void setHttpInvokerFactory(HttpInvokerFactory factory) {
		httpInvokerFactory = factory;
	}

	public static HttpInvokerFactory getHttpInvokerFactory() {
		return httpInvokerFactory;
	}

	/**
	 * @return the text with its line breaks escaped ("\n" and "\r" as the two characters), so
	 *         that it can stand in a script string literal
	 */
	public static String escapeNewLines(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\n') {
				sb.append("\\n");
			} else if (c == '\r') {
				sb.append("\\r");
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * @return the arguments of a rule for the log, one "arguments[i] = value (Type)" a line
	 */
	public static String toString(List<?> args) {
		StringBuilder sb = new StringBuilder();
		if (args == null) {
			return sb.toString();
		}
		for (int i = 0; i < args.size(); i++) {
			Object a = args.get(i);
			sb.append("arguments[").append(i).append("] = ");
			if (a == null) {
				sb.append("null");
			} else {
				sb.append(a).append(" (").append(a.getClass().getSimpleName()).append(')');
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	private final Form form;

	private final Rule rule;

	private final List<Notifier> observed = new ArrayList<Notifier>();

	/**
	 * @param form the form the rule belongs to
	 */
	public RuleObserver(Form form, Rule rule) {
		this.form = form;
		this.rule = rule;
	}

	public Form getForm() {
		return form;
	}

	public Rule getRule() {
		return rule;
	}

	/** Triggers the rule on the changes of the notifier (a control or the form). */
	public void observe(Notifier notifier) {
		if (!notifier.eAdapters().contains(this)) {
			notifier.eAdapters().add(this);
			observed.add(notifier);
		}
	}

	public void unobserve(Notifier notifier) {
		notifier.eAdapters().remove(this);
		observed.remove(notifier);
	}

	/** Stops observing everything. */
	public void dispose() {
		for (Notifier n : new ArrayList<Notifier>(observed)) {
			unobserve(n);
		}
	}

	@Override
	public boolean isAdapterForType(Object type) {
		return type == RuleObserver.class;
	}

	@Override
	public void notifyChanged(Notification n) {
		if (n.isTouch() || n.getEventType() == Notification.REMOVING_ADAPTER
				|| n.getEventType() == Notification.RESOLVE || !isTriggering(n)) {
			return;
		}
		trigger(isValueChange(n));
	}

	/** @return whether the change triggers the rule; every change of what is observed does */
	protected boolean isTriggering(Notification n) {
		return true;
	}

	/** @return whether the change is one of a control's values (rather than an event) */
	protected static boolean isValueChange(Notification n) {
		Object f = n.getFeature();
		if (!(f instanceof EStructuralFeature)) {
			return false;
		}
		String name = ((EStructuralFeature) f).getName();
		return "value".equals(name) || "values".equals(name);
	}

	/**
	 * Runs the rule, or adds it to the batch open on the thread. Nothing runs while the form's
	 * rules are disabled.
	 *
	 * @param valueChange whether a value change (rather than an event) triggered it
	 */
	public void trigger(boolean valueChange) {
		if (form != null && form.isRulesDisabled()) {
			return;
		}
		ControlRuleExecutor executor = ControlRuleExecutor.CURRENT.get();
		if (executor != null) {
			executor.schedule(this, valueChange);
			return;
		}
		ControlRuleExecutor.batchRules(form);
		try {
			ControlRuleExecutor.CURRENT.get().schedule(this, valueChange);
		} finally {
			ControlRuleExecutor.executeRules(false);
		}
	}

	/**
	 * Runs the rules of a form triggered while a batch is open on the thread, and gives them the
	 * form's parameters, the request being served and the HTTP calls they make.
	 */
	public static class ControlRuleExecutor {

		static final ThreadLocal<ControlRuleExecutor> CURRENT = new ThreadLocal<ControlRuleExecutor>();

		private final Form form;

		private final HttpServletRequest request;

		private final HttpServletResponse response;

		/** The triggered rules; true while only value changes triggered the rule. */
		private final Map<RuleObserver, Boolean> pending = new LinkedHashMap<RuleObserver, Boolean>();

		private final AtomicInteger httpCalls = new AtomicInteger();

		private int depth;

		private volatile RuleObserver running;

		private HttpInvoker httpInvoker;

		/** The HTTP client holder of the thread that opened the batch; rules run on pool threads. */
		private final HttpClientHolder httpClientHolder;

		public ControlRuleExecutor(Form form) {
			this.form = form;
			HttpClientHolder holder = HttpClientHolder.get();
			this.httpClientHolder = holder != null ? holder : new HttpClientHolder();
			RequestAttributes ra = RequestContextHolder.getRequestAttributes();
			if (ra instanceof ServletRequestAttributes) {
				request = ((ServletRequestAttributes) ra).getRequest();
				response = ((ServletRequestAttributes) ra).getResponse();
			} else {
				request = null;
				response = null;
			}
		}

		public HttpClientHolder getHttpClientHolder() {
			return httpClientHolder;
		}

		/** @return the executor of the batch open on the thread, or null */
		public static ControlRuleExecutor getCurrent() {
			return CURRENT.get();
		}

		/**
		 * Opens a batch on the thread: the rules triggered until the matching
		 * {@link #executeRules(boolean)} run then. Batches nest; the outermost runs the rules.
		 */
		public static void batchRules(Form form) {
			ControlRuleExecutor executor = CURRENT.get();
			if (executor == null) {
				executor = new ControlRuleExecutor(form);
				CURRENT.set(executor);
			}
			executor.depth++;
		}

		/** Closes the batch, running every triggered rule. */
		public static void executeRules() {
			executeRules(false);
		}

		/**
		 * Closes the batch opened by {@link #batchRules(Form)}; closing the outermost runs the
		 * triggered rules.
		 *
		 * @param skipValueChangeRules whether the rules that only value changes made in the
		 *            batch triggered are dropped (the rules they trigger in turn still run)
		 */
		public static void executeRules(boolean skipValueChangeRules) {
			ControlRuleExecutor executor = CURRENT.get();
			if (executor == null) {
				return;
			}
			if (executor.depth > 1) {
				executor.depth--;
				return;
			}
			// the batch stays open while its rules run, so that what they trigger joins it
			try {
				executor.run(skipValueChangeRules);
			} finally {
				executor.depth = 0;
				CURRENT.remove();
			}
		}

		synchronized void schedule(RuleObserver observer, boolean valueChange) {
			if (observer == running) {
				// a rule does not trigger itself
				return;
			}
			Boolean onlyValue = pending.get(observer);
			pending.put(observer, onlyValue == null ? valueChange : onlyValue && valueChange);
		}

		private synchronized Map.Entry<RuleObserver, Boolean> next() {
			if (pending.isEmpty()) {
				return null;
			}
			Map.Entry<RuleObserver, Boolean> e = pending.entrySet().iterator().next();
			pending.remove(e.getKey());
			return new java.util.AbstractMap.SimpleEntry<RuleObserver, Boolean>(e.getKey(), e.getValue());
		}

		private void run(boolean skipValueChangeRules) {
			List<RuleObserver> skipped = new ArrayList<RuleObserver>();
			if (skipValueChangeRules) {
				synchronized (this) {
					for (Map.Entry<RuleObserver, Boolean> e : pending.entrySet()) {
						if (e.getValue()) {
							skipped.add(e.getKey());
						}
					}
					pending.keySet().removeAll(skipped);
				}
			}
			int count = 0;
			for (Map.Entry<RuleObserver, Boolean> e = next(); e != null; e = next()) {
				if (++count > MAX_RULES_PER_BATCH) {
					LOGGER.warn("More than " + MAX_RULES_PER_BATCH + " rules triggered in one batch; the rest is dropped");
					synchronized (this) {
						pending.clear();
					}
					break;
				}
				RuleObserver observer = e.getKey();
				if (observer.getForm() != null && observer.getForm().isRulesDisabled()) {
					continue;
				}
				execute(observer);
			}
		}

		private void execute(final RuleObserver observer) {
			final String name = observer.getRule().getName();
			final RuleListener listener = observer.getForm() != null ? FormRuleListener.get(observer.getForm()) : null;
			running = observer;
			try {
				long ms = timeout;
				if (ms <= 0) {
					runRule(observer, name, listener);
					return;
				}
				final ControlRuleExecutor self = this;
				Future<Void> f = RuleThreadPool.getInstance().submit(new Callable<Void>() {
					public Void call() throws Exception {
						CURRENT.set(self);
						try {
							runRule(observer, name, listener);
						} finally {
							CURRENT.remove();
						}
						return null;
					}
				});
				waitFor(f, ms, name, listener);
			} finally {
				running = null;
			}
		}

		/** Waits for the rule; the time spent in HTTP calls does not count. */
		private void waitFor(Future<Void> f, long ms, String name, RuleListener listener) {
			long deadline = System.currentTimeMillis() + ms;
			while (true) {
				try {
					f.get(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
					return;
				} catch (TimeoutException e) {
					if (httpCalls.get() > 0) {
						deadline = System.currentTimeMillis() + ms;
						continue;
					}
					f.cancel(true);
					String msg = "Rule " + name + " timed out after " + ms + " ms";
					LOGGER.warn(msg);
					if (listener != null) {
						listener.onRuleError(LogLevel.ERROR, name, msg, null);
					}
					return;
				} catch (InterruptedException e) {
					f.cancel(true);
					Thread.currentThread().interrupt();
					return;
				} catch (ExecutionException e) {
					// runRule reports the rule's own errors
					LOGGER.warn("Rule " + name + " failed", e.getCause());
					return;
				}
			}
		}

		private void runRule(RuleObserver observer, String name, RuleListener listener) {
			RuleExecution execution = RuleExecution.start(name, listener);
			long start = System.currentTimeMillis();
			try {
				observer.getRule().execute(this);
			} catch (Exception e) {
				execution.onError(e.getMessage() != null ? e.getMessage() : e.toString(), e);
			} finally {
				execution.end(System.currentTimeMillis() - start);
			}
		}

		public Form getForm() {
			return form;
		}

		/** @return the parameters of the form, templates of rule URLs resolve against them */
		public ParameterResolver getResolver() {
			return FormParameterResolver.get(form);
		}

		/** @return the request served when the batch was opened, or null */
		public HttpServletRequest getRequest() {
			return request;
		}

		/** @return the response of the request served when the batch was opened, or null */
		public HttpServletResponse getResponse() {
			return response;
		}

		/**
		 * @return the HTTP invoker of the rules of this batch, made on first use by the
		 *         configured factory; null when none is configured
		 */
		public synchronized HttpInvoker getHttpInvoker(XMLCatalogAdapter catalogAdapter) {
			if (httpInvoker == null && httpInvokerFactory != null) {
				httpInvoker = httpInvokerFactory.create(this, catalogAdapter);
			}
			return httpInvoker;
		}

		/** An HTTP call of a rule starts; the rule's timeout does not run out during it. */
		public void startHttpCall() {
			httpCalls.incrementAndGet();
		}

		public void endHttpCall() {
			httpCalls.decrementAndGet();
		}

		public boolean isInHttpCall() {
			return httpCalls.get() > 0;
		}
	}

	/**
	 * One run of a rule on the current thread: reports what the rule does to the form's
	 * {@link RuleListener} and, at the server's log level, to the log.
	 */
	public static class RuleExecution {

		private static final ThreadLocal<RuleExecution> CURRENT = new ThreadLocal<RuleExecution>();

		private final String ruleName;

		private final RuleListener listener;

		private final RuleExecution previous;

		private RuleExecution(String ruleName, RuleListener listener, RuleExecution previous) {
			this.ruleName = ruleName;
			this.listener = listener;
			this.previous = previous;
		}

		/** @return the rule running on the thread, or null */
		public static RuleExecution get() {
			return CURRENT.get();
		}

		/**
		 * Starts the run of a rule on the thread (it is {@link #get()} until {@link #end(long)}).
		 *
		 * @param listener may be null
		 */
		public static RuleExecution start(String ruleName, RuleListener listener) {
			RuleExecution e = new RuleExecution(ruleName, listener, CURRENT.get());
			CURRENT.set(e);
			if (listener != null) {
				listener.onStartRule(LogLevel.DEBUG, ruleName);
			}
			log(LogLevel.DEBUG, "Start rule " + ruleName);
			return e;
		}

		/** Ends the run; the run it interrupted, if any, is current again. */
		public void end(long time) {
			if (listener != null) {
				listener.onEndRule(LogLevel.DEBUG, ruleName, time);
			}
			log(LogLevel.DEBUG, "End rule " + ruleName + " (" + time + " ms)");
			if (previous != null) {
				CURRENT.set(previous);
			} else {
				CURRENT.remove();
			}
		}

		public String getRuleName() {
			return ruleName;
		}

		public void onError(String message, Throwable t) {
			if (listener != null) {
				listener.onRuleError(LogLevel.ERROR, ruleName, message, t);
			}
			LOGGER.warn("Rule " + ruleName + ": " + message, isDebug() ? t : null);
		}

		public void onMessage(LogLevel level, String msg, String content) {
			if (listener != null) {
				listener.onMessage(level, ruleName, msg, content);
			}
			log(level, ruleName + ": " + msg + (content != null ? " " + content : ""));
		}

		public void onStartHttp(String method, String uri) {
			if (listener != null) {
				listener.onStartHttp(LogLevel.INFO, ruleName, method, uri);
			}
			log(LogLevel.DEBUG, ruleName + ": HTTP " + method + " " + uri);
		}

		public void onEndHttp(String method, String uri, String status, String result, long time) {
			if (listener != null) {
				listener.onEndHttp(LogLevel.INFO, ruleName, method, uri, status, result, time);
			}
			log(LogLevel.DEBUG, ruleName + ": HTTP " + method + " " + uri + " status " + status + " (" + time + " ms)");
		}

		public void onHttpError(String method, String uri, String message, Throwable t) {
			if (listener != null) {
				listener.onHttpError(LogLevel.ERROR, ruleName, method, uri, message, t);
			}
			LOGGER.warn(ruleName + ": HTTP " + method + " " + uri + " failed: " + message);
		}

		private static void log(LogLevel level, String msg) {
			if (level.isEnabled(logLevel)) {
				LOGGER.info(msg);
			}
		}
	}
}
