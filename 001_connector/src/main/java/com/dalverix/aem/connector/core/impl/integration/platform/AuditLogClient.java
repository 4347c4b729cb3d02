package com.dalverix.aem.connector.core.impl.integration.platform;

import com.dalverix.aem.connector.automation.impl.TranslationRequest;

/**
 * Records the start of a Dalverix workflow for one translation request.
 */
public interface AuditLogClient {
    void logStartDalverixWorkflow(TranslationRequest translationRequest);
}
