/*
 * Hands translation-started notifications to the OSGi EventAdmin as events on the
 * TranslationStartedEvent topic. The posted event carries an empty property map, so handlers learn
 * only that the topic fired. The EventAdmin reference is set through the bind and unbind methods,
 * and publish relies on one being bound.
 */
package com.dalverix.aem.connector.core.impl.integration;

import com.dalverix.aem.connector.core.TranslationStartedEvent;

import java.util.Collections;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts a {@link TranslationStartedEvent} asynchronously on its topic through the OSGi EventAdmin,
 * where the context event handler picks it up.
 */
@Service(TranslationEventBus.class)
@Component
public class EventAdminTranslationEventBus implements TranslationEventBus {
    private static final Logger LOGGER = LoggerFactory.getLogger(EventAdminTranslationEventBus.class);

    @Reference
    private EventAdmin eventAdmin;

    @Override
    public void publish(final TranslationStartedEvent e) {
        LOGGER.trace("Posting event topic=\"{}\"", TranslationStartedEvent.TOPIC);
        // postEvent returns without waiting for handlers, so publish neither blocks on the
        // handling side nor sees its failures.
        eventAdmin.postEvent(new Event(TranslationStartedEvent.TOPIC, Collections.<String, Object>emptyMap()));
    }

    protected void bindEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    protected void unbindEventAdmin(EventAdmin eventAdmin) {
        // Clearing only when the departing instance is the one held keeps a replacement EventAdmin
        // that was bound before the old one was unbound.
        if (this.eventAdmin == eventAdmin) {
            this.eventAdmin = null;
        }
    }
}
