/*
 * Reacts to translation-start events on the OSGi event topic by asking the context connection
 * manager to open connections for all configured projects. The handler waits up to three seconds
 * for the result and then returns, so a slow gateway does not hold the event delivery thread
 * longer. The boolean outcome is ignored; only exceptions and timeouts are logged, and connection
 * tasks continue in the background after a timeout.
 */
package com.dalverix.aem.connector.context.impl;

import com.dalverix.aem.connector.context.ContextConnectionManager;
import com.dalverix.aem.connector.core.TranslationStartedEvent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service
@Component
@Property(name = EventConstants.EVENT_TOPIC, value = "com/dalverix/aem/connector/TranslationStarted")
public class TranslationStartEventHandler implements EventHandler {
    /**
     * The logger category is taken from TranslationStartedEvent, so these messages appear under
     * that class's name, not the handler's.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(TranslationStartedEvent.class);

    @Reference
    private ContextConnectionManager contextConnectionManager;

    @Override
    public void handleEvent(Event event) {
        try {
            LOGGER.trace("Translation is started. Initialization of context");
            // Example: if connecting takes five seconds, get times out after three, a warning is
            // logged, and the connections still complete later.
            contextConnectionManager.initializeContext().get(3, TimeUnit.SECONDS);
        } catch (final InterruptedException | ExecutionException | TimeoutException e) {
            LOGGER.warn("Failed to wait for context initialization:", e);
            // Restores the interrupt flag cleared by get(), so the event delivery thread can still
            // see that it was interrupted.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }

    protected void bindContextConnectionManager(ContextConnectionManager contextConnectionManager) {
        this.contextConnectionManager = contextConnectionManager;
    }

    protected void unbindContextConnectionManager(ContextConnectionManager contextConnectionManager) {
        if(this.contextConnectionManager == contextConnectionManager) {
            this.contextConnectionManager = null;
        }
    }
}
