/*
 * Collects log lines for tests: `start` attaches this appender to the log4j root logger and
 * `close` detaches it, so try-with-resources limits capture to one block. Each event's rendered
 * message is stored in `lines`, and `has` does substring checks on them.
 */
package com.melvarix.stardock;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/** 测试用：收集本测试期间模组写的日志行。 */
public final class LogCapture extends AppenderSkeleton implements AutoCloseable {

    public final List<String> lines = new ArrayList<>();

    public static LogCapture start() {
        LogCapture capture = new LogCapture();
        Logger.getRootLogger().addAppender(capture);
        return capture;
    }

    public boolean has(String part) {
        return lines.stream().anyMatch(l -> l.contains(part));
    }

    /**
     * Synchronized so events logged from any thread are appended one at a time; only the rendered
     * message text is kept.
     */
    @Override protected synchronized void append(LoggingEvent event) { lines.add(event.getRenderedMessage()); }
    @Override public void close() { Logger.getRootLogger().removeAppender(this); }
    @Override public boolean requiresLayout() { return false; }
}
