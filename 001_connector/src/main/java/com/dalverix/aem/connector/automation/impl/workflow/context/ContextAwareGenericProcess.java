package com.dalverix.aem.connector.automation.impl.workflow.context;

import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.Workflow;
import com.adobe.granite.workflow.exec.WorkflowData;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.dalverix.aem.connector.automation.CloudConfigLocator;
import com.dalverix.aem.connector.core.DalverixCloudConfig;

import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Base for workflow steps. Per-workflow state is kept in the workflow metadata map: a "<step
 * title>_executed" flag, "errorMessage" and "infoMessage".
 */
@Component(componentAbstract = true)
abstract class ContextAwareGenericProcess {
    private static final Logger LOGGER = LoggerFactory.getLogger(ContextAwareGenericProcess.class);
    private static final String PROJECT_ID = "projectId";
    @Reference @org.osgi.service.component.annotations.Reference
    protected CloudConfigLocator cloudConfigLocator;

    /**
     * Clear MDC content
     */
    void clearMDC() {
        // Removes only the key that injectMDC puts, leaving other MDC entries alone.
        MDC.remove(PROJECT_ID);
    }

    /**
     * Put MDC info
     *
     * @param workItem workItem
     * @param workflowSession workflow session
     */
    void injectMDC(WorkItem workItem, WorkflowSession workflowSession) {
        // Failures are only logged, so missing logging context never stops a step.
        try {
            DalverixCloudConfig cloudConfig = getDalverixCloudConfig(workItem, workflowSession);
            if (cloudConfig != null) {
                MDC.put(PROJECT_ID, cloudConfig.getProjectId());
            }
        } catch (Exception e) {
            LOGGER.error("Can't init MDC for {}", getClass(), e);
        }
    }


    /**
     * Check if the workflow step has been executed before in workflow data map. Used by the
     * {@link #shouldExecute(com.adobe.granite.workflow.exec.WorkItem) shouldExecute} method
     *
     * @param workItem the current workflow item, containing data about the current step in the
     *                 workflow
     * @return true, if this step hasn't been executed yet, otherwise false, if it has been executed
     * before.
     */
    protected final boolean isExecutedFirstTime(WorkItem workItem) {
        MetaDataMap metaData = workItem.getWorkflowData().getMetaDataMap();
        // The key comes from the node title. A step titled "Update Job" uses "Update
        // Job_executed", so two steps with the same title share one flag. An absent flag counts as
        // not executed.
        return !metaData.get(workItem.getNode().getTitle() + "_executed", false);
    }

    /**
     * Mark the current step as executed in the workflow data map. Used by the
     * {@link #shouldExecute(com.adobe.granite.workflow.exec.WorkItem) shouldExecute} method
     *
     * @param workItem the current workflow item, containing data about the current step in the
     *                 workflow
     */
    protected final void markStepAsExecuted(WorkItem workItem) {
        MetaDataMap metaData = workItem.getWorkflowData().getMetaDataMap();
        metaData.put(workItem.getNode().getTitle() + "_executed", true);
    }

    /**
     * Tells whether the current step should run: it must not have been executed before, and no earlier step may
     * have left an error message in the workflow metadata map
     * (see {@link #hasErrorMessage(com.adobe.granite.workflow.exec.WorkItem) hasErrorMessage}).
     *
     * @param workItem the current workflow item, containing data about the current step in the
     *                 workflow
     * @return true if the step should be executed.
     */
    protected boolean shouldExecute(WorkItem workItem) {
        if (!isExecutedFirstTime(workItem)) {
            LOGGER.trace("\"{}\" has already been executed.", workItem.getNode().getTitle());
            return false;
        }

        // Once any step sets errorMessage, every step not yet run is skipped for the rest of the
        // workflow.
        if (hasErrorMessage(workItem)) {
            LOGGER.trace("\"{}\" shouldn't be executed because of error.", workItem.getNode().getTitle());
            return false;
        }

        return true;
    }

    /**
     * Checks whether an error message is present in the workflow data metadata map.
     *
     * @param workItem the current workflow item, containing data about the current step in the
     *                 workflow
     * @return true if an error message was captured; otherwise false.
     */
    protected boolean hasErrorMessage(WorkItem workItem) {
        // An empty message counts as no error.
        return StringUtils.isNotEmpty(getErrorMessage(workItem));
    }

