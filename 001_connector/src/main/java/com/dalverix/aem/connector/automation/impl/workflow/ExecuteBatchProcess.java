/*
 * Workflow step that asks the Dalverix platform to execute an upload batch. It resolves the cloud
 * config for the work item and reads the batch UID, uploaded file count and per-locale workflows
 * from the work item's job parameters. A freshly created platform client then executes the batch
 * in the config's project. A batch with no uploaded files is skipped without calling the platform.
 * Any failure of the call is logged and rethrown as a WorkflowException.
 */
package com.dalverix.aem.connector.automation.impl.workflow;

import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.dalverix.aem.connector.automation.impl.workflow.context.ContextAwareWorkflowProcess;
import com.dalverix.aem.connector.core.DalverixCloudConfig;
import com.dalverix.aem.connector.core.impl.integration.DalverixPlatformClient;
import com.dalverix.aem.connector.core.impl.integration.DalverixPlatformClientFactory;
import com.dalverix.api.v2.client.exception.RestApiRuntimeException;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = {WorkflowProcess.class})
public class ExecuteBatchProcess extends ContextAwareWorkflowProcess implements WorkflowProcess {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExecuteBatchProcess.class);

    @Reference
    private DalverixPlatformClientFactory dalverixPlatformClientFactory;

    @Override
    public void executeInternal(WorkItem workItem,
                                WorkflowSession workflowSession,
                                MetaDataMap metaDataMap) throws WorkflowException {

        DalverixCloudConfig cloudConfig = getDalverixCloudConfig(workItem, workflowSession);
        JobWorkflowParameters jobWorkflowParameters = new JobWorkflowParameters(workItem);
        String batchUid = jobWorkflowParameters.getBatchUid();

        int uploadedFilesCount = jobWorkflowParameters.getUploadedFileCount();
        // Zero uploads ends the step normally instead of failing, so the workflow continues and an
        // empty batch is never sent for execution.
        if (uploadedFilesCount == 0) {
            LOGGER.info("Can't execute batch due to no uploaded files for batchUid=\"{}\" for projectId=\"{}\"",
                batchUid, cloudConfig.getProjectId());
            return;
        }

        // A client is created for each call and closed by try-with-resources, also when
        // executeBatch throws.
        try (DalverixPlatformClient platformClient = dalverixPlatformClientFactory.createClient(cloudConfig)) {
            platformClient.executeBatch(cloudConfig.getProjectId(), batchUid, jobWorkflowParameters.getLocaleWorkflows());
            LOGGER.info("Executed batch with batchUid=\"{}\" for projectId=\"{}\"", batchUid, cloudConfig.getProjectId());
        } catch (RestApiRuntimeException e) {
            // REST API errors get their own log message naming the project. Both branches wrap the
            // cause, so the workflow engine sees the step as failed.
            LOGGER.error("Failed to execute batchUid=\"{}\" for projectId=\"{}\"", batchUid, cloudConfig.getProjectId(), e);
            throw new WorkflowException(e);
        } catch (Exception e) {
            LOGGER.error("General error on execute batch request for batchUid=\"{}\".", batchUid, e);
            throw new WorkflowException(e);
        }
    }
}
