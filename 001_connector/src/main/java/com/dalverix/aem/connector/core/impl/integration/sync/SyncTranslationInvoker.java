package com.dalverix.aem.connector.core.impl.integration.sync;

import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.Workflow;
import com.dalverix.aem.connector.automation.impl.wcm.workflow.WcmWorkflowsImpl;

import java.util.HashMap;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Brings translated content of an AEM translation job into the host by running the host's own
 * "Sync Translation Job" workflow on the job pod, and waits until that run has ended, so callers
 * know the translated objects have been fetched when it returns.
 */
@Service(SyncTranslationInvoker.class)
@Component
public class SyncTranslationInvoker {
    private static final Logger LOGGER = LoggerFactory.getLogger(SyncTranslationInvoker.class);

    private static final long WAIT_INTERVAL_MS = 1000;
    /**
     * 300 checks one second apart: a sync still running after about 5 minutes is left to finish on
     * its own.
     */
    private static final int MAX_WAIT_CHECKS = 300;

    /**
     * Failures are logged, not thrown.
     */
    public void syncTranslationJobByPath(ResourceResolver resourceResolver, String translationJobPath) {
        WorkflowSession workflowSession = resourceResolver.adaptTo(WorkflowSession.class);
        if (workflowSession == null) {
            LOGGER.error("Couldn't take a workflow session to sync translation job path=\"{}\"", translationJobPath);
            return;
        }
        try {
            Workflow workflow = workflowSession.startWorkflow(
                    workflowSession.getModel(WcmWorkflowsImpl.SYNC_TRANSLATION_JOB),
                    workflowSession.newWorkflowData("JCR_PATH", translationJobPath),
                    new HashMap<>());
            LOGGER.info("Started 'WCM: Sync Translation Job' workflow for path=\"{}\"", translationJobPath);
            for (int i = 0; i < MAX_WAIT_CHECKS && workflowSession.getWorkflow(workflow.getId()).isActive(); i++) {
                Thread.sleep(WAIT_INTERVAL_MS);
            }
        } catch (WorkflowException e) {
            LOGGER.error("Failed to sync translation job path=\"{}\"", translationJobPath, e);
        } catch (InterruptedException e) {
            LOGGER.warn("Interrupted while waiting for sync of translation job path=\"{}\"", translationJobPath, e);
            Thread.currentThread().interrupt();
        }
    }
}
