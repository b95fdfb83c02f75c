/*
 * Checks that LogFilter.install leaves a configuration filter that denies the dsurround fog-range
 * warning and lets other dsurround warnings through as NEUTRAL.
 */
package com.fenrimex.planariumview;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.SimpleMessage;
import org.junit.jupiter.api.Test;

class LogFilterTest {
    private static Filter.Result filter(String message) {
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        // Runs a WARN event from the dsurround logger through the current configuration's
        // top-level filter, so the result reflects whatever install put there.
        return context.getConfiguration().getFilter().filter(Log4jLogEvent.newBuilder()
                .setLoggerName("dsurround").setLevel(Level.WARN).setMessage(new SimpleMessage(message)).build());
    }

    @Test
    void dropsTheFogRangeLinesAndKeepsTheOthers() {
        LogFilter.install();
        assertEquals(Filter.Result.DENY, filter("Sky renderer reporting invalid fog range: 0.0 - 0.0"));
        assertEquals(Filter.Result.NEUTRAL, filter("Loaded 12 biomes"));
    }
}
