package com.galranex.forms.util;

/**
 * Receives the events of rule executions: the start and end of a rule, its errors, the HTTP
 * calls it makes and the messages it (or a data source of the form) logs. Each event carries the
 * level it is reported at; a listener keeps the events at or above its own level.
 */
public interface RuleListener {

	/**
	 * Receives the messages of one source (a document read, a control's data retrieval, ...).
	 */
	interface MessageListener {

		/**
		 * @param content what the message is about (a URL, a response, a configuration); may be null
		 */
		void onMessage(RuleObserver.LogLevel level, String msg, String content);
	}

	void onStartRule(RuleObserver.LogLevel level, String ruleName);

	/** @param time how long the rule ran, in milliseconds */
	void onEndRule(RuleObserver.LogLevel level, String ruleName, long time);

	void onRuleError(RuleObserver.LogLevel level, String ruleName, String message, Throwable t);

	void onStartHttp(RuleObserver.LogLevel level, String ruleName, String method, String uri);

	/**
	 * @param status the HTTP status, "" when the call failed before a response
	 * @param result the response body, or null
	 */
	void onEndHttp(RuleObserver.LogLevel level, String ruleName, String method, String uri, String status,
			String result, long time);

	void onHttpError(RuleObserver.LogLevel level, String ruleName, String method, String uri, String message,
			Throwable t);

	/** A message a rule logs (or the engine logs for it). */
	void onMessage(RuleObserver.LogLevel level, String ruleName, String msg, String content);
}
