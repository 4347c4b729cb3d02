/** Stand-in for the Dalverix platform's client SDK. */
package com.dalverix.connectors.appenders.logback;

import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import lombok.Setter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Appender meant to forward log events to an external collector. The stand-in makes no network
 * call: it keeps the latest formatted events in a bounded in-memory buffer.
 */
@Setter
public class ExternalAppender extends AppenderBase<ILoggingEvent> {
    private String channel;
    private String host;
    private int bufferMaxSize = 100;
    private int bufferTimeThreshold;
    private int queueSize = 1000;
    private String proxyHost;
    private Integer proxyPort;
    private String proxyUser;
    private String proxyPassword;
    private PatternLayout layout;
    private final Deque<String> buffer = new ArrayDeque<>();

    @Override
    public void start() {
        if (layout != null) {
            layout.setContext(getContext());
            layout.start();
        }
        super.start();
    }

    /** The events kept, oldest first, as the layout formats them. */
    public synchronized List<String> getEvents() {
        return new ArrayList<>(buffer);
    }

    @Override
    protected synchronized void append(ILoggingEvent event) {
        buffer.addLast(layout == null ? event.getFormattedMessage() : layout.doLayout(event));
        while (buffer.size() > queueSize) {
            buffer.removeFirst();
        }
    }
}
