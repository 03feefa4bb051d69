package com.galranex.forms.util;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The pool for background work on forms. The sizes are configured before the first
 * {@link #getInstance()}, which makes the pool.
 */
public class FormThreadPool {

	private static int corePoolSize = 10;
	private static int maxPoolSize = 50;
	private static int keepAliveTime = 60;

	private static ThreadPoolExecutor instance;

	private FormThreadPool() {
	}

	public static synchronized ThreadPoolExecutor getInstance() {
		if (instance == null) {
			instance = RuleThreadPool.makePool("form", corePoolSize, maxPoolSize, keepAliveTime);
		}
		return instance;
	}

	public static synchronized void setCorePoolSize(Integer size) {
		corePoolSize = size;
		if (instance != null) {
			if (size > instance.getMaximumPoolSize()) {
				instance.setMaximumPoolSize(size);
			}
			instance.setCorePoolSize(size);
		}
	}

	public static synchronized void setMaxPoolSize(Integer size) {
		maxPoolSize = size;
		if (instance != null) {
			instance.setMaximumPoolSize(Math.max(size, instance.getCorePoolSize()));
		}
	}

	/** @param seconds how long threads above the core size are kept idle */
	public static synchronized void setKeepAliveTime(Integer seconds) {
		keepAliveTime = seconds;
		if (instance != null) {
			instance.setKeepAliveTime(seconds, TimeUnit.SECONDS);
		}
	}
}
