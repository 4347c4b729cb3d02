/*
 * Sends audit log records off the calling thread. A cached thread pool is created on activation
 * and shut down on deactivation. Each call copies the caller's logging context; a pool task then
 * builds a fresh client from the injected factory, sends the record and clears the context.
 * Failures are only logged, so callers never see them.
 */
package com.dalverix.aem.connector.core.impl.integration.platform.auditlog;

import com.dalverix.aem.connector.automation.impl.TranslationRequest;
import com.dalverix.aem.connector.core.DalverixConfig;
import com.dalverix.aem.connector.core.impl.integration.platform.AuditLogClient;
import com.dalverix.aem.connector.core.impl.integration.platform.AuditLogClientFactory;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

@Service(AuditLogClientFacade.class)
@Component
public class AuditLogClientFacade {
    private static final Logger LOGGER = LoggerFactory.getLogger(AuditLogClientFacade.class);
    private ExecutorService threadPool;

    @Reference
    private AuditLogClientFactory auditLogClientFactory;

    @Activate
    public void activate(Map<String, Object> properties) {
        threadPool = Executors.newCachedThreadPool();
    }

    @Deactivate
    public void deactivate() {
        try {
            threadPool.shutdown();
            // Waits up to 10 seconds for queued records to finish, then returns without cancelling
            // any tasks still running.
            threadPool.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            LOGGER.error("Failed to shutdown thread pool for pseudo translation delivery actions", e);
        }
    }

    public void logStartDalverixWorkflow(DalverixConfig config, TranslationRequest translationRequest) {
        // Captured here because MDC is thread-local. It may be null when the caller has no
        // context, which the task checks.
        Map<String, String> threadContext = MDC.getCopyOfContextMap();
        threadPool.submit(() -> {
            try {
                if (threadContext != null) {
                    MDC.setContextMap(threadContext);
                }

                AuditLogClient auditLogClient = auditLogClientFactory.createClient(config);
                auditLogClient.logStartDalverixWorkflow(translationRequest);
            } catch (Exception ex) {
                LOGGER.error("Couldn't log into Audit log", ex);
            } finally {
                // Cleared because pool threads are reused and would otherwise carry this context
                // into the next task.
                MDC.clear();
            }
        });
    }

    protected void bindAuditLogClientFactory(AuditLogClientFactory auditLogClientFactory) {
        this.auditLogClientFactory = auditLogClientFactory;
    }

    protected void unbindAuditLogClientFactory(AuditLogClientFactory factory) {
        // Clears the field only when the departing factory is the bound one, so a replacement that
        // was bound first is kept.
        if (this.auditLogClientFactory == factory) {
            this.auditLogClientFactory = null;
        }
    }
}
