/*
 * Receives the TranslationStartedEvent that the facade publishes for each new job.
 */
package com.dalverix.aem.connector.core.impl.integration;

import com.dalverix.aem.connector.core.TranslationStartedEvent;

public interface TranslationEventBus {
	public void publish(final TranslationStartedEvent e);
}
