/*
 * Base for asynchronous workflow steps that wraps the engine's execute, hasFinished and
 * handleResult calls around subclass hooks. Each call sets the logging project id first and clears
 * it afterwards, and each asks shouldExecute whether the step may run. The executed flag is set
 * only at the end of handleResult, so polling does not see the step as done before it completes.
 */
package com.dalverix.aem.connector.automation.impl.workflow.context;

import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.WorkflowExternalProcess;
import com.adobe.granite.workflow.metadata.MetaDataMap;

import java.io.Serializable;
import java.util.UUID;

import org.apache.felix.scr.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(componentAbstract = true)
public abstract class ContextAwareWorkflowExternalProcess extends ContextAwareGenericProcess implements WorkflowExternalProcess {
    private static final Logger LOGGER = LoggerFactory.getLogger(ContextAwareWorkflowExternalProcess.class);

    @Override
    public final Serializable execute(WorkItem workItem, WorkflowSession workflowSession, MetaDataMap metaDataMap)
        throws WorkflowException {
        try {
            injectMDC(workItem, workflowSession);
            // A skipped step still has to hand the engine an id, so a random one is returned in
            // place of a subclass result.
            return shouldExecute(workItem)
                ? executeInternal(workItem, workflowSession, metaDataMap)
                : UUID.randomUUID(); // Fake unique ID as a stub
        } finally {
            clearMDC();
        }
    }

    @Override
    public final boolean hasFinished(Serializable uniqueID, WorkItem workItem, WorkflowSession workflowSession, MetaDataMap metaDataMap) {
        try {
            injectMDC(workItem, workflowSession);
            // When skipped, this reports finished at once, so the engine moves straight to
            // handleResult, which then logs the skip.
            return !shouldExecute(workItem) || hasFinishedInternal(uniqueID, workItem, workflowSession, metaDataMap);
        } finally {
            clearMDC();
        }
    }

    @Override
    public final void handleResult(Serializable uniqueID, WorkItem workItem, WorkflowSession workflowSession,
        MetaDataMap metaDataMap) throws WorkflowException {
        try {
            injectMDC(workItem, workflowSession);
            if (shouldExecute(workItem)) {
                handleResultInternal(uniqueID, workItem, workflowSession, metaDataMap);
            } else {
                LOGGER.warn("workflow={} step={} skipped", workItem.getId(), getClass());
                logMetaDataMap(workItem);
            }
        } catch (Exception e) {
            String message = String.format("Error occurred while submitting content: step=%s failed with message=%s",
                getClass(), e.getMessage());
            setErrorMessage(workItem, message);
            LOGGER.error(message, e);
        } finally {
            clearMDC();
            // Runs even on failure or skip, so a later pass through a step with the same title is
            // skipped.
            markStepAsExecuted(workItem);
        }
    }

    protected abstract Serializable executeInternal(WorkItem workItem, WorkflowSession workflowSession, MetaDataMap metaDataMap)
        throws WorkflowException;

    protected abstract boolean hasFinishedInternal(
            Serializable uniqueID, WorkItem workItem, WorkflowSession workflowSession, MetaDataMap metaDataMap
    );

    protected abstract void handleResultInternal(
            Serializable uniqueID, WorkItem workItem, WorkflowSession workflowSession, MetaDataMap metaDataMap
    ) throws WorkflowException;
}
