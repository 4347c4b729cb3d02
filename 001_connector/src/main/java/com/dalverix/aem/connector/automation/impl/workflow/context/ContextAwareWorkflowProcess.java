/*
 * Base for synchronous workflow steps: execute wraps the subclass's executeInternal with logging
 * context, the shouldExecute gate, error capture and the executed flag.
 */
package com.dalverix.aem.connector.automation.impl.workflow.context;

import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.metadata.MetaDataMap;

import org.apache.felix.scr.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(componentAbstract = true)
public abstract class ContextAwareWorkflowProcess extends ContextAwareGenericProcess
        implements WorkflowProcess {
    private static final Logger LOGGER = LoggerFactory
            .getLogger(ContextAwareWorkflowProcess.class);
    /**
     * Filled with the step class and the exception message to form the stored error text.
     */
    public static final String EXCEPTION_MESSAGE_FORMAT = "Error occurred while submitting content: step=%s failed with message=%s";

    @Override
    public final void execute(WorkItem workItem, WorkflowSession workflowSession, MetaDataMap metaDataMap) {
        try {
            injectMDC(workItem, workflowSession);
            if (shouldExecute(workItem)) {
                executeInternal(workItem, workflowSession, metaDataMap);
            } else {
                LOGGER.warn("workflow={} step={} skipped", workItem.getId(), getClass());
                logMetaDataMap(workItem);
            }
        } catch (Exception e) {
            String message = String.format(EXCEPTION_MESSAGE_FORMAT, getClass(), e.getMessage());
            setErrorMessage(workItem, message);
            LOGGER.error(message, e);
        } finally {
            clearMDC();
            // Set after success, failure or skip alike; the key is the node title plus _executed,
            // so steps sharing a title share this flag.
            markStepAsExecuted(workItem);
        }
    }

    protected abstract void executeInternal(WorkItem workItem, WorkflowSession workflowSession, MetaDataMap metaDataMap)
            throws WorkflowException;

}
