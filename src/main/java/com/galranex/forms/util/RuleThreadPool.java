package com.galranex.forms.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;

/**
 * The pool the rule scripts run on (so that a runaway script can be timed out). The sizes are
 * configured before the first {@link #getInstance()}, which makes the pool; its queue and
 * activity are published as gauges of the metrics registry when one is set.
 */
public class RuleThreadPool {

	private static int corePoolSize = 10;
	private static int maxPoolSize = 50;
	private static int keepAliveTime = 60;

	private static MetricRegistry metricsRegistry;

	private static ThreadPoolExecutor instance;

	private RuleThreadPool() {
	}

	public static synchronized ThreadPoolExecutor getInstance() {
		if (instance == null) {
			instance = makePool("rule", corePoolSize, maxPoolSize, keepAliveTime);
			registerMetrics();
		}
		return instance;
	}

	public static synchronized void setCorePoolSize(Integer size) {
		corePoolSize = size;
		if (instance != null) {
			// the core size may not exceed the maximum size at any moment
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

	public static synchronized void setMetricsRegistry(MetricRegistry registry) {
		metricsRegistry = registry;
		registerMetrics();
	}

	private static void registerMetrics() {
		final ThreadPoolExecutor pool = instance;
		MetricRegistry registry = metricsRegistry;
		if (pool == null || registry == null) {
			return;
		}
		String prefix = MetricRegistry.name(RuleThreadPool.class);
		registry.remove(MetricRegistry.name(prefix, "active"));
		registry.remove(MetricRegistry.name(prefix, "queued"));
		registry.remove(MetricRegistry.name(prefix, "size"));
		registry.register(MetricRegistry.name(prefix, "active"), new Gauge<Integer>() {
			public Integer getValue() {
				return pool.getActiveCount();
			}
		});
		registry.register(MetricRegistry.name(prefix, "queued"), new Gauge<Integer>() {
			public Integer getValue() {
				return pool.getQueue().size();
			}
		});
		registry.register(MetricRegistry.name(prefix, "size"), new Gauge<Integer>() {
			public Integer getValue() {
				return pool.getPoolSize();
			}
		});
	}

	/**
	 * A pool of daemon threads named after the pool. Its queue is unbounded, so a pool grows
	 * beyond the core size only when the core size is raised.
	 */
	static ThreadPoolExecutor makePool(final String name, int core, int max, int keepAlive) {
		ThreadFactory factory = new ThreadFactory() {
			private final AtomicInteger count = new AtomicInteger();

			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "obvefen-" + name + "-" + count.incrementAndGet());
				t.setDaemon(true);
				return t;
			}
		};
		return new ThreadPoolExecutor(core, Math.max(core, max), keepAlive, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), factory);
	}
}
