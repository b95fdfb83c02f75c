/*
 * Stops Log4j core from logging any event whose message contains a fixed string by adding a deny
 * filter to every logger context it can reach, then refreshing that context's loggers; any failure
 * is swallowed.
 */
package com.fenrimex.planariumview;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.filter.StringMatchFilter;

/** Suppresses log lines containing the "reporting invalid fog range" message. */
public final class LogFilter {

	private static final String MESSAGE = "reporting invalid fog range";

	private LogFilter() {}

	public static void install() {
		try {
			// NEUTRAL on mismatch leaves events that don't match to the other filters and the
			// logger levels.
			StringMatchFilter filter = StringMatchFilter.newBuilder()
				.setMatchString(MESSAGE)
				.setOnMatch(Filter.Result.DENY)
				.setOnMismatch(Filter.Result.NEUTRAL)
				.build();

			// Identity-based set, so a context reached by both lookups gets the filter only once.
			Set<LoggerContext> contexts = Collections.newSetFromMap(new IdentityHashMap<LoggerContext, Boolean>());
			if (LogManager.getContext(false) instanceof LoggerContext context) {
				contexts.add(context);
			}

			// The "dsurround" logger may live in a different logger context.
			if (LogManager.getLogger("dsurround") instanceof Logger logger) {
				contexts.add(logger.getContext());
			}

			for (LoggerContext loggerContext : contexts) {
				loggerContext.getConfiguration().addFilter(filter);
				// Loggers only pick up the changed configuration after this refresh.
				loggerContext.updateLoggers();
			}
		} catch (Throwable ignored) {
			// Best effort: failures are ignored.
		}
	}
}