    /**
     * A wrapper for setting the error message data as a key on the workflow data metadata map.
     *
     * @param workItem the current workflow item, containing data about the current step in the
     *                 workflow
     * @param message  the error message to set
     */
    protected final void setErrorMessage(WorkItem workItem, String message) {
        MetaDataMap metaData = workItem.getWorkflowData().getMetaDataMap();
        metaData.put("errorMessage", message);
    }

    /**
     * A wrapper for obtaining any error messages on the workflow data metadata map.
     *
     * @param workItem the current workflow item, containing data about the current step in the
     *                 workflow
     * @return the captured error message, or null if there was none.
     */
    public final String getErrorMessage(WorkItem workItem) {
        MetaDataMap metaData = workItem.getWorkflowData().getMetaDataMap();
        return metaData.get("errorMessage", String.class);
    }

    /**
     * A wrapper for setting informational messages (notes, etc) as a key on the workflow data metadata map.
     *
     * @param workItem the current workflow item, containing data about the current step in the
     *                 workflow
     * @param message  the informational message to set
     */
    protected final void setInfoMessage(WorkItem workItem, String message) {
        MetaDataMap metaData = workItem.getWorkflowData().getMetaDataMap();
        metaData.put("infoMessage", message);
    }

    /**
     * A wrapper for obtaining informational messages (notes, etc) on the workflow data metadata map.
     *
     * @param workItem the current workflow item, containing data about the current step in the
     *                 workflow
     * @return the captured informational message, or null if there was none.
     */
    public final String getInfoMessage(WorkItem workItem) {
        MetaDataMap metaData = workItem.getWorkflowData().getMetaDataMap();
        return metaData.get("infoMessage", String.class);
    }

    protected DalverixCloudConfig getDalverixCloudConfig(WorkItem workItem, WorkflowSession workflowSession)
        throws WorkflowException {
        Resource resource = getPayloadResource(workItem, workflowSession);
        DalverixCloudConfig cloudConfig = cloudConfigLocator.getCloudConfigAppliedOnResource(
            resource,
            DalverixCloudConfig.class
        );

        MetaDataMap workflowMetadata = workItem.getWorkflowData().getMetaDataMap();
        // Both values default to "". A non-blank projectUid wins, and configSourceLocaleCode is
        // used only otherwise.
        String projectUid = workflowMetadata.get("projectUid", "");
        String configSourceLocaleCode = workflowMetadata.get("configSourceLocaleCode", "");

        if (cloudConfig == null) {
            throw new WorkflowException("No Dalverix cloud config found for a content");
        }

        return StringUtils.isNotBlank(projectUid) ? cloudConfig.getForProject(projectUid) : cloudConfig.getForLocale(configSourceLocaleCode);
    }

    protected Resource getPayloadResource(WorkItem workItem, WorkflowSession workflowSession) {
        WorkflowData workflowData = workItem.getWorkflowData();
        // The payload is cast to a path string, so a payload of another type fails with
        // ClassCastException.
        String payloadPagePath = (String) workflowData.getPayload();

        ResourceResolver resourceResolver = workflowSession.adaptTo(ResourceResolver.class);
        return resourceResolver.resolve(payloadPagePath);
    }

    /**
     * Called when a step is skipped and logged at error level. Array values are expanded with
     * ArrayUtils.toString; other values use their toString.
     */
    protected void logMetaDataMap(WorkItem workItem) {
        MetaDataMap metaDataMap = workItem.getWorkflowData().getMetaDataMap();

        String metadataMapToString = metaDataMap.entrySet().stream()
            .map(e -> e.getValue().getClass().isArray() ? String.format("%s=\"%s\"", e.getKey(), ArrayUtils.toString(e.getValue())) : String.format("%s=\"%s\"", e.getKey(), e.getValue()))
            .collect(Collectors.joining(", "));

        LOGGER.error("MetaDataMap: [{}] {}", metaDataMap.hashCode(), metadataMapToString);
    }

    protected void terminate(WorkItem workItem, WorkflowSession workflowSession)
        throws WorkflowException {
        // Workflow is reloaded from the WorkflowSession object itself
        Workflow workflow = workflowSession.getWorkflow(workItem.getWorkflow().getId());

        workflowSession.terminateWorkflow(workflow);
    }

    protected void bindCloudConfigLocator(CloudConfigLocator cloudConfigLocator) {
        this.cloudConfigLocator = cloudConfigLocator;
    }

    protected void unbindCloudConfigLocator(CloudConfigLocator cloudConfigLocator) {
        // Clears the field only when the departing instance is the bound one.
        if (this.cloudConfigLocator == cloudConfigLocator)
            this.cloudConfigLocator = null;
    }
}
